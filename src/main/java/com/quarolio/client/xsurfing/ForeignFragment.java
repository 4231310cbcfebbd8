/*
 * Inflates the foreign XSurfing layout as this fragment's view, passing false so the fragment
 * manager, not the inflater, attaches it to the container.
 */
package com.quarolio.client.xsurfing;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolio.client.R;

public class ForeignFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_xsurfing_foreign, container, false);
    }
}
