/*
 * Stand-in for com.google.android.gms.maps.model.LatLng (not served for this build: Maven Central
 * has only play-services-maps 17+, built on AndroidX). A point in degrees.
 */
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
