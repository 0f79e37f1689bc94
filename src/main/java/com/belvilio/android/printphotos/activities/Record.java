/*
 * Shows a live camera preview and, on each capture, writes the JPEG to a file of its own, asks for
 * a backprint message in a dialog, and passes the file, the message and the latest location fix to
 * BelvilioAdapter.savePicture with the uploader service connection. The location manager and the
 * camera are acquired in onResume and released in onPause, but the preview only starts in
 * surfaceCreated. RecordHandler is registered with the shared adapter on each resume and calls
 * back into setConnected, setUploadProgress, setUploaded and connectivityError. The tab buttons
 * and Back all end the activity through finishWith.
 */
package com.belvilio.android.printphotos.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.telvevel.manning.network.Constants;
import com.belvilio.android.printphotos.PrintPhotosLocationManager;
import com.belvilio.android.printphotos.PrintPhotosTabListener;
import com.belvilio.android.printphotos.RecordHandler;
import com.belvilio.android.printphotos.serviceadapters.BelvilioAdapter;
import com.belvilio.android.printphotos.services.BelvilioUploaderService;
import com.belvilio.android.printphotos.services.BelvilioUploaderServiceConnection;
import com.belvilio.android.printphotosfull.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a photo with the camera, asks for its backprint message and uploads it with the latest
 * location fix. Its result tells PrintPhotos which tab to show, or to finish.
 */
public class Record extends Activity implements SurfaceHolder.Callback {

	private RecordHandler mRecordHandler;
	private BelvilioAdapter mBelvilioAdapter;
	private BelvilioUploaderServiceConnection mBelvilioUploaderServiceConnection;
	private PrintPhotosLocationManager mLocationManager;
	private Location mLocation;

	private Camera mCamera;
	private SurfaceHolder mSurfaceHolder;
	private View mCaptureButton;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView, or the platform throws once content
		// has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.record);

		// The handler is registered with the shared adapter only in onResume, so whichever Record
		// is resumed receives the adapter's callbacks.
		mRecordHandler = new RecordHandler(this);
		mBelvilioAdapter = BelvilioAdapter.getInstance();
		mLocationManager = new PrintPhotosLocationManager(this);

		mSurfaceHolder = ((SurfaceView) findViewById(R.id.camera_surface)).getHolder();
		// Registering this callback is what lets surfaceCreated start the preview once the surface
		// exists.
		mSurfaceHolder.addCallback(this);

		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage("Uploading Photo");

