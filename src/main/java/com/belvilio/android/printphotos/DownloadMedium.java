/*
 * Background thread that downloads a picture's medium-size image and stores the bitmap on the
 * shared Picture object. It then signals the caller's handler with a MEDIUM_DOWNLOADED flag so the
 * receiver can read the bitmap from that object.
 */
package com.belvilio.android.printphotos;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.zenderel.network.BitmapLoader;
import com.belvilio.android.printphotos.activities.PrintPhotos;

public class DownloadMedium extends Thread {
	
	private Handler mCallbackHandler;
	private Picture mPicture;
	
	/**
	 * The PrintPhotos argument is accepted but not kept.
	 */
	public DownloadMedium(PrintPhotos printPhotos, Handler callbackHandler, Picture picture) {
		mCallbackHandler = callbackHandler;
		mPicture = picture;
	}
	
	@Override
	public void run() {
		if (mPicture != null) {
			mPicture.mMediumBitmap = BitmapLoader.getImageBitmap(mPicture.mMedium);
			// A failed or undecodable download leaves null here, and then no message is sent at
			// all.
			if (mPicture.mMediumBitmap != null) {
	            Message msg = mCallbackHandler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putBoolean(PrintPhotosHandler.MEDIUM_DOWNLOADED, true);
                msg.setData(bundle);
                mCallbackHandler.sendMessage(msg);
			}
		}
	}

}
