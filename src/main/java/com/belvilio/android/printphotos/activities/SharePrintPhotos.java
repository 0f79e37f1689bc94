package com.belvilio.android.printphotos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.belvilio.android.printphotos.SharePrintPhotosHandler;
import com.belvilio.android.printphotos.dbadapters.SettingDbAdapter;
import com.belvilio.android.printphotos.serviceadapters.BelvilioAdapter;
import com.belvilio.android.printphotos.services.BelvilioUploaderService;
import com.belvilio.android.printphotos.services.BelvilioUploaderServiceConnection;
import com.belvilio.android.printphotosfull.R;

import java.util.ArrayList;

/**
 * This class is the entry point for sharing print photos.
 *
 */
public class SharePrintPhotos extends Activity {
	// Handler that receives messages from the thread
	private SharePrintPhotosHandler mSharePrintPhotosHandler;
	private BelvilioAdapter mBelvilioAdapter;
	private BelvilioUploaderServiceConnection mBelvilioUploaderServiceConnection;
	
	private SettingDbAdapter mDbHelper;
	
	private ContentResolver mContentResolver = null;
	private ArrayList<Uri> mUriList;
	
	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mUriList = new ArrayList<Uri>();
		mContentResolver = getContentResolver();
		
		mDbHelper = new SettingDbAdapter(this);
		mDbHelper.open();
		
		mSharePrintPhotosHandler = new SharePrintPhotosHandler(this);
		
		// Create Adapters
		mBelvilioAdapter = BelvilioAdapter.getInstance();
		// The adapter is a process-wide singleton, so this activity takes over its callback;
		// onResume sets it again in case another screen replaced it.
		mBelvilioAdapter.setCallbackHandler(mSharePrintPhotosHandler);
		
		// Create View
		setContentView(R.layout.share_print_photos);
		
		// Fetch settings and connect
		fetchSettingsAndConnect();
		
		setupViews();
		
		// Intent extras are read only on a fresh start; a restore takes the list not yet uploaded.
		if (savedInstanceState == null) {
			// New Instance
			if (this.getIntent().getExtras() == null) {
				// Unexpected input
				// Exit
				finish();
			} else {
				unpackIntentExtras(this.getIntent());
			}
		} else {
			mUriList = savedInstanceState.getParcelableArrayList(Intent.EXTRA_STREAM);
		}
	}
	
	@SuppressWarnings({ "unchecked"})
	private void unpackIntentExtras(Intent intent) {
		Bundle extras = intent.getExtras();
		
		// getAction() is not null-checked, so an intent with extras but no action throws here.
		if (intent.getAction().equals(Intent.ACTION_SEND)){
			mUriList.add((Uri) extras.get(Intent.EXTRA_STREAM));
		} else if (intent.getAction().equals(Intent.ACTION_SEND_MULTIPLE)){
			// This replaces the list built in onCreate; if the extra is missing, mUriList becomes
			// null and the upload loop would throw.
			mUriList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Register callback handler
		mBelvilioAdapter.setCallbackHandler(mSharePrintPhotosHandler);
		
		// Start Upload Service 
		this.startService(new Intent(this, BelvilioUploaderService.class));
		// Create Service Connection
		mBelvilioUploaderServiceConnection = new BelvilioUploaderServiceConnection();
		// The service is both started and bound, so it keeps running after onPause unbinds, while
		// uploads still go through the bound connection.
		Intent bindIntent = new Intent(this, BelvilioUploaderService.class);
		bindService(bindIntent,
                mBelvilioUploaderServiceConnection, 
                Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each onResume creates a new connection object, so this unbinds only the one made by the
		// matching onResume.
		unbindService(mBelvilioUploaderServiceConnection);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    outState.putParcelableArrayList(Intent.EXTRA_STREAM, mUriList);
	}
	
	/**
	 * Method called on onDestroy(). 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		mDbHelper.close();
	}
	
	private void setupViews() {
	}
	
	private void fetchSettingsAndConnect() {
		Cursor settingsCursor = mDbHelper.fetchSettings();
        startManagingCursor(settingsCursor);
        // An empty settings table means no album or password has been stored, so the user is told
        // to run setup and the activity closes on OK.
        if (settingsCursor.getCount() == 0) {
        	// Require Setup
        	AlertDialog.Builder tutorialAlert = new AlertDialog.Builder(this);
        	tutorialAlert.setTitle("Setup Photo Print App");
        	tutorialAlert.setMessage(R.string.setup_required);
        	tutorialAlert.setIcon(android.R.drawable.ic_dialog_alert);
        	tutorialAlert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SharePrintPhotos.this.finish();
				}
			});
        	tutorialAlert.show();
        } else if (settingsCursor.getCount() > 0) {
        	// Connect with settings
        	// The cursor is managed by the Activity, which handles closing
			// and requerying it when needed.
        	String album = settingsCursor.getString(settingsCursor
					.getColumnIndexOrThrow("album"));
			String password = settingsCursor.getString(settingsCursor
					.getColumnIndexOrThrow("password"));
        	connect(album, password);
        }
	}
	
	private void connect(String album, String password) {
		mBelvilioAdapter.setAlbum(album);
		mBelvilioAdapter.setPassword(password);
		mBelvilioAdapter.connect();
	}
	
	/**
	 * Callback for the Belvilio Adapter to show connection result.
	 * @param connected
	 */
	public void connectionResult(boolean connected) {
		AlertDialog.Builder resultAdb = new AlertDialog.Builder(this);
		if (connected) {
			// Connected
			// Upload pictures
			resultAdb.setTitle("Uploading");
			// The printing-plan flag is set by the adapter's last XML parse, so it reflects the
			// most recent connect response.
			if (mBelvilioAdapter.isPrintingPlan()) {
				resultAdb.setMessage(R.string.uploading_and_printing_message);
			} else {
				resultAdb.setMessage(R.string.uploading_message);
			}
			resultAdb.setIcon(android.R.drawable.ic_dialog_info);
			
			try {
				for (int i = 0; i < mUriList.size(); i++){
					Uri uri = mUriList.get(i);
					// Only image MIME types are queued for upload; other shared streams, and those
					// whose type can't be read, are skipped.
					try {
						if (getMimeType(uri).startsWith("image/")) {
							mBelvilioAdapter.savePicture(mBelvilioUploaderServiceConnection, uri, null, null);
						}
					} catch (Exception e) {
					}
				}
				// Queued once: a recreated activity restores an empty list.
				mUriList.clear();
			} catch (Exception e){
				finish();
			}
			
		} else {
			resultAdb.setTitle(R.string.not_connected_title);
			resultAdb.setMessage(R.string.not_connected_try_again_message);
			resultAdb.setIcon(android.R.drawable.ic_dialog_alert);
		}
		resultAdb.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Close this app
				SharePrintPhotos.this.finish();
			}
		});
		AlertDialog resultDialog = resultAdb.create();
		resultDialog.show();
	}
	
	private String getMimeType(Uri selectedImageUri) {
		Cursor cursor = mContentResolver.query(selectedImageUri,
				null, null, null, null);
		// A URI with no row or no MIME_TYPE column throws, and the caller skips it.
		try {
			cursor.moveToFirst();

			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
			return cursor.getString(column_index);
		} finally {
			cursor.close();
		}
	}
	
}
