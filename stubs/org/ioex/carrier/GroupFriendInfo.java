/*
 * Stand-in for the carrier SDK's group member record (org.ioex.carrier). The peer number is the
 * member's number inside the group, the same on every member's node.
 */
package org.ioex.carrier;

public class GroupFriendInfo {
    private final String userId;
    private final String name;
    private final int peerNumber;

    GroupFriendInfo(String userId, String name, int peerNumber) {
        this.userId = userId;
        this.name = name;
        this.peerNumber = peerNumber;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /** The app shows a region; profiles in this stand-in carry none, so it is empty. */
    public String getRegion() {
        return "";
    }

    public int getPeerNumber() {
        return peerNumber;
    }

    @Override
    public String toString() {
        return "GroupFriendInfo[userId=" + userId + ", name=" + name + ", peer=" + peerNumber + "]";
    }
}
