/*
 * Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (not served for this build:
 * Maven Central has only play-services-maps 17+, built on AndroidX). A marker icon, which the
 * stand-in map does not draw.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
