/*
 * Main-thread handler that turns bundle flags sent by worker threads into calls on the PrintPhotos
 * activity. Each key is checked on its own, so one message can trigger several actions in a fixed
 * order: connectivity error, connection state, thumbnail loading, then medium-image refresh.
 */
package com.belvilio.android.printphotos;

import android.os.Handler;
import android.os.Message;

import com.belvilio.android.printphotos.activities.PrintPhotos;

public class PrintPhotosHandler extends Handler {

    /**
     * Bundle keys shared with other handlers and with senders such as DownloadMedium; only a key's
     * presence or its boolean value is read.
     */
    public static final String CONNECTIVITY_ERROR = "CONNECTIVITY_ERROR";
    public static final String CONNECTED = "CONNECTED";
    public static final String LOAD_PICTURES = "LOAD_PICTURES";
    public static final String MEDIUM_DOWNLOADED = "MEDIUM_DOWNLOADED";

    private final PrintPhotos mPrintPhotos;

    public PrintPhotosHandler(PrintPhotos printPhotos) {
        mPrintPhotos = printPhotos;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.getData().containsKey(CONNECTIVITY_ERROR)) {
            mPrintPhotos.connectivityError();
        }
        if (msg.getData().containsKey(CONNECTED)) {
            mPrintPhotos.setConnected(msg.getData().getBoolean(CONNECTED), true);
        }
        // Thumbnails load only when LOAD_PICTURES is present and true; a false value is ignored.
        if (msg.getData().containsKey(LOAD_PICTURES)) {
            if (msg.getData().getBoolean(LOAD_PICTURES)) {
                mPrintPhotos.loadThumbnails();
            }
        }
        if (msg.getData().containsKey(MEDIUM_DOWNLOADED)) {
            mPrintPhotos.setMediumBitmap();
        }
    }
}
