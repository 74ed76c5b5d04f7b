// Stand-in for the Amap 3D map SDK's SupportMapFragment: a plain support Fragment (the app makes its own MapView in onCreateView).
package com.amap.api.maps;

import android.support.v4.app.Fragment;

public class SupportMapFragment extends Fragment {
}
