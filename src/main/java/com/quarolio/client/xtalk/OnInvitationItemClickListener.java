/*
 * Single-method callback through which an invitation row reports its accept tap, passing the row's
 * entry.
 */
package com.quarolio.client.xtalk;

/**
 * Accept button of an invitation row. The item is the row's entry: a UserInfo for a friend or
 * device request, a Groups for a group invitation.
 */
public interface OnInvitationItemClickListener {
    void onAcceptClick(Object item);
}
