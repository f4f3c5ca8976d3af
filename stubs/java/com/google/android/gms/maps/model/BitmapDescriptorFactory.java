/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (not served for this
 * build: Maven Central has only play-services-maps 17+, built on AndroidX).
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
