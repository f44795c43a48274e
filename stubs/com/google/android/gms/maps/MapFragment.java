/*
 * Stand-in for Google Maps' MapFragment: the fragment that shows a map. It shows a plain light
 * placeholder instead of map tiles; getMap() returns the fragment's one GoogleMap.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** A fragment holding a {@link GoogleMap}; can be inflated from a layout's fragment tag. */
public class MapFragment extends Fragment {

    private static final int PLACEHOLDER_COLOR = 0xFFE8E4DA;

    private final GoogleMap map = new GoogleMap();

    /** Creates the fragment. */
    public MapFragment() {
    }

    /** Returns the fragment's map; never null. */
    public GoogleMap getMap() {
        // Unlike Google Maps, whose getMap can return null while the map is not ready.
        return map;
    }

    /** Makes the placeholder view; a tap on it reaches the map-click listener. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(PLACEHOLDER_COLOR);
        final int[] touch = {-1, -1};
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touch[0] = (int) event.getX();
                touch[1] = (int) event.getY();
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touch[0] < 0) {
                    map.onTap(v.getWidth() / 2, v.getHeight() / 2);
                } else {
                    map.onTap(touch[0], touch[1]);
                }
            }
        });
        map.view = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        map.view = null;
        super.onDestroyView();
    }
}
