/*
 * Shows one intro slide: onCreateView inflates the guide page layout and sets its image from the
 * "guideImage" argument, falling back to img_intro1 when that key is missing.
 */
package com.quarolio.client.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quarolio.client.R;

public class GuidePageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        int guideImage = getArguments().getInt("guideImage", R.drawable.img_intro1);
        View fragmentView = inflater.inflate(R.layout.fragment_guide_page, container, false);

        ImageView imageView = (ImageView) fragmentView.findViewById(R.id.img);
        imageView.setImageResource(guideImage);

        return fragmentView;
    }
    /**
     * Returns false for every back press, so nothing in this fragment consumes one.
     */
    public boolean onBackPressed() { return false; }
}
