/*
 * Stand-in: a plain replacement for the Google Maps SDK fragment of the same name, with only the
 * members this app calls. It is an ordinary support-library Fragment (so a layout can declare it
 * with <fragment android:name="com.google.android.gms.maps.SupportMapFragment" .../>). Instead of
 * a map view it shows a plain grey View, and instead of a real map it owns one recording
 * GoogleMap stand-in. getMapAsync posts the callback to the main thread (like the real one, it
 * never calls back from inside getMapAsync itself); getMap() gives tests that GoogleMap.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE5E3DF);
        return view;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(mMap);
            }
        });
    }

    /** For tests: the recording map this fragment hands to its callbacks. */
    public GoogleMap getMap() {
        return mMap;
    }
}