		mCaptureButton = findViewById(R.id.capture_button);
		mCaptureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only the JPEG callback is passed, and the shutter and raw callbacks are null.
				// Taking a picture stops the preview, so startPreview runs again once the photo
				// has been handled or has failed.
				mCamera.takePicture(null, null, mJpegCallback);
			}
		});
		findViewById(R.id.setting_tab_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finishWith(new Intent().putExtra(PrintPhotosTabListener.KEY_TAB, PrintPhotosTabListener.SETTING_TAB));
			}
		});
		findViewById(R.id.play_tab_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finishWith(new Intent().putExtra(PrintPhotosTabListener.KEY_TAB, PrintPhotosTabListener.PLAY_TAB));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		mBelvilioAdapter.setCallbackHandler(mRecordHandler);
		// The capture button is set to match the adapter's connection state each time Record
		// resumes.
		setConnected(mBelvilioAdapter.isConnected());
		mLocationManager.start();
		// The preview starts once the surface exists, in surfaceCreated.
		mCamera = Camera.open();

		// Started as well as bound, as SharePrintPhotos does, so uploads go on after Record leaves.
		startService(new Intent(this, BelvilioUploaderService.class));
		// A new connection object is created on each resume because onPause unbinds the previous
		// one.
		mBelvilioUploaderServiceConnection = new BelvilioUploaderServiceConnection();
		bindService(new Intent(this, BelvilioUploaderService.class),
				mBelvilioUploaderServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		mLocationManager.stop();
		// The camera is released and the field set to null so that the next onResume can open it
		// again.
		mCamera.stopPreview();
		mCamera.release();
		mCamera = null;
		// This unbinds the connection created in the matching onResume.
		unbindService(mBelvilioUploaderServiceConnection);
	}

	@Override
	public void onBackPressed() {
		// Back asks PrintPhotos to finish as well, rather than only returning to it.
		finishWith(new Intent().putExtra(PrintPhotos.KEY_COMMAND, PrintPhotos.COMMAND_FINISH));
	}

	private void finishWith(Intent result) {
		// Every exit reports RESULT_OK, so only the extras in the intent tell the caller what to
		// do.
		setResult(RESULT_OK, result);
		finish();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	private void startPreview() {
		try {
			// A failure here is only logged, and startPreview is still called.
			mCamera.setPreviewDisplay(mSurfaceHolder);
		} catch (IOException e) {
			Log.e(Constants.LOGTAG, "no preview display", e);
		}
		mCamera.startPreview();
	}

	/**
	 * Keeps the JPEG in a file of its own, so that a queued upload still reads it after the next
	 * photo is taken.
	 */
	private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			try {
				// createTempFile gives each photo a new unique name, such as record followed by
				// digits and .jpg, in the app's private files directory.
				File picture = File.createTempFile("record", ".jpg", getFilesDir());
				FileOutputStream out = new FileOutputStream(picture);
				out.write(data);
				out.close();
				// The backprint dialog receives a file URI, and the bytes stay on disk for the
				// upload to read.
				askBackprint(Uri.fromFile(picture));
			} catch (IOException e) {
				Log.e(Constants.LOGTAG, "photo not kept", e);
				// No dialog opens after a failure, so the preview is restarted here so that
				// another photo can be taken.
				startPreview();
			}
		}
	};

	private void askBackprint(final Uri picture) {
		// The view is inflated without a parent because the dialog hosts it.
		final View backprint = getLayoutInflater().inflate(R.layout.backprint, null);
		final AlertDialog backprintDialog = new AlertDialog.Builder(this).setView(backprint).create();
		backprint.findViewById(R.id.backprint_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The dialog is dismissed before its text is read, and the inflated EditText still
				// holds the message.
				backprintDialog.dismiss();
				String message = ((EditText) backprint.findViewById(R.id.backprint_text)).getText().toString();
				// mLocation is the last fix received, or null if none has arrived yet.
				mBelvilioAdapter.savePicture(mBelvilioUploaderServiceConnection, picture, mLocation, message);
				// This restarts the preview that takePicture stopped, so the next photo can be
				// taken.
				startPreview();
			}
		});
		backprintDialog.show();
	}

	public void updateLocation(Location location) {
		// Only the latest fix is kept, and each photo uses the one current when its backprint is
		// confirmed.
		mLocation = location;
	}

	public void connectivityError() {
		new AlertDialog.Builder(this)
			.setTitle(R.string.connectivity_error_title)
			.setMessage(R.string.connectivity_error_message)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNegativeButton("OK", null)
			.show();
	}

	/**
	 * Photos are taken only while the adapter is connected.
	 */
	public void setConnected(boolean connected) {
		mCaptureButton.setEnabled(connected);
	}

	public void setUploadProgress(int percentage) {
		// The progress dialog appears on the first progress report of an upload rather than when
		// the upload starts.
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
		mProgressDialog.setProgress(percentage);
	}

	public void setUploaded(boolean uploaded) {
		// The dialog is dismissed for both outcomes.
		mProgressDialog.dismiss();
		AlertDialog.Builder resultAdb = new AlertDialog.Builder(this);
		if (uploaded) {
			resultAdb.setTitle(R.string.uploaded_message_title);
			// On success, the message depends on whether the adapter reports a printing plan.
			resultAdb.setMessage(mBelvilioAdapter.isPrintingPlan()
					? R.string.uploaded_and_printed_message : R.string.uploaded_message);
		} else {
			resultAdb.setTitle(R.string.uploaded_error_message_title);
			resultAdb.setMessage(R.string.uploaded_error_message);
		}
		resultAdb.setNegativeButton("OK", null).show();
	}

	public ProgressDialog getProgressDialog() {
		return mProgressDialog;
	}
}
