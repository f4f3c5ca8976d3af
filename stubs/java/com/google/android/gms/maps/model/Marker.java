/*
 * Stand-in for com.google.android.gms.maps.model.Marker (not served for this build: Maven Central
 * has only play-services-maps 17+, built on AndroidX). A marker on the stand-in map; its map
 * passes what happens when the marker's info window is shown.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final Runnable onShowInfoWindow;

    public Marker(MarkerOptions options, Runnable onShowInfoWindow) {
        this.position = options.position;
        this.title = options.title;
        this.onShowInfoWindow = onShowInfoWindow;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        onShowInfoWindow.run();
    }
}
