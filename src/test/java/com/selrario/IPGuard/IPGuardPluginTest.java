/*
 * Drives IPGuardPlugin through StandInProxy. Each test starts a proxy on a fresh temporary plugins
 * folder, feeds it console lines, and checks both the console text and the ipguard/ipguard.json
 * the plug-in writes. All console output goes to one shared byte buffer, which run clears first,
 * so each assertion sees only the output of the lines just handled. Lines of the form connect
 * <name> <ip> play a login, and any other line is dispatched as a command.
 */
package com.selrario.IPGuard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selrario.standin.StandInProxy;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPGuardPluginTest {

    @TempDir
    Path plugins;
    /**
     * Shared by every proxy a test starts, so a second start() in the same test writes into the
     * same buffer.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private StandInProxy start() throws Exception {
        StandInProxy started = new StandInProxy(plugins, new PrintStream(out, true));
        // After load returns, the data file already exists, as the first test checks by reading
        // "{}" straight away.
        started.load(IPGuardPlugin.class);
        return started;
    }

    private String run(StandInProxy started, String... lines) throws Exception {
        out.reset();
        for (String line : lines) {
            started.handle(line);
        }
        return out.toString();
    }

    private String json() throws Exception {
        // The proxy resolves the data directory as the plugins folder plus the @Plugin id, so this
        // path only works while the plug-in's id is ipguard.
        return Files.readString(plugins.resolve("ipguard/ipguard.json"));
    }

    @Test
    void startWritesEmptyFileThenLoadsMixedCaseKeys() throws Exception {
        start();
        assertEquals("{}", json());
        Files.writeString(plugins.resolve("ipguard/ipguard.json"), "{\"Steve\":[\"127.0.0.1\"]}");
        // start() again builds a new proxy that rereads the file; the key was written as Steve,
        // yet lowercase steve is still denied, so stored keys are matched without regard to case.
        assertTrue(run(start(), "connect steve 127.0.0.2").contains("steve was denied"));
        // Truncated JSON: the fresh proxy is expected to start with no bindings instead of
        // failing.
        Files.writeString(plugins.resolve("ipguard/ipguard.json"), "{\"steve\": [\"127.0.0.1\"");
        assertEquals("No IPs bound to account steve\n", run(start(), "ipguard list steve"));
    }

    @Test
    void usageUnknownSubcommandAndNonConsoleSource() throws Exception {
        StandInProxy started = start();
        assertTrue(run(started, "ipguard").contains("Usage:\n /IPGuard add <account> <IP>\n"));
        assertEquals("Unknown subcommand. Use add, remove, or list.\n", run(started, "IPGuard foo"));
        out.reset();
        // The method reference makes a plain CommandSource that is not the console instance,
        // though it prints into the same buffer.
        started.dispatch(started.console::sendMessage, "ipguard list steve");
        assertEquals("This command may only be run from console.\n", out.toString());
    }

    @Test
    void addBindsAndSaves() throws Exception {
        StandInProxy started = start();
        assertEquals("Added IP 127.0.0.1 to account steve\n", run(started, "ipguard add Steve 127.0.0.1"));
        // The account typed as Steve is stored under the lowercase key steve.
        assertEquals("{\"steve\":[\"127.0.0.1\"]}", json());
        assertEquals("Usage: /IPGuard add <account> <IP>\n", run(started, "ipguard add steve"));
    }

    @Test
    void removeUnbindsAndDropsTheAccountWithItsLastIp() throws Exception {
        StandInProxy started = start();
        run(started, "ipguard add steve 127.0.0.1", "ipguard add steve 127.0.0.2");
        assertEquals("Removed IP 127.0.0.2 from account steve\n", run(started, "ipguard remove Steve 127.0.0.2"));
        assertEquals("{\"steve\":[\"127.0.0.1\"]}", json());
        run(started, "ipguard remove steve 127.0.0.1");
        // Removing the last IP deletes the key, so the account is unbound again and may log in
        // from any address.
        assertEquals("{}", json());
        assertEquals("steve logged in\n", run(started, "connect steve 127.0.0.3"));
        assertEquals("No such IP bound to that account.\n", run(started, "ipguard remove steve 127.0.0.1"));
    }

    @Test
    void listPrintsBoundIps() throws Exception {
        StandInProxy started = start();
        run(started, "ipguard add steve 127.0.0.1");
        assertEquals("IPs bound to steve:\n - 127.0.0.1\n", run(started, "ipguard list STEVE"));
        assertEquals("No IPs bound to account alex\n", run(started, "ipguard list alex"));
    }

    @Test
    void preLoginDeniesABoundAccountFromAnotherAddress() throws Exception {
        StandInProxy started = start();
        run(started, "ipguard add steve 127.0.0.1");
        assertEquals("steve was denied: Your account is not linked to this IP!\n", run(started, "connect steve 127.0.0.2"));
        // Name matching at login ignores case, and the reply keeps the name as it was typed.
        assertEquals("Steve logged in\n", run(started, "connect Steve 127.0.0.1"));
        assertEquals("alex logged in\n", run(started, "connect alex 127.0.0.9"));
    }
}
