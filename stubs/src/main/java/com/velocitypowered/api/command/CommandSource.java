/* Stand-in for Velocity: whoever runs a command. */
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

public interface CommandSource {

    void sendMessage(Component message);
}
