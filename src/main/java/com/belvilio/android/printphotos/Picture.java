/*
 * Data record for one server-side picture, holding its URLs, id, creation values, title, owner
 * name and print status as strings. It also has two bitmap slots that download code fills in
 * later. The path helpers strip a leading plain-HTTP scheme, and getDate parses the day-level
 * creation string.
 */
package com.belvilio.android.printphotos;

import android.graphics.Bitmap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Picture {

    public String mFilename;
    public String mThumbnail;
    public String mMedium;
    public String mPictureId;
    public String mCreatedAt;
    public String mCreatedAtDate;
    public String mTitle;
    public String mOriginal;
    public String mFullName;
    public String mPrintStatus;
    public Bitmap mThumbnailBitmap;
    public Bitmap mMediumBitmap;
    
    public Picture(String filename, String thumbnail, String medium, String pictureId, String createdAt, String createdAtDate,
            String original, String title, String fullName, String printStatus) {
        mFilename = filename;
        mThumbnail = thumbnail;
        mMedium = medium;
        mPictureId = pictureId;
        mCreatedAt = createdAt;
        mCreatedAtDate = createdAtDate;
        mOriginal = original;
        mTitle = title;
        mFullName = fullName;
        mPrintStatus = printStatus;
    }
    
    public String getThumbnailPath() {
        if (mThumbnail.startsWith("http://")) {
            return mThumbnail.substring("http://".length());
        } else {
            return mThumbnail;
        }
    }
    
    /**
     * Applies the same prefix rule as getThumbnailPath to mMedium.
     */
    public String getMediumPath() {
        if (mMedium.startsWith("http://")) {
            return mMedium.substring("http://".length());
        } else {
            return mMedium;
        }
    }
    
    /**
     * Returns null both when mCreatedAtDate is null and when it does not parse as yyyy-MM-dd,
     * because the ParseException is swallowed. A new formatter is built on each call.
     */
    public Date getDate() {
        if (mCreatedAtDate == null) {
            return null;
        } else {
            Date date = null;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            try {
                date = sdf.parse(mCreatedAtDate);
            } catch (ParseException pe) {
            }
            return date;
        }
    }
}
