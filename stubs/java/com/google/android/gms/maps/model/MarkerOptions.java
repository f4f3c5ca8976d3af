/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions (not served for this build: Maven
 * Central has only play-services-maps 17+, built on AndroidX). What a marker is made from.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
