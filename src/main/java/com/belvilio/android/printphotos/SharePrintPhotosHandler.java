/*
 * Reports the connection outcome to SharePrintPhotos. A connectivity-error key reports false, and
 * a CONNECTED key reports its own boolean value. A message carrying both keys produces two calls,
 * with the error first.
 */
package com.belvilio.android.printphotos;

import android.os.Handler;
import android.os.Message;

import com.belvilio.android.printphotos.activities.SharePrintPhotos;

public class SharePrintPhotosHandler extends Handler {
    
    private final SharePrintPhotos mSharePrintPhotos;
    
    public SharePrintPhotosHandler(SharePrintPhotos sharePrintPhotos) {
        mSharePrintPhotos = sharePrintPhotos;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.getData().containsKey(PrintPhotosHandler.CONNECTIVITY_ERROR)) {
            mSharePrintPhotos.connectionResult(false);
        }
        if (msg.getData().containsKey(PrintPhotosHandler.CONNECTED)) {
            mSharePrintPhotos.connectionResult(msg.getData().getBoolean(PrintPhotosHandler.CONNECTED));
        }
    }
}
