/*
 * Callback through which a list row reports its edit, message and notify taps; only the notify tap
 * takes a typed Friends.
 */
package com.quarolio.client.xtalk;

/**
 * Actions on a row of the X-Talk list. The item is the row's entry, a Friends or a Groups.
 */
public interface OnFriendItemClickListener {
    void onEditClick(Object item);

    void onMesseageClick(Object item);

    void onFcmNotifyClick(Friends item);
}
