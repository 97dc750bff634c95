// Stand-in of the Paper/Bukkit API.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/** Game values by key. The stand-in knows only a few of the game's sounds. */
public final class Registry<T> {
    public static final Registry<Sound> SOUNDS = new Registry<>(Sound::new,
            "entity.player.levelup", "entity.experience_orb.pickup", "entity.villager.no",
            "block.note_block.bass", "block.note_block.pling", "block.anvil.land",
            "block.amethyst_block.chime", "ui.button.click");

    private final Map<NamespacedKey, T> values = new HashMap<>();

    private Registry(Function<NamespacedKey, T> factory, String... keys) {
        for (String key : keys) {
            values.put(NamespacedKey.minecraft(key), factory.apply(NamespacedKey.minecraft(key)));
        }
    }

    public T get(NamespacedKey key) {
        return values.get(key);
    }
}
