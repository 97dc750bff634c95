package net.sydador.guard;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;

/**
 * Starts the stand-in server with the plugin's jar in plugins/, as the README's start command does,
 * and types console lines at it.
 */
class ServerHarness {
    final Server server;
    final Path dataFolder;

    /** The given YAML is config.yml before the first start; the plugin adds the missing defaults. */
    ServerHarness(Path folder, String config) throws Exception {
        dataFolder = folder.resolve("plugins/AmethystGuard");
        Files.createDirectories(dataFolder);
        Files.writeString(dataFolder.resolve("config.yml"), config);
        Path classes = Paths.get("target/classes");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(folder.resolve("plugins/AmethystGuard.jar")));
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                jar.putNextEntry(new JarEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, jar);
            }
        }
        server = new Server(folder.toFile());
        server.start();
    }

    ServerHarness type(String... lines) {
        for (String line : lines) {
            server.handle(line);
        }
        return this;
    }

    ServerHarness tick(int ticks) {
        for (int tick = 0; tick < ticks; tick++) {
            Bukkit.getScheduler().tick();
        }
        return this;
    }

    /** Ticks in real time until the condition holds, for at most five seconds. */
    void tickUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            tick(1);
        }
    }

    /** How many printed lines start with this text. */
    long count(String start) {
        synchronized (server.output) {
            return server.output.stream().filter(line -> line.startsWith(start)).count();
        }
    }

    boolean said(String start) {
        return count(start) > 0;
    }

    /** Whether that sender got a message of the plugin that starts with this text. */
    boolean told(String sender, String start) {
        return said("[" + sender + "] [AmethystGuard] " + start);
    }

    ServerHarness clear() {
        server.output.clear();
        return this;
    }

    boolean op(String name) {
        return Bukkit.getOfflinePlayer(name).isOp();
    }

    /** Rewrites config.yml with one line replaced and reloads the plugin's settings. */
    void set(String line, String replacement) throws IOException {
        Path config = dataFolder.resolve("config.yml");
        String text = Files.readString(config);
        assertTrue(text.contains(line), line);
        Files.writeString(config, text.replace(line, replacement));
        type("amethystguard reload").clear();
    }
}
