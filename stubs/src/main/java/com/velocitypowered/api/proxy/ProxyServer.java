/* Stand-in for Velocity: the proxy as a plug-in sees it. */
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;

public interface ProxyServer {

    CommandManager getCommandManager();
}
