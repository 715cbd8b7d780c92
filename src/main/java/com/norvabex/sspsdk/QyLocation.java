package com.norvabex.sspsdk;

/** A position the app may hand the SDK. */
public class QyLocation {
    /**
     * Public and mutable, with no range check, so any double is kept.
     */
    public double mLatitude;
    public double mLongitude;

    public QyLocation(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }
}
