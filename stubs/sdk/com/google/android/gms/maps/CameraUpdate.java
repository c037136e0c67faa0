/*
 * Stand-in: a plain replacement for the Google Maps SDK class of the same name, with only what
 * this app needs. Instead of an opaque camera movement it holds the target position and zoom
 * level that a stand-in GoogleMap records when the camera is moved.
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
