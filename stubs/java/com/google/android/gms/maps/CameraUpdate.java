/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate (not served for this build: Maven Central
 * has only play-services-maps 17+, built on AndroidX). A camera move to a target and zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
