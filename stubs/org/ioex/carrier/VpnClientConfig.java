/*
 * Stand-in for the carrier SDK's VPN client configuration (org.ioex.carrier): what a VPN host
 * hands the client (address/prefix, two DNS servers, MTU). Parcelable only, because the app
 * passes it as an Intent extra; being Serializable too would make putExtra ambiguous.
 */
package org.ioex.carrier;

import android.os.Parcel;
import android.os.Parcelable;

public class VpnClientConfig implements Parcelable {
    private final String ip;
    private final int prefix;
    private final String dns1;
    private final String dns2;
    private final int mtu;

    /** Built by the VPN host (a device stand-in) and passed to Carrier.acceptFriendVpn. */
    public VpnClientConfig(String ip, int prefix, String dns1, String dns2, int mtu) {
        this.ip = ip;
        this.prefix = prefix;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.mtu = mtu;
    }

    public String getIp() { return ip; }
    public int getPrefix() { return prefix; }
    public String getDns1() { return dns1; }
    public String getDns2() { return dns2; }
    public int getMtu() { return mtu; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ip);
        dest.writeInt(prefix);
        dest.writeString(dns1);
        dest.writeString(dns2);
        dest.writeInt(mtu);
    }

    public static final Creator<VpnClientConfig> CREATOR = new Creator<VpnClientConfig>() {
        @Override
        public VpnClientConfig createFromParcel(Parcel in) {
            return new VpnClientConfig(in.readString(), in.readInt(), in.readString(),
                    in.readString(), in.readInt());
        }

        @Override
        public VpnClientConfig[] newArray(int size) {
            return new VpnClientConfig[size];
        }
    };
}
