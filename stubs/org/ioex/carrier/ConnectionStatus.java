/* Stand-in for the carrier SDK's connection status (org.ioex.carrier), from the app's call sites. */
package org.ioex.carrier;

public enum ConnectionStatus {
    Connected,
    Disconnected
}
