// Stand-in for Google Play services' map fragment (a renderer): shows a plain view and hands out its GoogleMap once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(0xffe8e4d8);
        if (map == null) {
            map = new GoogleMap(view);
        } else {
            map.view = view;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        map.view = null;
    }

    /** The map, or null while the fragment has no view. */
    public GoogleMap getMap() {
        return getView() == null ? null : map;
    }
}
