// Stand-in of the Paper/Bukkit API.
package org.bukkit;

import java.util.regex.Pattern;

public record NamespacedKey(String namespace, String key) {
    private static final Pattern VALID_KEY = Pattern.compile("[a-z0-9/._-]+");

    /**
     * Unlike Bukkit, the namespace goes unchecked.
     */
    public NamespacedKey {
        if (!VALID_KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + key);
        }
    }

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
