/* Stand-in for Velocity: fired once when the proxy starts. */
package com.velocitypowered.api.event.proxy;

public final class ProxyInitializeEvent {
}
