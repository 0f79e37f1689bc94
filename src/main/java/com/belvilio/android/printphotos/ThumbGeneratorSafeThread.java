/*
 * Low-priority worker that keeps one ImageView showing the most recently requested thumbnail.
 * Callers hand it a URL through setNextUri or fetchDrawableOnThread. The loop takes and clears
 * that single slot under the object lock, and sleeps briefly when the slot is empty. The thread
 * starts itself in the constructor and ends after requestStop.
 */
package com.belvilio.android.printphotos;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.widget.ImageView;

import com.zenderel.network.BitmapLoader;
import com.belvilio.android.printphotos.activities.PrintPhotos;
import com.belvilio.android.printphotos.dbadapters.ThumbnailDbAdapter;

public class ThumbGeneratorSafeThread extends SafeThread {

	public static final int REST_TIME = 100;

	private PrintPhotos mParent;
	private ImageView mView;
	private String mNextUri;
	private Handler mHandler;
	private ThumbnailDbAdapter mDbHelper;

	public ThumbGeneratorSafeThread(PrintPhotos parent, ImageView view, ThumbnailDbAdapter dbHelper) {
		mParent = parent;
		mView = view;
		mDbHelper = dbHelper;
		// Created in the constructor, so it binds to the constructing thread's looper, and
		// setImageBitmap runs on that thread.
		mHandler = new Handler() {
			public void handleMessage(Message message) {
				mView.setImageBitmap((Bitmap) message.obj);
			}
		};
		this.setName("ThumbGeneratorSafeThread: Thumb generator");
		this.setPriority(Thread.MIN_PRIORITY);
		start();
	}

	public void run() {
		while (!stop) {
			String uri = getNextUri();
			if (uri != null) {
				Bitmap drawable = fetchBitmap(uri);
				if (drawable != null) {
					Message message = mHandler.obtainMessage(1, drawable);
					// If a newer URL arrived during the fetch, this bitmap is dropped and the loop
					// moves straight on to the newer one, so a stale image is never shown.
					if (!hasNextUri()) {
						mHandler.sendMessage(message);
					}
				}
				continue;
			} else {
				try {
					Thread.sleep(REST_TIME);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		mParent = null;
	}

	/**
	 * Looks in the database cache first and falls back to the network, storing each downloaded
	 * bitmap so the next request for the same URL hits the cache. Returns null if the cache query
	 * throws or the download fails.
	 */
	private Bitmap fetchBitmap(String uri) {

        Cursor cursor;
        Bitmap bmp;
        try {
            cursor = mDbHelper.fetchThumbnail(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Cache hit: the blob holds a Parcel written by writeValue below, so it is unmarshalled,
        // rewound to position zero and read back with readValue.
        if (cursor.getCount() > 0) {
            System.out.println("fetching bitmap from cache");
            int blobIndex = cursor.getColumnIndexOrThrow("thumbnail");
            Parcel parcel = Parcel.obtain();

            byte[] byteArray = cursor.getBlob(blobIndex);
            parcel.unmarshall(byteArray, 0, byteArray.length);
            parcel.setDataPosition(0);
            // construct bitmap from blob
            bmp = (Bitmap) parcel.readValue(Bitmap.class.getClassLoader());
            parcel.recycle();
            cursor.close();
        } else {
            System.out.println("fetching bitmap from cloud");
            bmp = BitmapLoader.getImageBitmap(uri);
            if (bmp == null) {
                cursor.close();
                return null;
            } else {
                // construct Blob from bitmap
                Parcel parcel = Parcel.obtain();
                // Parcels the bitmap into bytes and stores them keyed by the URL, matching the
                // format the cache-hit branch reads.
                parcel.writeValue(bmp);
                mDbHelper.createThumbnail(uri, parcel.marshall());
                parcel.recycle();
                cursor.close();
            }
        }

        return bmp;
	}

	private synchronized boolean hasNextUri() {
		return (mNextUri != null);
	}

	/**
	 * Sets the next Uri, pointing to a drawable to be fetched. Also signifies to the thread that is is time to start fetching.
	 */
	public synchronized void setNextUri(final String nextUri) {
		mNextUri = nextUri;
	}

	/**
	 * Taking the URL clears the slot, so each request is fetched at most once, and only the latest
	 * of several quick requests survives.
	 */
	private synchronized String getNextUri() {
		if (mNextUri == null) {
			return null;
		}
		String uri = mNextUri;
		mNextUri = null;
		return uri;
	}

	public void fetchDrawableOnThread(final String uri) {
		setNextUri(uri);
	}
}
