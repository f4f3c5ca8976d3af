/*
 * Stand-in for com.google.android.gms.maps.OnMapReadyCallback (not served for this build: Maven
 * Central has only play-services-maps 17+, built on AndroidX).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
