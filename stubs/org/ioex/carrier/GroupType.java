/* Stand-in for the carrier SDK's group type (org.ioex.carrier); the app only creates Av groups. */
package org.ioex.carrier;

public enum GroupType {
    Av
}
