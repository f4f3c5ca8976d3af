/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory (not served for this build: Maven
 * Central has only play-services-maps 17+, built on AndroidX).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
