// Stand-in of a Paper/Bukkit server and its console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * A server with no world: an operator list, players, the plugins of plugins/, and a console that
 * takes one line at a time. Everything a sender receives, and every log line, is printed as
 * "[NAME] text" and kept in output.
 */
public final class Server {
    private static final PrintStream OUT = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private final File directory;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Set<UUID> operators = new HashSet<>();
    private final Map<UUID, OfflinePlayer> players = new HashMap<>();
    private final Map<UUID, Player> onlinePlayers = new HashMap<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print(getName(), message);
        }

        // Grants every permission; Bukkit's console, though an operator, lacks permissions whose
        // default is false.
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private boolean stopping;

    /**
     * Bukkit's Server is an interface; this concrete class is built once per harness and registers
     * itself through Bukkit.setServer.
     */
    public Server(File directory) {
        this.directory = directory;
        Bukkit.setServer(this);
    }

    /** Runs the server in the working directory, 20 ticks a second, with standard input as its console. */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        server.start();
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
            }
            lines.add("stop"); // The end of input stops the server as well.
        });
        reader.setDaemon(true);
        reader.start();
        // Console lines and timers all run on this thread, the server's main thread.
        for (long next = System.nanoTime() + 50_000_000L; !server.stopping; next += 50_000_000L) {
            for (String line; !server.stopping && (line = lines.poll()) != null; ) {
                try {
                    server.handle(line);
                } catch (RuntimeException exception) {
                    server.print("Server", "Error: " + exception);
                }
            }
            if (!server.stopping) {
                server.scheduler.tick();
            }
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        System.exit(0);
    }

    public void start() throws IOException, ReflectiveOperationException {
        File[] jars = new File(directory, "plugins").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            pluginManager.loadPlugin(jar);
        }
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.enablePlugin(plugin);
        }
        print("Server", "Done. The README lists the console lines.");
    }

    /** Takes one console line, as described in the README. */
    public void handle(String line) {
        String[] words = line.stripLeading().split(" ", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                Player player = new Player(offlineId(words[1]), words[1]);
                players.put(player.getUniqueId(), player);
                onlinePlayers.put(player.getUniqueId(), player);
                print("Server", player.getName() + " joined the game");
            }
            case "as" -> {
                Player player = onlinePlayer(words[1]);
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, words[2]);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    dispatch(player, words[2].startsWith("/") ? words[2].substring(1) : words[2]);
                }
            }
            case "tab" -> {
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : onlinePlayer(words[1]);
                String[] parts = (words[2].startsWith("/") ? words[2].substring(1) : words[2]).split(" ", -1);
                PluginCommand command = getPluginCommand(parts[0]);
                List<String> completions = command == null || !command.getPlugin().isEnabled() ? List.of()
                        : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                print(sender.getName(), "tab: " + completions);
            }
            case "setop" -> {
                getOfflinePlayer(words[1]).setOp(Boolean.parseBoolean(words[2]));
                print("Server", "Operator status of " + words[1] + " set to " + Boolean.parseBoolean(words[2]));
            }
            case "disable" -> {
                JavaPlugin plugin = pluginManager.getPlugin(words[1]);
                if (plugin == null) {
                    print("Server", "Unknown plugin " + words[1]);
                } else {
                    pluginManager.disablePlugin(plugin);
                }
            }
            default -> {
                ServerCommandEvent event = new ServerCommandEvent(console, line.trim());
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    dispatch(console, event.getCommand());
                }
            }
        }
    }

    /**
     * Only the console's stop and enabled plugin commands run here; Paper's built-in commands such
     * as op, deop and reload do not exist, so they print Unknown command.
     */
    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = getPluginCommand(parts[0]);
        if (sender == console && parts[0].equalsIgnoreCase("stop")) {
            stop();
        } else if (command != null && command.getPlugin().isEnabled()) {
            command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } else {
            sender.sendMessage("Unknown command");
        }
    }

    public void stop() {
        stopping = true;
        for (JavaPlugin plugin : pluginManager.getPlugins()) {
            pluginManager.disablePlugin(plugin);
        }
        print("Server", "Stopped.");
    }

    public void print(String name, String text) {
        String line = "[" + name + "] " + text;
        OUT.println(line);
        output.add(line);
    }

    public boolean isStopping() {
        return stopping;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginCommand getPluginCommand(String name) {
        return pluginManager.getCommand(name);
    }

    /** The operator list by UUID; OfflinePlayer.setOp changes it. */
    public Set<UUID> operatorIds() {
        return operators;
    }

    public Set<OfflinePlayer> getOperators() {
        return operators.stream().map(this::getOfflinePlayer).collect(Collectors.toSet());
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        return players.computeIfAbsent(offlineId(name), id -> new OfflinePlayer(id, name));
    }

    /** A player the server has never seen has no name. */
    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.getOrDefault(id, new OfflinePlayer(id, null));
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    private Player onlinePlayer(String name) {
        Player player = onlinePlayers.get(offlineId(name));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** The UUID an offline-mode server gives a name. */
    private static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
