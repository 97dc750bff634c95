// Stand-in of the Paper/Bukkit API.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Nested settings read by dotted paths; a value missing from the file gives the caller's default. */
public abstract class FileConfiguration {
    public final class Options {
        private boolean copyDefaults;

        /** When true, save() writes each default that the file lacks. */
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }
    }

    protected Map<String, Object> values = new LinkedHashMap<>();
    private final Options options = new Options();
    private FileConfiguration defaults;

    public Options options() {
        return options;
    }

    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    /**
     * Only values read from the file are searched, and the defaults given to setDefaults count
     * only in save; Bukkit's reads without a default fall back to them.
     */
    public Object get(String path, Object def) {
        Object value = values;
        for (String part : path.split("\\.")) {
            value = value instanceof Map<?, ?> section ? section.get(part) : null;
        }
        return value == null ? def : value;
    }

    public String getString(String path, String def) {
        Object value = get(path, def);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, null) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path, null) instanceof Number value ? value.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path, null) instanceof Number value ? value.longValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path, null) instanceof Number value ? value.doubleValue() : def;
    }

    public List<String> getStringList(String path) {
        // Every element is turned into text, null and nested maps too, whereas Bukkit keeps only
        // strings and primitive wrappers.
        return get(path, null) instanceof List<?> list ? list.stream().map(String::valueOf).toList() : new ArrayList<>();
    }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        if (options.copyDefaults && defaults != null) {
            copyMissing(defaults.values, values);
        }
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    @SuppressWarnings("unchecked")
    private static void copyMissing(Map<String, Object> from, Map<String, Object> into) {
        for (Map.Entry<String, Object> entry : from.entrySet()) {
            Object present = into.get(entry.getKey());
            if (present == null) {
                into.put(entry.getKey(), entry.getValue());
            } else if (present instanceof Map<?, ?> section && entry.getValue() instanceof Map<?, ?> defaultSection) {
                copyMissing((Map<String, Object>) defaultSection, (Map<String, Object>) section);
            }
        }
    }
}
