/*
 * Inflates its layout and places one TotalFragment, tagged tag_bonus_total, in bonus_info_content
 * through the child fragment manager.
 */
package com.quarolio.client.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolio.client.R;
import com.quarolio.client.bonus.TotalFragment;

/**
 * The rewards page (drawer "app_reward"): holds the bonus totals of bonus/TotalFragment.
 */
public class BonusInfoHomeFragment extends BaseFragment {

    private static final String TAG = "BonusInfoHomeFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bonus_info_home, container, false);
        // After a recreation the child fragment manager restores the TotalFragment itself, so
        // adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.bonus_info_content, new TotalFragment(), "tag_bonus_total")
                    .commit();
        }
        return view;
    }
}
