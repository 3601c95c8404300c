/* Stand-in for Velocity: the names a command is registered under. */
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public final class CommandMeta {

    private final List<String> aliases = new ArrayList<>();

    public List<String> getAliases() {
        return aliases;
    }

    public static final class Builder {

        private final CommandMeta meta = new CommandMeta();

        /**
         * Velocity exposes no such constructor; builders come from CommandManager.metaBuilder.
         */
        public Builder(String alias) {
            meta.aliases.add(alias);
        }

        public Builder aliases(String... aliases) {
            meta.aliases.addAll(List.of(aliases));
            return this;
        }

        public CommandMeta build() {
            return meta;
        }
    }
}
