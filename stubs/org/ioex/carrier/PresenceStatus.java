/* Stand-in for the carrier SDK's presence status (org.ioex.carrier); the app only uses None. */
package org.ioex.carrier;

public enum PresenceStatus {
    None
}
