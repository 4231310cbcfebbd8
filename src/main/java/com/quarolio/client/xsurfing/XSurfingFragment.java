/*
 * Builds the X-Surfing screen. It inflates the header and pager, then attaches a
 * FragmentPagerAdapter that creates the four tab pages as child fragments and titles them from
 * TITLES. It also binds the TabLayout to the pager. TITLES sets both the page count and the tab
 * labels, so the switch in getItem has to keep the same order.
 */
package com.quarolio.client.xsurfing;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quarolio.client.R;
import com.quarolio.client.fragment.BaseFragment;

/**
 * The X-Surfing screen: a header with the status light (which the devices tab updates through
 * getParentFragment().getView()) and tabs over a pager holding the devices, apps, domestic and
 * foreign pages as child fragments.
 */
public class XSurfingFragment extends BaseFragment {

    private static final int[] TITLES = {R.string.xsurfing_tab_devices, R.string.xsurfing_tab_apps,
            R.string.xsurfing_tab_domestic, R.string.xsurfing_tab_foreign};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_xsurfing, container, false);

        ViewPager pager = (ViewPager) v.findViewById(R.id.xsurfing_pager);
        // The pager adds its pages when it is first laid out, after this view has become the
        // fragment's view, so the pages can read the status light from it.
        pager.setOffscreenPageLimit(TITLES.length - 1);
        // The child fragment manager makes the pages belong to this fragment, so
        // getParentFragment() inside them returns it.
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return new HomeFragment();
                    case 1:
                        return new AppFragment();
                    case 2:
                        return new DomesticFragment();
                    // Any position from 3 up gets ForeignFragment; getCount keeps positions within
                    // 0..3.
                    default:
                        return new ForeignFragment();
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });
        ((TabLayout) v.findViewById(R.id.xsurfing_tabs)).setupWithViewPager(pager);
        return v;
    }
}
