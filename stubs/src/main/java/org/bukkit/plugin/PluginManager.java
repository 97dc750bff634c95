// Stand-in of the Paper/Bukkit API.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Loads plugins from their jars, enables and disables them, and hands events to their listeners. */
public final class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler settings) {}

    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final List<PluginCommand> commands = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Reads plugin.yml from the jar, loads its main class and registers the commands it declares. */
    public JavaPlugin loadPlugin(File jar) throws IOException, ReflectiveOperationException {
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
        URL descriptionFile = loader.findResource("plugin.yml");
        if (descriptionFile == null) {
            throw new IOException(jar + " holds no plugin.yml");
        }
        PluginDescriptionFile description;
        try (InputStream stream = descriptionFile.openStream()) {
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(jar.getParentFile(), description.getName()), loader);
        for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
            Object aliases = command.getValue() == null ? null : command.getValue().get("aliases");
            commands.add(new PluginCommand(command.getKey(),
                    aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(), plugin));
        }
        plugins.add(plugin);
        return plugin;
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public PluginCommand getCommand(String label) {
        return commands.stream().filter(command -> command.answersTo(label)).findFirst().orElse(null);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // Only public methods are found, and a plugin that is not enabled may register; Bukkit
        // also takes the listener's non-public methods and refuses a plugin that is not enabled.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler settings = method.getAnnotation(EventHandler.class);
            if (settings != null && method.getParameterCount() == 1) {
                handlers.add(new Handler(plugin, listener, method, settings));
            }
        }
    }

    public void callEvent(Event event) {
        List<Handler> ordered = handlers.stream().sorted(Comparator.comparing(handler -> handler.settings().priority())).toList();
        // Handlers of a disabled plugin are still called here, whereas Bukkit skips them; equal
        // priorities run in registration order, as the sort is stable.
        for (Handler handler : ordered) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)
                    || handler.settings().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                Bukkit.getServer().print("Server", "Could not pass " + event.getClass().getSimpleName()
                        + " to " + handler.plugin().getName() + ": " + exception.getCause());
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(true);
    }

    /**
     * Stops the plugin's timers, then tells every listener, the plugin's own among them, while the
     * plugin is still enabled. Only then is it disabled and are its listeners dropped. What a
     * listener registers in answer stays.
     */
    public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        List<Handler> registered = handlers.stream().filter(handler -> handler.plugin() == plugin).toList();
        // Timers are cancelled before the event and onDisable run, so timers scheduled there stay,
        // whereas Bukkit cancels the plugin's tasks after onDisable.
        Bukkit.getScheduler().cancelTasks(plugin);
        callEvent(new PluginDisableEvent(plugin));
        plugin.setEnabled(false);
        // By identity: the handlers registered anew on a re-enable equal the old ones.
        handlers.removeIf(handler -> registered.stream().anyMatch(old -> old == handler));
    }
}
