// Stand-in of the Paper/Bukkit API, which no registry here serves.
package org.bukkit;

/** A sound of the game, known by its key. */
public final class Sound {
    private final NamespacedKey key;

    Sound(NamespacedKey key) {
        this.key = key;
    }

    public NamespacedKey getKey() {
        return key;
    }
}
