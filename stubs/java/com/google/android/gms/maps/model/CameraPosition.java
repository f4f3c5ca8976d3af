/*
 * Stand-in for com.google.android.gms.maps.model.CameraPosition (not served for this build: Maven
 * Central has only play-services-maps 17+, built on AndroidX). Where the map camera points.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
