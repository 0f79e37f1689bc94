/*
 * Hands a client's upload requests to the bound uploader service, keeping the service reference
 * only between the connect and disconnect callbacks.
 */
package com.belvilio.android.printphotos.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;

/**
 * Lets a client queue uploads through a bound BelvilioUploaderService.
 */
public class BelvilioUploaderServiceConnection implements ServiceConnection {
	private BelvilioUploaderService mService;
	
	public void onServiceConnected(ComponentName className, IBinder service) {
	    mService = ((BelvilioUploaderService.MyBinder)service).getService();
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}
	
	public void uploadPicture (String album, String password, 
			String title, String lat, String lon, Uri uri) {
		// Before connection or after disconnection the request is dropped without notice, since
		// nothing is queued here.
		if (mService != null) {
		    mService.uploadPicture(album, password, title, lat, lon, uri);
		}
	}
	
}
