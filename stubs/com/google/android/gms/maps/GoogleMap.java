// Stand-in for Google Maps (not served here): keeps the camera and markers, draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private final List<Marker> markers = new ArrayList<>();

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    /**
     * Jumps at once; the real map moves the camera gradually.
     */
    public void animateCamera(CameraUpdate update) {
        camera = update.position;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getIcon());
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        // Runs on the next main-loop turn, not after map tiles render.
        new Handler(Looper.getMainLooper()).post(callback::onMapLoaded);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }
}
