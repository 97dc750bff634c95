package net.sydador.guard;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Messages of the language that config.yml's "language" names, read from lang/<language>.yml in
 * the data folder. English is used when no file of that name exists.
 */
final class Lang {
    private final AmethystGuard plugin;
    private YamlConfiguration messages = new YamlConfiguration();

    Lang(AmethystGuard plugin) {
        this.plugin = plugin;
    }

    void load() {
        File file = new File(plugin.getDataFolder(), "lang/" + plugin.getConfig().getString("language", "en") + ".yml");
        if (!file.isFile()) {
            file = new File(plugin.getDataFolder(), "lang/en.yml");
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    String prefix() {
        return text("prefix");
    }

    /**
     * Replacements come in placeholder and value pairs. A missing key gives the key itself.
     */
    String text(String path, String... replacements) {
        return plugin.replace(messages.getString(path, path), replacements);
    }

    List<String> list(String path) {
        return messages.getStringList(path);
    }
}
