/*
 * Main-thread handler for the Record activity. It reads bundle keys from worker messages and calls
 * the matching Record method for connectivity errors, connection state, upload completion and
 * upload progress. Keys are tested independently, so a single message may trigger several calls.
 */
package com.belvilio.android.printphotos;

import android.os.Handler;
import android.os.Message;

import com.belvilio.android.printphotos.activities.Record;

public class RecordHandler extends Handler {

    public static final String UPLOADED = "UPLOADED";

    private final Record mRecord;

    public RecordHandler(Record record) {
        mRecord = record;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.getData().containsKey(PrintPhotosHandler.CONNECTIVITY_ERROR)) {
            mRecord.connectivityError();
        }
        if (msg.getData().containsKey(PrintPhotosHandler.CONNECTED)) {
            mRecord.setConnected(msg.getData().getBoolean(PrintPhotosHandler.CONNECTED));
        }
        if (msg.getData().containsKey(UPLOADED)) {
            mRecord.setUploaded(msg.getData().getBoolean(UPLOADED));
        }
        // PROGRESS is the same key that ProgressListener puts in its bundle. Once the reported
        // value reaches 100, the dialog text changes to a longer-wait message.
        if (msg.getData().containsKey("PROGRESS")) {
            mRecord.setUploadProgress(msg.getData().getInt("PROGRESS"));
            if (msg.getData().getInt("PROGRESS") >= 100) {
                mRecord.getProgressDialog().setMessage("Uploading Photo - This can take a few minutes");
            }
        }
    }
}
