/*
 * Pairs a GroupFriendInfo with a mutable flag telling whether that member is currently talking.
 */
package com.quarolio.client.xtalk

import org.ioex.carrier.GroupFriendInfo

class GroupCallFriendInfo @JvmOverloads constructor(
    // Talking or not
    var isTalking: Boolean = false,
    val groupFriendInfo: GroupFriendInfo) {
}
