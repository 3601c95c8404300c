/*
 * Stand-in for the Velocity proxy: loads one plug-in as Velocity does, fires its events, and plays
 * the console and players' connections from standard input.
 */
package com.selrario.standin;

import com.google.inject.Guice;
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
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Velocity's ProxyServer hands out a separate CommandManager object; here the proxy itself serves
 * as one.
 */
public class StandInProxy implements ProxyServer, CommandManager {

    private final Path pluginsDirectory;
    private final Map<String, SimpleCommand> commands = new HashMap<>();
    private final List<Object> listeners = new ArrayList<>();
    public final ConsoleCommandSource console;

    public StandInProxy(Path pluginsDirectory, PrintStream out) {
        this.pluginsDirectory = pluginsDirectory;
        this.console = message -> out.println(PlainTextComponentSerializer.plainText().serialize(message));
    }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of("plugins"), System.out);
        proxy.load(Class.forName(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            proxy.handle(line);
        }
    }

    /** Creates the plug-in through its @Inject constructor, registers it and fires ProxyInitializeEvent. */
    public void load(Class<?> pluginClass) throws ReflectiveOperationException {
        String id = pluginClass.getAnnotation(Plugin.class).id();
        listeners.add(Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(pluginsDirectory.resolve(id));
        }).getInstance(pluginClass));
        // Velocity fires ProxyInitializeEvent once, after all plug-ins are loaded; here every load
        // call fires it again to each listener loaded so far.
        fire(new ProxyInitializeEvent());
    }

    public void fire(Object event) throws ReflectiveOperationException {
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes()[0].isInstance(event)) {
                    method.invoke(listener, event);
                }
            }
        }
    }

    /** A console line: `connect <name> <ip>` plays a login, any other line runs a command. */
    public void handle(String line) throws ReflectiveOperationException {
        String[] words = line.trim().split(" +");
        if (words.length == 3 && words[0].equals("connect")) {
            PreLoginEvent event = new PreLoginEvent(() -> new InetSocketAddress(words[2], 0), words[1]);
            fire(event);
            console.sendMessage(event.getResult().getReasonComponent()
                    .map(reason -> Component.text(words[1] + " was denied: ").append(reason))
                    .orElse(Component.text(words[1] + " logged in")));
        } else if (!line.isBlank()) {
            dispatch(console, line);
        }
    }

    public void dispatch(CommandSource source, String line) {
        String[] words = line.trim().split(" +");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            source.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        command.execute(new SimpleCommand.Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
    }

    @Override
    public CommandManager getCommandManager() {
        return this;
    }

    @Override
    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    @Override
    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }
}
