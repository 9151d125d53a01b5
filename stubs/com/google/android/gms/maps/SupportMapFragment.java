// Stand-in for Google Maps' SupportMapFragment (play-services-maps), whose real map never becomes ready
// here because it needs Play services' renderer that this host lacks. This one shows a plain placeholder
// view and hands a stand-in GoogleMap to getMapAsync callbacks, posted on the main looper.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SupportMapFragment() {}

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
        return view;
    }

    /** Calls back with the map on the main thread, whether asked before or after the view exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (callback == null) throw new NullPointerException("callback");
        mainHandler.post(() -> {
            if (getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) return;
            callback.onMapReady(map);
        });
    }

    /** Read-back for tests: the map handed to getMapAsync callbacks (not in the real API). */
    public GoogleMap getGoogleMap() {
        return map;
    }
}
