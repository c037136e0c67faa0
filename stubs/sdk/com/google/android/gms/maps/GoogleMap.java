/*
 * Stand-in: a plain replacement for the Google Maps SDK class of the same name, with only the
 * members this app calls (MAP_TYPE_NORMAL, setMapType, setBuildingsEnabled, addMarker,
 * moveCamera). There are no map tiles here: instead of drawing, it records what it is given so
 * tests can read it back through the public getters below:
 *   getMapType()          last value passed to setMapType, 0 if never set
 *   isBuildingsEnabled()  last value passed to setBuildingsEnabled, false if never set
 *   getMarkers()          every MarkerOptions passed to addMarker, in order
 *   getCameraTarget()     target of the last moveCamera, null if the camera never moved
 *   getCameraZoom()       zoom of the last moveCamera, 0 if the camera never moved
 * The app ignores addMarker's result, so it returns nothing here.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private int mMapType;
    private boolean mBuildingsEnabled;
    private final List<MarkerOptions> mMarkers = new ArrayList<>();
    private LatLng mCameraTarget;
    private float mCameraZoom;

    /** Public so a test can also hand a fresh recording map to an OnMapReadyCallback itself. */
    public GoogleMap() {
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public void addMarker(MarkerOptions options) {
        mMarkers.add(options);
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mCameraZoom = update.zoom;
    }

    public int getMapType() {
        return mMapType;
    }

    public boolean isBuildingsEnabled() {
        return mBuildingsEnabled;
    }

    public List<MarkerOptions> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public float getCameraZoom() {
        return mCameraZoom;
    }
}
