/**
 * Stand-in for the app's P2P carrier SDK (package org.ioex.carrier), which cannot be had. It is
 * written only from the app's own call sites (CarrierMgr and the classes that use these types):
 * the members the app calls, doing that work inside the JVM.
 *
 * <ul>
 * <li>The network is a set of nodes inside this JVM, keyed by user id. No sockets are opened and
 *     the bootstrap nodes given in the options are never dialed.</li>
 * <li>{@link org.ioex.carrier.Carrier#initializeInstance} makes the app's singleton node;
 *     {@link org.ioex.carrier.Carrier#createNode} makes further nodes (peers for tests and other
 *     stand-ins). Each node keeps its identity and friend list under its persistent location.</li>
 * <li>Each started node delivers all of its callbacks in order on its own plain background thread
 *     (no Looper).</li>
 * </ul>
 */
package org.ioex.carrier;
