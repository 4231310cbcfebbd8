/*
 * Stand-in for the node class of the app's P2P carrier SDK (org.ioex.carrier.Carrier), written
 * only from the app's call sites. It has the members the app calls and does their work inside
 * the JVM: the "network" is the set of Carrier objects in this process, keyed by user id. Nothing
 * here opens a socket; the bootstrap nodes in Options are kept but never dialed.
 *
 * Extra public API for tests and other stand-ins (the app itself does not use it):
 *   - createNode(options, handler): a further node in the same JVM (a peer), besides the app's
 *     singleton made by initializeInstance. Start it with start(), stop it with kill().
 *   - acceptFriendVpn(friendId, config): a VPN host's answer to the handler hook
 *     AbstractCarrierHandler.onFriendVpnRequest (the app is a VPN client only).
 * A node's id and address come from getUserId() and getAddress(); an address embeds the id.
 *
 * Identity (a random 32-byte key, in the key file) and the profile and friend list (in
 * <persistent location>/carrier.properties) persist, so a node made again from the same
 * location has the same id and friends. Groups, transfers, tunnels and calls live only while
 * the nodes run. A node object is used once: start() once, kill() once; to restart, make a new
 * node from the same location.
 */
package org.ioex.carrier;

import android.media.Image;

import org.ioex.carrier.exceptions.IOEXException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Carrier {

    // Error codes of this stand-in (IOEXException.getErrorCode()).
    static final int ERR_INVALID_ARGS = 0x81000001;
    static final int ERR_NOT_READY = 0x81000002;
    static final int ERR_NOT_EXIST = 0x81000003;
    static final int ERR_ALREADY_EXIST = 0x81000004;
    static final int ERR_WRONG_STATE = 0x81000005;
    static final int ERR_OFFLINE = 0x81000006;
    static final int ERR_IO = 0x81000007;

    // ---- the network: shared by all nodes of this JVM, guarded by NET ----

    static final Object NET = new Object();
    private static final Map<String, Carrier> NODES = new HashMap<>();        // user id -> newest node
    private static final Map<String, Invitation> INVITATIONS = new HashMap<>(); // group invitations
    private static final Map<Integer, Tunnel> TUNNELS = new HashMap<>();
    private static final List<Call> CALLS = new ArrayList<>();                // calls that are up
    private static final ScheduledExecutorService BITRATE_REPORTS = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "carrier-call-bitrate");
        t.setDaemon(true);
        return t;
    });
    private static int nextTunnelId = 1;
    private static Carrier instance;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A callback to run on a node's event thread. */
    interface Event {
        void deliver(AbstractCarrierHandler handler, Carrier carrier);
    }

    // ---- one node ----

    private final AbstractCarrierHandler handler;
    private final File stateFile;
    private final int nospam;
    final String userId;
    private final String address;
    private final UserInfo self;
    private final Map<String, UserInfo> friends = new LinkedHashMap<>();   // friend id -> profile
    private final Map<String, UserInfo> requests = new HashMap<>();        // pending friend requests
    private final Map<String, FileTransfer> transfers = new HashMap<>();
    private final Map<Integer, Group> groups = new HashMap<>();            // local number -> group
    private int nextGroupNumber = 0;
    private final Set<String> incomingCalls = new HashSet<>();
    private ExecutorService events;
    private volatile boolean online;
    private volatile boolean killed;

    private Carrier(Options options, AbstractCarrierHandler handler) throws IOEXException {
        this.handler = handler;
        File dir = new File(options.persistentLocation);
        dir.mkdirs();
        File keyFile = options.keyFile != null ? new File(options.keyFile) : new File(dir, "key");
        stateFile = new File(dir, "carrier.properties");
        try {
            byte[] key;
            if (keyFile.isFile() && keyFile.length() == 32) {
                key = Files.readAllBytes(keyFile.toPath());
            } else {
                key = new byte[32];
                RANDOM.nextBytes(key);
                if (keyFile.getParentFile() != null) keyFile.getParentFile().mkdirs();
                Files.write(keyFile.toPath(), key);
            }
            Properties state = new Properties();
            if (stateFile.isFile()) {
                try (InputStream in = new FileInputStream(stateFile)) {
                    state.load(in);
                }
            }
            nospam = state.containsKey("nospam")
                    ? (int) Long.parseLong(state.getProperty("nospam"), 16) : RANDOM.nextInt();
            userId = base58(key);
            address = base58(addressBytes(key, nospam));
            self = new UserInfo(userId, state.getProperty("name", ""), state.getProperty("phone", ""));
            for (String name : state.stringPropertyNames()) {
                if (name.startsWith("friend.") && name.endsWith(".name")) {
                    String id = name.substring(7, name.length() - 5);
                    friends.put(id, new UserInfo(id, state.getProperty(name),
                            state.getProperty("friend." + id + ".phone", "")));
                }
            }
            save();
        } catch (IOException | NumberFormatException e) {
            throw new IOEXException(ERR_IO, "cannot load node state: " + e);
        }
    }

    // ---- lifecycle ----

    /** Makes the app's node, returned by getInstance(). A previous instance is killed first. */
    public static void initializeInstance(Options options, AbstractCarrierHandler handler) throws IOEXException {
        Carrier previous;
        synchronized (NET) {
            previous = instance;
            instance = null;
        }
        if (previous != null) previous.kill();
        Carrier node = createNode(options, handler);
        synchronized (NET) {
            instance = node;
        }
    }

    public static Carrier getInstance() {
        synchronized (NET) {
            return instance;
        }
    }

    /** Extra for tests and other stand-ins: one more node in this JVM, not yet started. */
    public static Carrier createNode(Options options, AbstractCarrierHandler handler) throws IOEXException {
        if (options == null || handler == null || options.persistentLocation == null)
            throw new IOEXException(ERR_INVALID_ARGS, "options with a persistent location and a handler are needed");
        Carrier node = new Carrier(options, handler);
        synchronized (NET) {
            Carrier old = NODES.get(node.userId);
            if (old != null && !old.killed && old.events != null)
                throw new IOEXException(ERR_ALREADY_EXIST, "a node with this identity is running");
            NODES.put(node.userId, node);
        }
        return node;
    }

    public boolean isReady() {
        return online;
    }

    /**
     * Does not block: starts this node's event thread, which brings the node online and then
     * delivers onConnection(Connected), onReady and the friends' presence. The interval is unused.
     */
    public void start(int iterateIntervalMs) throws IOEXException {
        synchronized (NET) {
            if (killed || events != null) throw new IOEXException(ERR_WRONG_STATE, "node already started or killed");
            events = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "carrier-node-" + userId.substring(0, 8));
                t.setDaemon(true);
                return t;
            });
            events.execute(this::comeOnline);
        }
    }

    private void comeOnline() {
        synchronized (NET) {
            if (killed) return;
            online = true;
            post((h, c) -> h.onReady(c));
            post((h, c) -> h.onConnection(c, ConnectionStatus.Connected));
            for (String id : friends.keySet()) {
                Carrier peer = onlinePeer(id);
                if (peer == null) continue;
                post((h, c) -> h.onFriendConnection(c, id, ConnectionStatus.Connected));
                peer.post((h, c) -> h.onFriendConnection(c, userId, ConnectionStatus.Connected));
            }
        }
    }

    /** Takes the node off the network; peers see it go away. Pending callbacks are dropped. */
    public void kill() {
        synchronized (NET) {
            if (killed) return;
            killed = true;
            boolean wasOnline = online;
            online = false;
            if (events != null) events.shutdown();
            if (!wasOnline) return;
            for (String id : friends.keySet()) {
                Carrier peer = onlinePeer(id);
                if (peer != null)
                    peer.post((h, c) -> h.onFriendConnection(c, userId, ConnectionStatus.Disconnected));
            }
            for (FileTransfer t : transfers.values()) t.abort();
            for (Tunnel t : new ArrayList<>(TUNNELS.values())) {
                if (t.requester != this && t.target != this) continue;
                TUNNELS.remove(t.id);
                Carrier other = t.other(this);
                other.post((h, c) -> h.onFriendTunnelCancel(c, t.id, userId));
            }
            for (Group g : groups.values()) g.leave(this);
            groups.clear();
            for (Call call : new ArrayList<>(CALLS)) if (call.has(this)) call.end();
        }
    }

    // ---- identity and profile ----

    public String getUserId() throws IOEXException {
        return userId;
    }

    public String getAddress() throws IOEXException {
        return address;
    }

    public UserInfo getSelfInfo() throws IOEXException {
        synchronized (NET) {
            return copy(self);
        }
    }

    /** Updates name and phone; friends get onFriendInfoChanged. */
    public void setSelfInfo(UserInfo info) throws IOEXException {
        if (info == null) throw new IOEXException(ERR_INVALID_ARGS, "no user info");
        synchronized (NET) {
            self.setName(info.getName());
            self.setPhone(info.getPhone());
            save();
            for (String id : friends.keySet()) {
                Carrier peer = NODES.get(id);
                if (peer == null || !peer.friends.containsKey(userId)) continue;
                peer.friends.put(userId, copy(self));
                peer.save();
                FriendInfo seen = peer.friendInfo(userId);
                peer.post((h, c) -> h.onFriendInfoChanged(c, userId, seen));
            }
        }
    }

    // ---- friends ----

    public List<FriendInfo> getFriends() throws IOEXException {
        synchronized (NET) {
            List<FriendInfo> list = new ArrayList<>();
            for (String id : friends.keySet()) list.add(friendInfo(id));
            return list;
        }
    }

    public FriendInfo getFriend(String userId) throws IOEXException {
        synchronized (NET) {
            if (userId == null || !friends.containsKey(userId))
                throw new IOEXException(ERR_NOT_EXIST, "not a friend: " + userId);
            return friendInfo(userId);
        }
    }

    public boolean isFriend(String userId) throws IOEXException {
        synchronized (NET) {
            return userId != null && friends.containsKey(userId);
        }
    }

    /** Sends a friend request to the node the address belongs to (it must be online). */
    public void addFriend(String address, String hello) throws IOEXException {
        synchronized (NET) {
            requireReady();
            String id = resolve(address);
            if (id == null || id.equals(userId)) throw new IOEXException(ERR_INVALID_ARGS, "bad address: " + address);
            if (friends.containsKey(id)) throw new IOEXException(ERR_ALREADY_EXIST, "already a friend: " + id);
            Carrier peer = onlinePeer(id);
            if (peer == null) throw new IOEXException(ERR_OFFLINE, "peer not online: " + id);
            UserInfo requester = copy(self);
            String text = hello == null ? "" : hello;
            peer.requests.put(userId, requester);
            peer.post((h, c) -> h.onFriendRequest(c, userId, requester, text));
        }
    }

    /** Accepts a pending request; both sides get onFriendAdded (after this returns). */
    public void acceptFriend(String userId) throws IOEXException {
        synchronized (NET) {
            requireReady();
            UserInfo request = requests.remove(userId);
            if (request == null) throw new IOEXException(ERR_NOT_EXIST, "no friend request from: " + userId);
            Carrier peer = NODES.get(userId);
            friends.put(userId, peer != null ? copy(peer.self) : request);
            save();
            FriendInfo added = friendInfo(userId);
            post((h, c) -> h.onFriendAdded(c, added));
            if (peer == null) return;
            peer.friends.put(this.userId, copy(self));
            peer.save();
            FriendInfo addedThere = peer.friendInfo(this.userId);
            peer.post((h, c) -> h.onFriendAdded(c, addedThere));
            if (peer.online) {
                post((h, c) -> h.onFriendConnection(c, userId, ConnectionStatus.Connected));
                peer.post((h, c) -> h.onFriendConnection(c, this.userId, ConnectionStatus.Connected));
            }
        }
    }

    /** Ends the friendship on both sides; both get onFriendRemoved. */
    public void removeFriend(String userId) throws IOEXException {
        synchronized (NET) {
            requireReady();
            if (userId == null || friends.remove(userId) == null)
                throw new IOEXException(ERR_NOT_EXIST, "not a friend: " + userId);
            save();
            post((h, c) -> h.onFriendRemoved(c, userId));
            Carrier peer = NODES.get(userId);
            if (peer != null && peer.friends.remove(this.userId) != null) {
                peer.save();
                peer.post((h, c) -> h.onFriendRemoved(c, this.userId));
            }
        }
    }

    public void sendFriendMessage(String userId, String message) throws IOEXException {
        if (message == null) throw new IOEXException(ERR_INVALID_ARGS, "no message");
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            peer.post((h, c) -> h.onFriendMessage(c, this.userId, message));
        }
    }

    // ---- files ----

    /** Offers a local file to a friend; returns the new file id. The friend gets onFriendFileRequest. */
    public String sendFriendFile(String userId, String localPath) throws IOEXException {
        File file = localPath == null ? null : new File(localPath);
        if (file == null || !file.isFile()) throw new IOEXException(ERR_INVALID_ARGS, "no such file: " + localPath);
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            FileTransfer t = new FileTransfer(randomId(), this, peer, file.getPath(), file.getName(), file.length());
            transfers.put(t.fileId, t);
            peer.transfers.put(t.fileId, t);
            peer.post((h, c) -> h.onFriendFileRequest(c, this.userId, t.fileId, t.fileName, t.size));
            return t.fileId;
        }
    }

    /** Receiver side: stores the offered file as dir/saveName; the copy starts at once. */
    public void acceptFriendFile(String fileId, String saveName, String dir) throws IOEXException {
        if (saveName == null || dir == null) throw new IOEXException(ERR_INVALID_ARGS, "no destination");
        synchronized (NET) {
            requireReady();
            FileTransfer t = transfers.get(fileId);
            if (t == null || t.receiver != this) throw new IOEXException(ERR_NOT_EXIST, "no file offered: " + fileId);
            new File(dir).mkdirs();
            t.accept(new File(dir, saveName).getPath());
        }
    }

    public boolean pauseFriendFile(String fileId) throws IOEXException {
        synchronized (NET) {
            return transfer(fileId).setPaused(true);
        }
    }

    public boolean resumeFriendFile(String fileId) throws IOEXException {
        synchronized (NET) {
            return transfer(fileId).setPaused(false);
        }
    }

    public boolean cancelFriendFile(String fileId) throws IOEXException {
        synchronized (NET) {
            return transfer(fileId).cancel();
        }
    }

    public FileTransferInfo getFileInfo(String fileId) throws IOEXException {
        synchronized (NET) {
            return transfer(fileId).info(this);
        }
    }

    private FileTransfer transfer(String fileId) throws IOEXException {
        FileTransfer t = fileId == null ? null : transfers.get(fileId);
        if (t == null) throw new IOEXException(ERR_NOT_EXIST, "no such file transfer: " + fileId);
        return t;
    }

    // ---- tunnels (ids are unique in the JVM and shared by both ends) ----

    public void sendFriendTunnelRequest(String userId, String password) throws IOEXException {
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            Tunnel t = new Tunnel(nextTunnelId++, this, peer);
            TUNNELS.put(t.id, t);
            peer.post((h, c) -> h.onFriendTunnelRequest(c, t.id, this.userId, password));
        }
    }

    public void acceptFriendTunnel(int tunnelId) throws IOEXException {
        synchronized (NET) {
            requireReady();
            Tunnel t = TUNNELS.get(tunnelId);
            if (t == null || t.target != this || t.accepted)
                throw new IOEXException(ERR_NOT_EXIST, "no tunnel request: " + tunnelId);
            t.accepted = true;
            t.requester.post((h, c) -> h.onFriendTunnelAccept(c, tunnelId, userId));
        }
    }

    public void cancelFriendTunnel(int tunnelId) throws IOEXException {
        synchronized (NET) {
            Tunnel t = TUNNELS.get(tunnelId);
            if (t == null || (t.requester != this && t.target != this))
                throw new IOEXException(ERR_NOT_EXIST, "no such tunnel: " + tunnelId);
            TUNNELS.remove(tunnelId);
            t.other(this).post((h, c) -> h.onFriendTunnelCancel(c, tunnelId, userId));
        }
    }

    /** Sends the first length bytes of data to the tunnel's other end. */
    public void writeTunnelDataLossy(int tunnelId, byte[] data, int length) throws IOEXException {
        synchronized (NET) {
            requireReady();
            Tunnel t = TUNNELS.get(tunnelId);
            if (t == null || !t.accepted || (t.requester != this && t.target != this))
                throw new IOEXException(ERR_NOT_EXIST, "no open tunnel: " + tunnelId);
            Carrier other = t.other(this);
            if (!other.online) throw new IOEXException(ERR_OFFLINE, "tunnel peer not online");
            byte[] packet = Arrays.copyOf(data, length);
            other.post((h, c) -> h.onFriendTunnelData(c, tunnelId, userId, packet, length));
        }
    }

    // ---- VPN: kept minimal. The app is the client; a peer acting as host overrides the extra
    // hook onFriendVpnRequest and answers with acceptFriendVpn. Cancel and data work both ways.

    public void sendFriendVpnRequest(String userId) throws IOEXException {
        synchronized (NET) {
            Carrier host = onlineFriend(userId);
            host.post((h, c) -> h.onFriendVpnRequest(c, this.userId));
        }
    }

    /** Extra for a VPN-host stand-in: answers a friend's VPN request with its configuration. */
    public void acceptFriendVpn(String userId, VpnClientConfig config) throws IOEXException {
        synchronized (NET) {
            Carrier client = onlineFriend(userId);
            client.post((h, c) -> h.onFriendVpnAccept(c, this.userId, config));
        }
    }

    public void sendFriendVpnCancel(String userId) throws IOEXException {
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            peer.post((h, c) -> h.onFriendVpnCancel(c, this.userId));
        }
    }

    /** Sends the first length bytes of data (one IP packet) to the peer's onFriendVpnData. */
    public void writeVpnDataLossy(String userId, byte[] data, int length) throws IOEXException {
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            byte[] packet = Arrays.copyOf(data, length);
            peer.post((h, c) -> h.onFriendVpnData(c, this.userId, packet));
        }
    }

    // ---- audio/video calls ----

    public void callFriend(String userId) throws IOEXException {
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            peer.incomingCalls.add(this.userId);
            peer.post((h, c) -> h.onFriendCalled(c, this.userId, true, true));
        }
    }

    public void answerFriendCall(String userId) throws IOEXException {
        synchronized (NET) {
            Carrier caller = onlineFriend(userId);
            if (!incomingCalls.remove(userId)) throw new IOEXException(ERR_WRONG_STATE, "no call from: " + userId);
            caller.post((h, c) -> h.onFriendCallAnswered(c, this.userId));
            Call old = call(caller);
            if (old != null) old.end();
            CALLS.add(new Call(caller, this));
        }
    }

    public void hangupFriendCall(String userId) throws IOEXException {
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            incomingCalls.remove(userId);
            peer.incomingCalls.remove(this.userId);
            peer.post((h, c) -> h.onFriendCallHangup(c, this.userId));
            Call call = call(peer);
            if (call != null) call.end();
        }
    }

    /** Reads the frame's Y, U and V planes into tight I420 planes and sends them to the peer. */
    public void sendVideoFrame(String userId, Image image) throws IOEXException {
        if (image == null) throw new IOEXException(ERR_INVALID_ARGS, "no image");
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        byte[] y = readPlane(planes[0], width, height);
        byte[] u = readPlane(planes[1], width / 2, height / 2);
        byte[] v = readPlane(planes[2], width / 2, height / 2);
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            peer.post((h, c) -> h.onVideoReceived(c, this.userId, width, height, y, u, v,
                    width, width / 2, width / 2));
            Call call = call(peer);
            if (call != null) call.videoBytes += y.length + u.length + v.length;
        }
    }

    private static byte[] readPlane(Image.Plane plane, int width, int height) {
        ByteBuffer buffer = plane.getBuffer();
        int base = buffer.position();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        byte[] out = new byte[width * height];
        for (int row = 0; row < height; row++)
            for (int col = 0; col < width; col++)
                out[row * width + col] = buffer.get(base + row * rowStride + col * pixelStride);
        return out;
    }

    public void sendAudioFrame(String userId, short[] pcm, int samples, int channels, int samplingRate)
            throws IOEXException {
        if (pcm == null) throw new IOEXException(ERR_INVALID_ARGS, "no samples");
        short[] frame = pcm.clone();
        synchronized (NET) {
            Carrier peer = onlineFriend(userId);
            peer.post((h, c) -> h.onAudioReceived(c, this.userId, frame, samples, channels, samplingRate));
            Call call = call(peer);
            if (call != null) call.audioBytes += 2L * frame.length;
        }
    }

    /**
     * Frames are passed whole inside the JVM, so there is no encoder rate to set; checks the friend
     * only. It does not cap the reported bitrate: the app hands back each figure it is told, so a cap
     * would hold every later report at the first one.
     */
    public void setFriendCallVideoBitrate(String userId, int videoBitrate) throws IOEXException {
        synchronized (NET) {
            onlineFriend(userId);
        }
    }

    // ---- groups: numbers are local to each node, ids are global ----

    public int createGroup(GroupType type, String title) throws IOEXException {
        synchronized (NET) {
            requireReady();
            Group g = new Group(randomId(), title == null ? "" : title);
            g.peers.put(this, g.nextPeer++);
            int number = nextGroupNumber++;
            groups.put(number, g);
            return number;
        }
    }

    /** The friend gets onGroupInvited(inviterId, invitationId, groupId, title). */
    public void inviteGroup(String userId, int groupNumber) throws IOEXException {
        synchronized (NET) {
            Group g = group(groupNumber);
            Carrier peer = onlineFriend(userId);
            String invitationId = randomId();
            INVITATIONS.put(invitationId, new Invitation(g, this.userId, userId));
            peer.post((h, c) -> h.onGroupInvited(c, this.userId, invitationId, g.id, g.title));
        }
    }

    /** Joins through an invitation; returns this node's number for the group. */
    public int joinGroup(String inviterId, String invitationId) throws IOEXException {
        synchronized (NET) {
            requireReady();
            Invitation inv = invitationId == null ? null : INVITATIONS.get(invitationId);
            if (inv == null || !inv.inviter.equals(inviterId) || !inv.invitee.equals(userId))
                throw new IOEXException(ERR_NOT_EXIST, "no such invitation: " + invitationId);
            Group g = inv.group;
            if (g.peers.isEmpty()) throw new IOEXException(ERR_NOT_EXIST, "group is gone");
            if (g.peers.containsKey(this)) throw new IOEXException(ERR_ALREADY_EXIST, "already in the group");
            INVITATIONS.remove(invitationId);
            int number = nextGroupNumber++;
            String name = self.getName();
            for (Carrier member : g.peers.keySet()) {
                int theirs = member.numberOf(g);
                String peerId = member.userId;
                String peerName = member.self.getName();
                member.post((h, c) -> h.onGroupPeerJoined(c, userId, name, theirs));
                post((h, c) -> h.onGroupPeerJoined(c, peerId, peerName, number));
            }
            g.peers.put(this, g.nextPeer++);
            groups.put(number, g);
            return number;
        }
    }

    public void sendGroupMessage(int groupNumber, String message) throws IOEXException {
        synchronized (NET) {
            requireReady();
            Group g = group(groupNumber);
            int peerNumber = g.peers.get(this);
            g.toOthers(this, (member, theirs) ->
                    member.post((h, c) -> h.onGroupMessage(c, userId, theirs, peerNumber, message)));
        }
    }

    /** Others get onGroupPeerLeaved and onGroupPeerListChanged. */
    public void leaveGroup(int groupNumber) throws IOEXException {
        synchronized (NET) {
            Group g = group(groupNumber);
            groups.remove(groupNumber);
            g.leave(this);
        }
    }

    /** All members, this node included. */
    public ArrayList<GroupFriendInfo> getGroupFriends(int groupNumber) throws IOEXException {
        synchronized (NET) {
            Group g = group(groupNumber);
            ArrayList<GroupFriendInfo> list = new ArrayList<>();
            for (Map.Entry<Carrier, Integer> e : g.peers.entrySet())
                list.add(new GroupFriendInfo(e.getKey().userId, e.getKey().self.getName(), e.getValue()));
            return list;
        }
    }

    public String getGroupId(int groupNumber) throws IOEXException {
        synchronized (NET) {
            return group(groupNumber).id;
        }
    }

    public int getGroupNumber(String groupId) throws IOEXException {
        synchronized (NET) {
            for (Map.Entry<Integer, Group> e : groups.entrySet())
                if (e.getValue().id.equals(groupId)) return e.getKey();
            throw new IOEXException(ERR_NOT_EXIST, "not in group: " + groupId);
        }
    }

    public boolean isGroupExist(int groupNumber) {
        synchronized (NET) {
            return groups.containsKey(groupNumber);
        }
    }

    public void setGroupTitle(int groupNumber, String title) throws IOEXException {
        synchronized (NET) {
            requireReady();
            Group g = group(groupNumber);
            g.title = title == null ? "" : title;
            int peerNumber = g.peers.get(this);
            g.toOthers(this, (member, theirs) ->
                    member.post((h, c) -> h.onGroupTitleChanged(c, userId, theirs, peerNumber, g.title)));
        }
    }

    /** Group audio always flows inside the JVM; this only checks the group. */
    public boolean setGroupAv(int groupNumber, boolean enable) throws IOEXException {
        synchronized (NET) {
            group(groupNumber);
            return true;
        }
    }

    public void sendGroupAudio(int groupNumber, short[] pcm, int samples, int channels, int samplingRate)
            throws IOEXException {
        if (pcm == null) throw new IOEXException(ERR_INVALID_ARGS, "no samples");
        synchronized (NET) {
            requireReady();
            Group g = group(groupNumber);
            int peerNumber = g.peers.get(this);
            g.toOthers(this, (member, theirs) -> {
                short[] frame = pcm.clone();
                member.post((h, c) -> h.onGroupAudioDataReceived(c, userId, theirs, peerNumber,
                        frame, samples, channels, samplingRate));
            });
        }
    }

    /** The call that is up between this node and the peer, or null. */
    private Call call(Carrier peer) {
        for (Call call : CALLS) if (call.has(this) && call.has(peer)) return call;
        return null;
    }

    private Group group(int groupNumber) throws IOEXException {
        Group g = groups.get(groupNumber);
        if (g == null) throw new IOEXException(ERR_NOT_EXIST, "no group number " + groupNumber);
        return g;
    }

    private int numberOf(Group g) {
        for (Map.Entry<Integer, Group> e : groups.entrySet())
            if (e.getValue() == g) return e.getKey();
        return -1;
    }

    // ---- helpers (callers hold NET) ----

    /** Queues a callback on this node's event thread; dropped once the node is killed. */
    void post(Event event) {
        if (events == null || killed) return;
        try {
            events.execute(() -> {
                if (killed) return;
                try {
                    event.deliver(handler, this);
                } catch (Throwable t) {
                    // A throwing callback must not end the thread: onReady's Looper lives on it.
                    t.printStackTrace();
                }
            });
        } catch (RejectedExecutionException ignored) {
            // killed meanwhile
        }
    }

    private void requireReady() throws IOEXException {
        if (!online) throw new IOEXException(ERR_NOT_READY, "node not ready");
    }

    private Carrier onlinePeer(String id) {
        Carrier peer = id == null ? null : NODES.get(id);
        return peer != null && peer.online ? peer : null;
    }

    /** The friend's node, if both are friends of each other and online. */
    private Carrier onlineFriend(String id) throws IOEXException {
        requireReady();
        if (id == null || !friends.containsKey(id)) throw new IOEXException(ERR_NOT_EXIST, "not a friend: " + id);
        Carrier peer = onlinePeer(id);
        if (peer == null || !peer.friends.containsKey(userId))
            throw new IOEXException(ERR_OFFLINE, "friend not online: " + id);
        return peer;
    }

    private FriendInfo friendInfo(String id) {
        boolean connected = online && onlinePeer(id) != null;
        return new FriendInfo(friends.get(id), connected ? ConnectionStatus.Connected : ConnectionStatus.Disconnected);
    }

    private static UserInfo copy(UserInfo u) {
        return new UserInfo(u.userId, u.name, u.phone);
    }

    private void save() throws IOEXException {
        Properties state = new Properties();
        state.setProperty("nospam", Integer.toHexString(nospam));
        state.setProperty("name", self.getName());
        state.setProperty("phone", self.getPhone());
        for (UserInfo f : friends.values()) {
            state.setProperty("friend." + f.userId + ".name", f.getName());
            state.setProperty("friend." + f.userId + ".phone", f.getPhone());
        }
        try (OutputStream out = new FileOutputStream(stateFile)) {
            state.store(out, "carrier node state");
        } catch (IOException e) {
            throw new IOEXException(ERR_IO, "cannot save node state: " + e);
        }
    }

    private static String randomId() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        return base58(b);
    }

    // An address is base58(key | nospam | 2-byte check); the user id is base58(key).

    private static byte[] addressBytes(byte[] key, int nospam) {
        byte[] a = Arrays.copyOf(key, 38);
        ByteBuffer.wrap(a, 32, 4).putInt(nospam);
        a[36] = a[37] = 0;
        for (int i = 0; i < 36; i++) a[36 + (i & 1)] ^= a[i];
        return a;
    }

    /** The user id an address belongs to, or null if it is not a valid address. */
    private static String resolve(String address) {
        byte[] a = address == null ? null : unbase58(address, 38);
        if (a == null) return null;
        byte[] key = Arrays.copyOf(a, 32);
        int nospam = ByteBuffer.wrap(a, 32, 4).getInt();
        return Arrays.equals(a, addressBytes(key, nospam)) ? base58(key) : null;
    }

    private static final String B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger FIFTY_EIGHT = BigInteger.valueOf(58);

    private static String base58(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (BigInteger n = new BigInteger(1, bytes); n.signum() > 0; ) {
            BigInteger[] qr = n.divideAndRemainder(FIFTY_EIGHT);
            s.append(B58.charAt(qr[1].intValue()));
            n = qr[0];
        }
        for (int i = 0; i < bytes.length && bytes[i] == 0; i++) s.append('1');
        return s.reverse().toString();
    }

    private static byte[] unbase58(String s, int length) {
        BigInteger n = BigInteger.ZERO;
        for (int i = 0; i < s.length(); i++) {
            int digit = B58.indexOf(s.charAt(i));
            if (digit < 0) return null;
            n = n.multiply(FIFTY_EIGHT).add(BigInteger.valueOf(digit));
        }
        byte[] raw = n.toByteArray();
        int skip = raw.length > 1 && raw[0] == 0 ? 1 : 0;
        if (raw.length - skip > length) return null;
        byte[] out = new byte[length];
        System.arraycopy(raw, skip, out, length - (raw.length - skip), raw.length - skip);
        return out;
    }

    // ---- small shared records ----

    private static final class Tunnel {
        final int id;
        final Carrier requester;
        final Carrier target;
        boolean accepted;

        Tunnel(int id, Carrier requester, Carrier target) {
            this.id = id;
            this.requester = requester;
            this.target = target;
        }

        Carrier other(Carrier end) {
            return end == requester ? target : requester;
        }
    }

    /**
     * A call that is up (answered, until a hang-up or a side goes offline). Once a second both ends
     * get onCallBitrateStatus with the rates of the audio and video frames the call carried, both
     * ways, since the last report, in kbit/s.
     */
    private static final class Call {
        final Carrier caller;
        final Carrier callee;
        long audioBytes;
        long videoBytes;
        long since = System.currentTimeMillis();
        final ScheduledFuture<?> reports;

        Call(Carrier caller, Carrier callee) {
            this.caller = caller;
            this.callee = callee;
            reports = BITRATE_REPORTS.scheduleAtFixedRate(this::report, 1, 1, TimeUnit.SECONDS);
        }

        boolean has(Carrier end) {
            return end == caller || end == callee;
        }

        private void report() {
            synchronized (NET) {
                if (!CALLS.contains(this)) return;
                long now = System.currentTimeMillis();
                long millis = Math.max(1, now - since);
                // bits per millisecond are kbit/s
                int audio = (int) (audioBytes * 8 / millis);
                int video = (int) (videoBytes * 8 / millis);
                audioBytes = videoBytes = 0;
                since = now;
                caller.post((h, c) -> h.onCallBitrateStatus(c, callee.userId, audio, video));
                callee.post((h, c) -> h.onCallBitrateStatus(c, caller.userId, audio, video));
            }
        }

        void end() {
            CALLS.remove(this);
            reports.cancel(false);
        }
    }

    private static final class Invitation {
        final Group group;
        final String inviter;
        final String invitee;

        Invitation(Group group, String inviter, String invitee) {
            this.group = group;
            this.inviter = inviter;
            this.invitee = invitee;
        }
    }

    private interface MemberAction {
        void apply(Carrier member, int theirNumber);
    }

    private static final class Group {
        final String id;
        String title;
        final Map<Carrier, Integer> peers = new LinkedHashMap<>();  // member node -> peer number
        int nextPeer = 0;

        Group(String id, String title) {
            this.id = id;
            this.title = title;
        }

        void toOthers(Carrier sender, MemberAction action) {
            for (Carrier member : peers.keySet())
                if (member != sender) action.apply(member, member.numberOf(this));
        }

        void leave(Carrier member) {
            peers.remove(member);
            toOthers(member, (other, theirs) -> {
                other.post((h, c) -> h.onGroupPeerLeaved(c, member.userId, theirs));
                other.post((h, c) -> h.onGroupPeerListChanged(c, theirs));
            });
        }
    }

    // ---- Options ----

    /**
     * Node options. Only the persistent location and key file matter here; the other settings are
     * kept but unused, since the network lives inside the JVM (bootstrap nodes are never dialed).
     */
    public static class Options {
        boolean udpEnabled;
        boolean localDiscoveryEnabled;
        String persistentLocation;
        String storageLocation;
        String keyFile;
        List<BootstrapNode> bootstrapNodes = new ArrayList<>();

        public Options() {
        }

        public void setUdpEnabled(boolean enabled) {
            udpEnabled = enabled;
        }

        public void setLocalDiscoveryEnabled(boolean enabled) {
            localDiscoveryEnabled = enabled;
        }

        /** Directory that holds the node's identity and friend list. Required. */
        public void setPersistentLocation(String dir) {
            persistentLocation = dir;
        }

        public void setStorageLocation(String dir) {
            storageLocation = dir;
        }

        /** File holding the node's key (default: <persistent location>/key). */
        public void setKeyFile(String path) {
            keyFile = path;
        }

        public void setBootstrapNodes(List<BootstrapNode> nodes) {
            bootstrapNodes = nodes == null ? new ArrayList<>() : new ArrayList<>(nodes);
        }

        /** A bootstrap node's address as configured; kept, never contacted. */
        public static class BootstrapNode {
            final String ipv4;
            final String ipv6;
            final String port;
            final String publicKey;

            public BootstrapNode(String ipv4, String ipv6, String port, String publicKey) {
                this.ipv4 = ipv4;
                this.ipv6 = ipv6;
                this.port = port;
                this.publicKey = publicKey;
            }
        }
    }
}
