/*
 * App list rows report a click with their view and that entry's data map.
 */
package com.quarolio.client.xsurfing;

import android.view.View;

import java.util.Map;

/**
 * Interface which define onItemClick method for AppList item.
 */
public interface OnAppListItemClickListener {

    void onItemClick(View parent, Map<String, Object> item);

}
