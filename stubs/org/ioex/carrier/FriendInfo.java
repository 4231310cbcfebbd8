/*
 * Stand-in for the carrier SDK's friend record (org.ioex.carrier): the friend's profile plus its
 * connection state as seen by the local node. A snapshot; the app never constructs one.
 */
package org.ioex.carrier;

public class FriendInfo extends UserInfo {
    private final ConnectionStatus connectionStatus;
    private final PresenceStatus presence;

    FriendInfo(UserInfo profile, ConnectionStatus connectionStatus) {
        super(profile.userId, profile.name, profile.phone);
        this.connectionStatus = connectionStatus;
        this.presence = PresenceStatus.None;
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public PresenceStatus getPresence() {
        return presence;
    }

    @Override
    public String toString() {
        return "FriendInfo[userId=" + userId + ", name=" + name + ", phone=" + phone
                + ", connection=" + connectionStatus + ", presence=" + presence + "]";
    }
}
