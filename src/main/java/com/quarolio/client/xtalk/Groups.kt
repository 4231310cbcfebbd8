/*
 * Holds a group's name, number, ids and inviter data, with an unread-message flag that defaults to
 * false.
 */
package com.quarolio.client.xtalk

class Groups @JvmOverloads constructor(var groupName: String,
             var groupNum: String?,
             var groupID: String?,
             var groupInviterID: String?,
             var groupInvitationID: String?,
             var hasNewMessage: Boolean = false) {

}
