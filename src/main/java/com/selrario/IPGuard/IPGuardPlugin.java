/*
 * Restricts logins on a Velocity proxy so that an account listed in a JSON file in the plugin's
 * data directory may connect only from the IP addresses bound to it, while unlisted accounts are
 * not checked. When the proxy initializes, the map is loaded from disk and then a console-only
 * command is registered whose add, remove and list subcommands read or change that map. Every
 * change is written back to the file at once. The pre-login handler reads the same map. The
 * handlers and the login check are synchronized on the plugin instance, and account names are
 * lowercased on every path so lookups ignore case.
 */
package com.selrario.IPGuard;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PreLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.slf4j.Logger;

@Plugin(id = "ipguard", name = "IPGuard", version = "1.0.0")
public class IPGuardPlugin {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    private final Path configFile;
    /**
     * Maps a lowercased account name to the IP strings it may log in from. A missing key means no
     * restriction, but a key with an empty set (possible only from a hand-edited file) denies that
     * account from every address.
     */
    private final Map<String, Set<String>> ipMap = new HashMap<>();
    private final Gson gson = new Gson();
    /**
     * The TypeToken keeps the generic element types, so Gson builds a Map of Sets of Strings
     * rather than raw collections.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, Set<String>>>(){}.getType();

    @Inject
    public IPGuardPlugin(ProxyServer server,
                         Logger logger,
                         @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.configFile = dataDirectory.resolve("ipguard.json");
    }

    @Subscribe
    public void onProxyInit(ProxyInitializeEvent event) {
        // The config is loaded before the command is registered, so no subcommand can run against
        // a map that has not been loaded yet.
        loadConfig();
        registerCommands();
        logger.info("IPGuard enabled. Loaded {} entries.", ipMap.size());
    }

    private void loadConfig() {
        try {
            // On first run the directory is created and the empty map is saved, leaving an empty
            // JSON object in the file.
            if (!Files.exists(configFile)) {
                Files.createDirectories(dataDirectory);
                saveConfig();
                return;
            }
            try (Reader reader = Files.newBufferedReader(configFile)) {
                // Gson returns null for an empty file; the map is then left as it was.
                Map<String, Set<String>> loaded = gson.fromJson(reader, MAP_TYPE);
                if (loaded != null) {
                    ipMap.clear();
                    // Keys are lowercased to match the lowercased lookups. Two keys that differ
                    // only in case collapse into one, and one set replaces the other rather than
                    // being merged.
                    loaded.forEach((k, v) -> ipMap.put(k.toLowerCase(), new HashSet<>(v)));
                }
            }
        } catch (IOException | JsonParseException e) {
            // On a read or parse failure the map keeps its previous contents, which is empty at
            // startup, so no account is restricted.
            logger.error("Could not load IPGuard config", e);
        }
    }

    private void saveConfig() {
        // The whole map is rewritten on each save and replaces the previous file contents. If the
        // write fails, the error is logged but the in-memory change stays in effect until restart.
        try (Writer writer = Files.newBufferedWriter(configFile)) {
            gson.toJson(ipMap, writer);
        } catch (IOException e) {
            logger.error("Could not save IPGuard config", e);
        }
    }

    private void registerCommands() {
        CommandManager cmd = server.getCommandManager();
        CommandMeta meta = cmd.metaBuilder("ipguard")
                .aliases("IPGuard")
                .build();

        cmd.register(meta, new SimpleCommand() {
            @Override
            public void execute(SimpleCommand.Invocation invocation) {
                CommandSource source = invocation.source();
                // Players and any other non-console sources are turned away before the arguments
                // are read.
                if (!(source instanceof ConsoleCommandSource console)) {
                    source.sendMessage(
                            Component.text("This command may only be run from console.", NamedTextColor.RED)
                    );
                    return;
                }

                String[] args = invocation.arguments();
                if (args.length == 0) {
                    console.sendMessage(
                            Component.text("IPGuard by ExampleDev - guard accounts by IP.", NamedTextColor.GREEN)
                    );
                    console.sendMessage(
                            Component.text("Usage:", NamedTextColor.YELLOW)
                    );
                    console.sendMessage(
                            Component.text(" /IPGuard add <account> <IP>", NamedTextColor.AQUA)
                    );
                    console.sendMessage(
                            Component.text(" /IPGuard remove <account> <IP>", NamedTextColor.AQUA)
                    );
                    console.sendMessage(
                            Component.text(" /IPGuard list <account>", NamedTextColor.AQUA)
                    );
                    return;
                }

                // The subcommand name ignores case, and args[0] is counted in each handler's
                // argument-count check.
                switch (args[0].toLowerCase()) {
                    case "add" -> handleAdd(console, args);
                    case "remove" -> handleRemove(console, args);
                    case "list" -> handleList(console, args);
                    default -> {
                        console.sendMessage(
                                Component.text("Unknown subcommand. Use add, remove, or list.", NamedTextColor.RED)
                        );
                    }
                }
            }
        });
    }

    private synchronized void handleAdd(ConsoleCommandSource source, String[] args) {
        if (args.length != 3) {
            source.sendMessage(
                    Component.text("Usage: /IPGuard add <account> <IP>", NamedTextColor.RED)
            );
            return;
        }
        // The IP is stored exactly as typed, with no validation. It must equal the string that
        // getHostAddress produces in onPreLogin, because the two are compared as plain strings.
        String account = args[1].toLowerCase();
        String ip = args[2];
        // Adding an IP that is already present leaves the set unchanged but still saves and
        // reports success.
        ipMap.computeIfAbsent(account, k -> new HashSet<>()).add(ip);
        saveConfig();
        source.sendMessage(
                Component.text("Added IP " + ip + " to account " + account, NamedTextColor.GREEN)
        );
    }

    private synchronized void handleRemove(ConsoleCommandSource source, String[] args) {
        if (args.length != 3) {
            source.sendMessage(
                    Component.text("Usage: /IPGuard remove <account> <IP>", NamedTextColor.RED)
            );
            return;
        }
        String account = args[1].toLowerCase();
        String ip = args[2];
        Set<String> set = ipMap.get(account);
        if (set != null && set.remove(ip)) {
            // Removing an account's last IP deletes the key, which makes the account unrestricted
            // again rather than blocked everywhere.
            if (set.isEmpty()) {
                ipMap.remove(account);
            }
            saveConfig();
            source.sendMessage(
                    Component.text("Removed IP " + ip + " from account " + account, NamedTextColor.GREEN)
            );
        } else {
            source.sendMessage(
                    Component.text("No such IP bound to that account.", NamedTextColor.RED)
            );
        }
    }

    private synchronized void handleList(ConsoleCommandSource source, String[] args) {
        if (args.length != 2) {
            source.sendMessage(
                    Component.text("Usage: /IPGuard list <account>", NamedTextColor.RED)
            );
            return;
        }
        String account = args[1].toLowerCase();
        Set<String> set = ipMap.get(account);
        // The empty-set case covers sets loaded from the file, since commands never leave an empty
        // set behind.
        if (set == null || set.isEmpty()) {
            source.sendMessage(
                    Component.text("No IPs bound to account " + account, NamedTextColor.YELLOW)
            );
        } else {
            source.sendMessage(
                    Component.text("IPs bound to " + account + ":", NamedTextColor.AQUA)
            );
            set.forEach(ip ->
                    source.sendMessage(
                            Component.text(" - " + ip, NamedTextColor.WHITE)
                    )
            );
        }
    }

    @Subscribe
    public synchronized void onPreLogin(PreLoginEvent event) {
        String username = event.getUsername().toLowerCase();
        String ip = event.getConnection()
                .getRemoteAddress()
                .getAddress()
                .getHostAddress();

        Set<String> allowed = ipMap.get(username);
        // When no entry exists the event result is left untouched, so the decision stays with the
        // proxy's default and other plugins.
        if (allowed != null && !allowed.contains(ip)) {
            event.setResult(PreLoginEvent.PreLoginComponentResult.denied(
                    Component.text("Your account is not linked to this IP!", NamedTextColor.RED)
            ));
        }
    }
}
