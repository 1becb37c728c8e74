// Stand-in for Google Maps Android API v2 com.google.android.gms.maps.SupportMapFragment: a support-v4 fragment
// whose view is blank and whose map keeps state without drawing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** This fragment's map, or null while the fragment has no activity. */
    public GoogleMap getMap() {
        if (map == null && getActivity() != null) {
            map = new GoogleMap(getActivity());
        }
        return map;
    }
}
