package com.belvilio.android.printphotos.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import com.zenderel.network.Base64Coder;
import com.telvevel.manning.network.data.ProgressOutputStream;
import com.belvilio.android.printphotos.BelvilioPhoto;
import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotos.serviceadapters.BelvilioAdapter;
import com.belvilio.android.printphotosfull.R;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Uploads queued photos one at a time on a single worker thread and holds a partial wake lock from
 * creation until destruction. The service stops itself once it is unbound and every requested
 * upload has been counted as finished.
 */
public class BelvilioUploaderService extends Service {
    
	// tag used when making the WakeLock
    private static final String WAKE_LOCK_BELVILIO_UPLOAD = "CarLocationManagerService";

    // String for implementing a form upload
    private static String CRLF = "\r\n";
    private static String twoHyphens = "--";
    /**
     * Must never appear inside any field value or image byte sequence, since the server splits the
     * multipart body on it.
     */
    private static String boundary =  "*****uploader*****";
    
    // Size of the buffer used to stream data to the server 
    private static int BUFFER_SIZE = 1024*10;

    // This is the object that receives interactions from clients
    private final IBinder mBinder = new MyBinder();
	private PowerManager.WakeLock mWakeLock;
	private Thread mUploadThread;
	private Runnable mUploadRunnable;
	private LinkedBlockingQueue<BelvilioPhoto> mQueue;

    private NotificationManager mNotificationManager;
	/**
	 * mFinished is compared against mRequested to decide when the service may stop. Each request
	 * must end in exactly one markFinished call, success or failure, or the service never stops
	 * itself.
	 */
	private int mFinished = 0;
	private int mRequested = 0;
	private boolean mBound = false;

    @Override
    public IBinder onBind(Intent intent) {
    	if (mBinder != null) {
    		mBound = true;
    	}
        return mBinder;
    }
    
    // Override the onRebind method so we do not return false
    @Override
    public void onRebind(Intent intent) {
    	mBound = true;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
    	mBound = false;
    	// Uploads still pending keep the service alive after the last client leaves; the worker
    	// thread makes the same check when its queue drains.
    	if (mFinished == mRequested) {
    		stopSelf();
    	}
    	// Return true to force onRebind to be called when we rebind
        return true;
    }

	@Override
	public void onCreate() {
		PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_BELVILIO_UPLOAD);
		// Acquired once per service instance and released only in onDestroy, so the CPU stays
		// awake for as long as the service exists.
		mWakeLock.acquire();
		
