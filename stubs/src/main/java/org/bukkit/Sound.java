// Stand-in of the Paper/Bukkit API.
package org.bukkit;

public final class Sound {
    private final NamespacedKey key;

    Sound(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
