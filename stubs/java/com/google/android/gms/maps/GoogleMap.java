/*
 * Stand-in for com.google.android.gms.maps.GoogleMap (not served for this build: Maven Central
 * has only play-services-maps 17+, built on AndroidX). No map is drawn: the map keeps its markers
 * and camera position, and its plain view lists them as text (the marker whose info window is
 * shown is marked with an arrow).
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private Marker infoWindowMarker;
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0);
    private OnCameraIdleListener onCameraIdleListener;
    private TextView view;

    GoogleMap() {
    }

    void setView(TextView view) {
        this.view = view;
        render();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker[] marker = new Marker[1];
        marker[0] = new Marker(options, new Runnable() {
            @Override
            public void run() {
                // One info window at a time: showing one hides the previous one.
                infoWindowMarker = marker[0];
                render();
            }
        });
        markers.add(marker[0]);
        render();
        return marker[0];
    }

    /**
     * The camera moves at once. The idle listener is called from the main loop afterwards, as at
     * the end of an animation.
     */
    public void animateCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        render();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        render();
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    private void render() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder(String.format(Locale.US, "Map centre %.5f, %.5f (zoom %.0f)",
                cameraPosition.target.latitude, cameraPosition.target.longitude, cameraPosition.zoom));
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\n%s %s (%.5f, %.5f)", marker == infoWindowMarker ? "\u25B6" : "\u2022",
                    marker.getTitle(), marker.getPosition().latitude, marker.getPosition().longitude));
        }
        view.setText(text);
    }
}
