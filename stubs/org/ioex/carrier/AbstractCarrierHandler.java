/*
 * Stand-in for the carrier SDK's event handler base class (org.ioex.carrier), with the callback
 * signatures the app's CarrierMgr overrides. Every callback is a concrete no-op. A node delivers
 * all of its callbacks, in order, on that node's own plain background thread (no Looper).
 *
 * onFriendVpnRequest is an extra hook of this stand-in (the app, a VPN client only, never
 * overrides it): a peer acting as VPN host overrides it and answers with
 * Carrier.acceptFriendVpn(friendId, config).
 */
package org.ioex.carrier;

public abstract class AbstractCarrierHandler {

    public AbstractCarrierHandler() {
    }

    public void onReady(Carrier carrier) {}

    public void onConnection(Carrier carrier, ConnectionStatus status) {}

    public void onFriendRequest(Carrier carrier, String userId, UserInfo info, String hello) {}

    public void onFriendInviteRequest(Carrier carrier, String from, String data) {}

    public void onFriendAdded(Carrier carrier, FriendInfo info) {}

    public void onFriendRemoved(Carrier carrier, String friendId) {}

    public void onFriendConnection(Carrier carrier, String friendId, ConnectionStatus status) {}

    public void onFriendInfoChanged(Carrier carrier, String friendId, FriendInfo info) {}

    public void onFriendMessage(Carrier carrier, String from, String message) {}

    public void onFriendFileRequest(Carrier carrier, String from, String fileId, String fileName, long size) {}

    public void onFriendFileAccepted(Carrier carrier, String receiver, String fileId, String filePath, long size) {}

    public void onFriendFileCompleted(Carrier carrier, String friendId, String fileId, String fullPath) {}

    /** Note the order: path before id. */
    public void onFriendFileProgress(Carrier carrier, String friendId, String filePath, String fileId,
                                     long totalSize, long transferredSize) {}

    public void onFriendFilePaused(Carrier carrier, String friendId, String fileId, String filePath) {}

    public void onFriendFileResumed(Carrier carrier, String friendId, String fileId, String filePath) {}

    public void onFriendFileCanceled(Carrier carrier, String friendId, String fileId, String filePath) {}

    /** Note the order: name (the local path) before id. */
    public void onFriendFileAborted(Carrier carrier, String friendId, String fileName, String fileId,
                                    long totalSize, long transferredSize) {}

    public void onFriendTunnelRequest(Carrier carrier, int tunnelId, String friendId, String password) {}

    public void onFriendTunnelAccept(Carrier carrier, int tunnelId, String friendId) {}

    public void onFriendTunnelCancel(Carrier carrier, int tunnelId, String friendId) {}

    public void onFriendTunnelData(Carrier carrier, int tunnelId, String friendId, byte[] data, int length) {}

    public void onFriendCalled(Carrier carrier, String friendId, boolean audioEnabled, boolean videoEnabled) {}

    public void onFriendCallAnswered(Carrier carrier, String friendId) {}

    public void onFriendCallHangup(Carrier carrier, String friendId) {}

    /** I420 planes. */
    public void onVideoReceived(Carrier carrier, String friendId, int width, int height,
                                byte[] y, byte[] u, byte[] v, int yStride, int uStride, int vStride) {}

    public void onAudioReceived(Carrier carrier, String friendId, short[] pcm, int sampleCount,
                                int channels, int sampleRate) {}

    /** Extra hook of this stand-in: a friend asks this node to be its VPN host. */
    public void onFriendVpnRequest(Carrier carrier, String friendId) {}

    public void onFriendVpnAccept(Carrier carrier, String friendId, VpnClientConfig config) {}

    public void onFriendVpnCancel(Carrier carrier, String friendId) {}

    public void onFriendVpnData(Carrier carrier, String friendId, byte[] data) {}

    public void onCallBitrateStatus(Carrier carrier, String friendId, int audioBitrate, int videoBitrate) {}

    public void onGroupInvited(Carrier carrier, String from, String invitationId, String groupId, String title) {}

    public void onGroupPeerJoined(Carrier carrier, String from, String name, int groupNumber) {}

    public void onGroupPeerLeaved(Carrier carrier, String from, int groupNumber) {}

    public void onGroupMessage(Carrier carrier, String from, int groupNumber, int peerNumber, String message) {}

    public void onGroupPeerListChanged(Carrier carrier, int groupNumber) {}

    public void onGroupTitleChanged(Carrier carrier, String from, int groupNumber, int peerNumber, String title) {}

    public void onGroupAudioDataReceived(Carrier carrier, String from, int groupNumber, int peerNumber,
                                         short[] pcm, int sampleCount, int channels, int sampleRate) {}
}
