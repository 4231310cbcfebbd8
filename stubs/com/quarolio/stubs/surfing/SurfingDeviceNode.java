/*
 * Stand-in for an X-Surfing device: the device that lends its internet connection to the app as
 * its VPN host over the carrier network (it can't be had). It is one carrier peer node
 * (Carrier.createNode, in this JVM) that
 *   - invites the app: a friend request with the hello "xsurfing_device_hello", which the app
 *     files under its device invitations;
 *   - answers a friend's VPN request with a client configuration on its own subnet 10.8.0.0/24:
 *     the device is 10.8.0.1 (also the resolver it hands out), clients get 10.8.0.2, .3, ... in
 *     the order they first ask, MTU 1500;
 *   - answers the IPv4 ICMP echo requests that come through a session with echo replies (it has
 *     no way on to the internet here); other packets are dropped;
 *   - ends a session when the client cancels it and confirms that with its own cancel.
 * Its carrier identity is kept in a state folder of its own.
 */
package com.quarolio.stubs.surfing;

import org.ioex.carrier.AbstractCarrierHandler;
import org.ioex.carrier.Carrier;
import org.ioex.carrier.UserInfo;
import org.ioex.carrier.VpnClientConfig;
import org.ioex.carrier.exceptions.IOEXException;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SurfingDeviceNode extends AbstractCarrierHandler {

    public static final String HELLO = "xsurfing_device_hello";
    private static final String SUBNET = "10.8.0.";
    private static final String GATEWAY = SUBNET + "1";
    private static final int PREFIX = 24;
    private static final int MTU = 1500;

    private final String mName;
    private final CountDownLatch mReady = new CountDownLatch(1);
    private Carrier mCarrier;
    /** Client address given to each friend, kept for its next session. */
    private final Map<String, String> mAddresses = new HashMap<>();
    /** Friends with an open session. */
    private final Set<String> mSessions = new HashSet<>();

    private SurfingDeviceNode(String name) {
        mName = name;
    }

    /** Starts a device named name with its identity in stateDir; returns once its node is ready. */
    public static SurfingDeviceNode start(File stateDir, String name) throws IOEXException, InterruptedException {
        stateDir.mkdirs();
        SurfingDeviceNode node = new SurfingDeviceNode(name);
        Carrier.Options options = new Carrier.Options();
        options.setPersistentLocation(stateDir.getAbsolutePath());
        options.setStorageLocation(stateDir.getAbsolutePath() + "/storage");
        options.setKeyFile(stateDir.getAbsolutePath() + "/key");
        node.mCarrier = Carrier.createNode(options, node);
        node.mCarrier.start(100);
        if (!node.mReady.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("surfing device node did not become ready");
        }
        return node;
    }

    /** Offers this device to the user whose carrier address is given. */
    public void invite(String appAddress) throws IOEXException {
        mCarrier.addFriend(appAddress, HELLO);
    }

    public String getUserId() throws IOEXException {
        return mCarrier.getUserId();
    }

    public void stop() {
        mCarrier.kill();
    }

    @Override
    public void onReady(Carrier carrier) {
        try {
            UserInfo self = carrier.getSelfInfo();
            self.setName(mName);
            carrier.setSelfInfo(self);
        } catch (IOEXException e) {
            e.printStackTrace();
        }
        mReady.countDown();
    }

    @Override
    public synchronized void onFriendVpnRequest(Carrier carrier, String friendId) {
        String ip = mAddresses.get(friendId);
        if (ip == null) {
            int host = mAddresses.size() + 2;
            if (host > 254) {
                return; // subnet used up: the request goes unanswered
            }
            ip = SUBNET + host;
            mAddresses.put(friendId, ip);
        }
        try {
            carrier.acceptFriendVpn(friendId, new VpnClientConfig(ip, PREFIX, GATEWAY, GATEWAY, MTU));
            mSessions.add(friendId);
        } catch (IOEXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onFriendVpnCancel(Carrier carrier, String friendId) {
        if (!mSessions.remove(friendId)) {
            return; // no session (or one this device already ended): nothing to confirm
        }
        try {
            carrier.sendFriendVpnCancel(friendId);
        } catch (IOEXException e) {
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onFriendVpnData(Carrier carrier, String friendId, byte[] data) {
        if (!mSessions.contains(friendId)) {
            return;
        }
        byte[] reply = echoReply(data);
        if (reply == null) {
            return;
        }
        try {
            carrier.writeVpnDataLossy(friendId, reply, reply.length);
        } catch (IOEXException e) {
            e.printStackTrace();
        }
    }

    /** The echo reply to an IPv4 ICMP echo request, or null for any other packet. */
    static byte[] echoReply(byte[] p) {
        if (p == null || p.length < 20 || (p[0] >> 4 & 0x0f) != 4) return null;
        int ihl = (p[0] & 0x0f) * 4;
        int total = (p[2] & 0xff) << 8 | (p[3] & 0xff);
        if (ihl < 20 || total < ihl + 8 || total > p.length) return null;
        if (p[9] != 1 || p[ihl] != 8) return null;        // ICMP, echo request
        if ((p[6] & 0x3f) != 0 || p[7] != 0) return null; // fragments are not reassembled
        byte[] r = Arrays.copyOf(p, total);
        System.arraycopy(p, 16, r, 12, 4);                 // source <- destination
        System.arraycopy(p, 12, r, 16, 4);                 // destination <- source
        r[8] = 64;                                         // TTL
        r[10] = r[11] = 0;
        putChecksum(r, 10, 0, ihl);
        r[ihl] = 0;                                        // echo reply, same code, id, sequence, data
        r[ihl + 2] = r[ihl + 3] = 0;
        putChecksum(r, ihl + 2, ihl, total - ihl);
        return r;
    }

    /** Writes at pos the Internet checksum of length bytes from start (the field itself zeroed). */
    private static void putChecksum(byte[] b, int pos, int start, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            int hi = b[start + i] & 0xff;
            int lo = i + 1 < length ? b[start + i + 1] & 0xff : 0;
            sum += hi << 8 | lo;
        }
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        int c = (int) ~sum & 0xffff;
        b[pos] = (byte) (c >> 8);
        b[pos + 1] = (byte) c;
    }
}
