/*
 * Plain holder for one photo's album, password, title, latitude, longitude and content Uri, set
 * once by the constructor and read through public fields.
 */
package com.belvilio.android.printphotos;

import android.net.Uri;

public class BelvilioPhoto {

    public String mAlbum;
    public String mPassword;
    public String mTitle;
    public String mLat;
    public String mLon;
    public Uri mUri;

    public BelvilioPhoto(String album, String password, String title, String lat, String lon, Uri uri) {
        mAlbum = album;
        mPassword = password;
        mTitle = title;
        mLat = lat;
        mLon = lon;
        mUri = uri;
    }
}
