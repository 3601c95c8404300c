/* Stand-in for Velocity: a player's connection to the proxy. */
package com.velocitypowered.api.proxy;

import java.net.InetSocketAddress;

public interface InboundConnection {

    InetSocketAddress getRemoteAddress();
}
