/* Stand-in for Velocity: fired when a player connects, before the login goes through. */
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.InboundConnection;
import java.util.Optional;
import net.kyori.adventure.text.Component;

public final class PreLoginEvent {

    private final InboundConnection connection;
    private final String username;
    private PreLoginComponentResult result = new PreLoginComponentResult(null);

    public PreLoginEvent(InboundConnection connection, String username) {
        this.connection = connection;
        this.username = username;
    }

    public InboundConnection getConnection() {
        return connection;
    }

    public String getUsername() {
        return username;
    }

    public PreLoginComponentResult getResult() {
        return result;
    }

    /**
     * No null check here; Velocity's setResult rejects null.
     */
    public void setResult(PreLoginComponentResult result) {
        this.result = result;
    }

    public static final class PreLoginComponentResult {

        private final Component reason;

        private PreLoginComponentResult(Component reason) {
            this.reason = reason;
        }

        /**
         * Only denied is offered; Velocity also has allowed, forceOnlineMode and forceOfflineMode.
         */
        public static PreLoginComponentResult denied(Component reason) {
            return new PreLoginComponentResult(reason);
        }

        /** Empty while the login is allowed. */
        public Optional<Component> getReasonComponent() {
            return Optional.ofNullable(reason);
        }
    }
}
