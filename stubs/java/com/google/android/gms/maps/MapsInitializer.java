/*
 * Stand-in for com.google.android.gms.maps.MapsInitializer (not served for this build: Maven
 * Central has only play-services-maps 17+, built on AndroidX).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * The stand-in map has no renderer or map data to load, so there is nothing to prepare.
     */
    public static void initialize(Context context) {
    }
}
