/*
 * Converts a running byte count into whole-number percentages and hands a PROGRESS bundle to the
 * handler whenever the percentage rises.
 */
package com.telvevel.manning.network.data;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class ProgressListener {

	private long mTotalBytes;
	private long mTransferredBytes;
	private int mPercentage;
	private Handler mHandler;

	public ProgressListener(long totalBytes, Handler handler) {
		mTotalBytes = totalBytes;
		mHandler = handler;
		mPercentage = 0;
		mTransferredBytes = 0;
	}

	public void transferred(long amount) {
		mTransferredBytes = amount;
		// For example, 5,000 of 20,000 bytes gives 25, and a later count that is still at 25
		// percent sends nothing. dispatchMessage runs the handler on the calling thread instead of
		// queuing the message.
		if ((int) (((float) mTransferredBytes / (float) mTotalBytes) * 100) > mPercentage) {
			mPercentage = (int) (((float) mTransferredBytes / (float) mTotalBytes) * 100);
			Message msg = mHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("PROGRESS", mPercentage);
			msg.setData(bundle);
			mHandler.dispatchMessage(msg);
		}
	}
}
