/* Stand-in for Velocity: a command that takes its arguments split on spaces. */
package com.velocitypowered.api.command;

public interface SimpleCommand {

    void execute(Invocation invocation);

    record Invocation(CommandSource source, String[] arguments) {
    }
}
