/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (not served for this build:
 * Maven Central has only play-services-maps 17+, built on AndroidX). A marker icon, kept as its
 * drawable resource id.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
