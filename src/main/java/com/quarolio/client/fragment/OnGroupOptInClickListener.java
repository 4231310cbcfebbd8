/*
 * Callback through which invite rows report the tapped friend and the selection state the tap asks
 * for.
 */
package com.quarolio.client.fragment;

import android.view.View;

import com.quarolio.client.xtalk.Friends;

public interface OnGroupOptInClickListener {
    void onItemClick(View view, Friends friend, boolean isChecked);
}
