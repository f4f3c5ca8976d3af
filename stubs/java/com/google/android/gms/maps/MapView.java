/*
 * Stand-in for com.google.android.gms.maps.MapView (not served for this build: Maven Central has
 * only play-services-maps 17+, built on AndroidX). It holds one stand-in map, shown as its plain
 * text view from onResume on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap();
    private TextView mapText;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Creates the view the map is shown in.
     */
    public void onCreate(Bundle savedInstanceState) {
        mapText = new TextView(getContext());
        mapText.setBackgroundColor(0xFFE3EDD8);
        mapText.setTextColor(0xFF212121);
        addView(mapText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Starts showing the map; onCreate must have been called.
     */
    public void onResume() {
        map.setView(mapText);
    }
}
