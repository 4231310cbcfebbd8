/* Stand-in for the carrier SDK's file-transfer direction (org.ioex.carrier), seen from the local node. */
package org.ioex.carrier;

public enum FileTransmissionDirection {
    Send,
    Receive
}
