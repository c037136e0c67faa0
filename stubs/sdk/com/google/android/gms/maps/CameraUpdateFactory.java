/*
 * Stand-in: a plain replacement for the Google Maps SDK class of the same name, with only the
 * member this app calls. newLatLngZoom just packs the target and zoom into a stand-in
 * CameraUpdate; nothing is animated or drawn.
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
