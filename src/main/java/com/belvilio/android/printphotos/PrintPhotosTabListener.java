/*
 * Reacts to tab switches in the PrintPhotos screen by tab id. The record tab starts the camera and
 * the play tab loads photos, while the settings tab, like any unknown id, does nothing.
 */
package com.belvilio.android.printphotos;

import android.widget.TabHost;

import com.belvilio.android.printphotos.activities.PrintPhotos;

public class PrintPhotosTabListener implements TabHost.OnTabChangeListener {
    
    public static final String RECORD_TAB = "RECORD_TAB";
    public static final String PLAY_TAB = "PLAY_TAB";
    public static final String SETTING_TAB = "SETTING_TAB";
    
    public static final String KEY_TAB = "TAB";
    
    private final PrintPhotos mPrintPhotos;
    
    public PrintPhotosTabListener(PrintPhotos printPhotos) {
        mPrintPhotos = printPhotos;
    }

    /**
     * Ids are compared with equals on the argument, so a null id throws.
     */
    public void onTabChanged(String id) {
        if (id.equals(RECORD_TAB)) {
            mPrintPhotos.startCamera();
        } else if (id.equals(PLAY_TAB)) {
            mPrintPhotos.loadPhotos();
        } else if (id.equals(SETTING_TAB)) {
        }
    }
}
