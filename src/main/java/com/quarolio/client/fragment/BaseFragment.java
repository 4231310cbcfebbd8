/*
 * Default back-press hook for fragments: it declines the event, so the activity handles back.
 */
package com.quarolio.client.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    /** Called by MainActivity on back; true when the fragment consumed it. */
    public boolean onBackPressed() {
        return false;
    }
}