		mQueue = new LinkedBlockingQueue<BelvilioPhoto>();
		
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		mUploadRunnable = new Runnable() {
			public void run() {
				// The loop runs only to resume after an exception. When the queue drains normally,
				// the thread reaches the return and exits.
				while (true) {
					try {
						BelvilioPhoto photo;
						// poll does not block, so an empty queue ends this pass instead of waiting
						// for more photos.
						while ((photo = mQueue.poll()) != null) {
						   InputStream imageStream = getContentResolver().openInputStream(photo.mUri);
						   
						   // The whole image is read into memory before connecting, because
						   // writeFileField needs the complete byte array.
						   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						   byte[] buffer = new byte[BUFFER_SIZE];
						   int bytesRead;
						   while ((bytesRead = imageStream.read(buffer)) > -1) {
						       bytes.write(buffer,  0, bytesRead);
						   }
						   byte[] data = bytes.toByteArray();
						   imageStream.close();
						   bytes.close();
						   
				           URL connectURL = new URL(BelvilioAdapter.SAVE_URL); 
				           HttpURLConnection conn = (HttpURLConnection) connectURL.openConnection();
				   
				           // Allow Inputs & Outputs
				           conn.setDoInput(true);
				           conn.setDoOutput(true);
				           conn.setUseCaches(false);
				   
				           // Enable POST method
				           conn.setRequestMethod("POST");
				           
				           String authEncoded = Base64Coder.encodeString(photo.mAlbum + ":" + photo.mPassword);
				   
				           conn.setRequestProperty("Authorization", "Basic " + authEncoded);
				           conn.setRequestProperty("Connection", "Keep-Alive");
				           conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
				           // The headers must all be set before connect; once connected they can
				           // no longer be changed.
				           conn.connect();

				           ProgressOutputStream dataStream = new ProgressOutputStream(conn.getOutputStream(), null);
				           
						   // Write the form fields
						   writeFormField(dataStream, "submission_email_address", photo.mAlbum);
						   writeFormField(dataStream, "title", photo.mTitle);
						   // Location is sent only when both coordinates are present, never one
						   // without the other.
						   if (photo.mLat != null && photo.mLon != null) {
							   writeFormField(dataStream, "lat", photo.mLat);
							   writeFormField(dataStream, "lon", photo.mLon);
						   }
						   writeFileField(dataStream, "file_content", photo.mTitle, "image/jpeg", data);
						   
						   // Closing
						   dataStream.writeBytes(twoHyphens + boundary + twoHyphens + CRLF);
						   
						   // Flush and close the data stream
						   dataStream.flush();				   
						   dataStream.close();
				   
				           // Response from the server
				           String response = getResponse(conn);
				           // getResponse returns null when the request failed or the server
				           // answered with an error status.
				           if (response != null) {
				        	   // mRequested is passed as the notification id, not this photo's
				        	   // position in the queue. Uploads finishing while more are queued
				        	   // therefore all replace the same notification.
				        	   notification(true, mRequested);
				        	   markFinished();
				           } else {
					           notification(false, mRequested);
				        	   markFinished();
				           }
						}
					} catch (Exception e) {
				       // A failure here counts the current photo as finished and resumes polling
				       // the queue. The photo that failed is not retried.
				       notification(false, mRequested);
		        	   markFinished();
		        	   // Go on with the remaining queued photos
		        	   continue;
					}
					// If we're not bound and the finished and requested counts  match, then stop the service
			    	if (mBound == false && mFinished == mRequested) {
			    		stopSelf();
			    	}
			    	return;
				}
			}
		};
	}

	@Override
	public void onStart(Intent intent, int startId) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mWakeLock.release();	    
	}
    
    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    public class MyBinder extends Binder {
    	BelvilioUploaderService getService() {
            return BelvilioUploaderService.this;
        }
    }
    
    
    // Public API
    
    public void uploadPicture (String album, String password, String title, String lat, String lon, Uri uri) {
    	// Counted before queuing, so a finished count that catches up during the offer cannot stop
    	// the service too early.
    	mRequested++;
    	mQueue.offer(new BelvilioPhoto(album, password, title, lat, lon, uri));
    	// A Thread can be started only once, so a worker that has returned is replaced by a new one.
    	if (mUploadThread == null || !mUploadThread.isAlive()) {
    		mUploadThread = new Thread(mUploadRunnable);
    		mUploadThread.start();
    	}
    }
	
	
	// Private helper methods
	
	/**
	 * Utility function to write a form field name value pair to an ouput stream where 
	 * the field value is a non-file. 
	 * @param dataStream The output stream for the POST data
	 * @param fieldName The name of the form field
	 * @param fieldValue The value of the form field
	 * */
	private void writeFormField(ProgressOutputStream dataStream, String fieldName, String fieldValue) {
		try {
			dataStream.writeBytes(twoHyphens + boundary + CRLF);
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\"" + CRLF);
			dataStream.writeBytes(CRLF);
			dataStream.writeBytes(fieldValue);
			dataStream.writeBytes(CRLF);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Utility function to write a file data to the data stream.
	 * @param dataStream The output stream for the POST data
	 * @param fieldName The form name of the file
	 * @param fileName The title of the file
	 * @param type The MIME type of the file (e.g. "image/jpeg")
	 * @param data The binary file data
	 * */
	private void writeFileField(ProgressOutputStream dataStream, String fieldName, 
			String fileName, String type, byte[] data) {
		try {
			dataStream.writeBytes(twoHyphens + boundary + CRLF);			
			dataStream.writeBytes("Content-Disposition: form-data; name=\"" + fieldName + "\";filename=\"" +
					fileName + "\"" + CRLF);			        
			dataStream.writeBytes("Content-Type: " + type + CRLF);
			dataStream.writeBytes(CRLF);
		
			// write bytes to data stream in chunks of BUFFER_SIZE bytes
			int bytesRead = 0;
			int totalBytesRemaining = data.length;
			// For example, a 25,000-byte image is written in chunks of 10,240, then 10,240, then
			// 4,520. Empty data writes nothing but the headers.
			int bytesToReadThisPass = Math.min(totalBytesRemaining, BUFFER_SIZE);
			// while there are still bytes available
			while (totalBytesRemaining != 0) {
				// write next chunk
				dataStream.write(data, bytesRead, bytesToReadThisPass);
				dataStream.flush();
				bytesRead = bytesRead + bytesToReadThisPass;
				totalBytesRemaining = totalBytesRemaining - bytesToReadThisPass;
				bytesToReadThisPass = Math.min(totalBytesRemaining, BUFFER_SIZE);
			}
			dataStream.writeBytes(CRLF);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Utility function to read the response from the server
	 * @param conn
	 * @return The response from the server, or null when the request failed
	 */
	private String getResponse(HttpURLConnection conn) {
		String str = "";
		try{
		   DataInputStream dsin = new DataInputStream( conn.getInputStream() );
			   
		   byte[] bytes = new byte[1024]; 
		   int br = dsin.read(bytes, 0, bytes.length);
		   dsin.close();
		   // Only the first read, at most 1024 bytes, is kept. A longer response is truncated.
		   if(br >0) {
		        str = new String(bytes, 0, br);
		   }            
		}catch(Exception e) {
		   str = null;
		}    
		return str;
	}

	/**
	 * Synchronized so notifications from the worker thread do not interleave with calls made on
	 * other threads.
	 */
	private synchronized void notification (boolean success, int uploadNumber) {
		if (success) {
            // Use the same text for the ticker and the expanded notification
            CharSequence text = getResources().getString(R.string.uploaded_message);

            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());

            // The PendingIntent to launch our activity if the user selects this notification
            CharSequence contentTitle = getResources().getString(R.string.uploaded_message_title);
            Intent notificationIntent = new Intent(this, PrintPhotos.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 0, notificationIntent, 0);

            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(this.getApplicationContext(), contentTitle, text, contentIntent);
            
            // The success notification clears itself when tapped and opens PrintPhotos. The error
            // notification has no content intent.
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            // Send the notification.
            mNotificationManager.notify(uploadNumber, notification);			
		} else {
            // Use the same text for the ticker and the expanded notification
            CharSequence text = getResources().getString(R.string.uploaded_error_message);

            // Set the icon, scrolling text and timestamp
            Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());

            CharSequence contentTitle = getResources().getString(R.string.uploaded_error_message_title);

            // Set the info for the views that show in the notification panel.
            notification.setLatestEventInfo(this.getApplicationContext(), contentTitle, text, null);

            // Send the notification.
            mNotificationManager.notify(uploadNumber, notification);
		}
	}
	
	/**
	 * Synchronized because it is called from the worker thread while mFinished is read elsewhere.
	 */
	private synchronized void markFinished() {
		mFinished++;
	}
}
