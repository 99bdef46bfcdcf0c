package com.obnerel.tycoonmarket.compat;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

/**
 * Optional bridge: respects skill locks when Tycoon Skills is installed.
 *
 * {@link #locked} reports whether a lock still forbids the player an item,
 * and {@link #unlockedBy} exposes the skill that opens it. Standalone
 * installs report nothing either way.
 */
public final class SkillLocks {
    private SkillLocks() { }

    /**
     * Null until first asked; the result is then kept for the rest of the run.
     */
    private static Boolean loaded;

    public static boolean active() {
        if (loaded == null) {
            loaded = ModList.get() != null && ModList.get().isLoaded("tycoonskills");
        }
        return loaded;
    }

    /** Whether any active lock still forbids the player the item. */
    public static boolean locked(Player player, Item item) {
        // active() comes first so TycoonSkillsBridge, which needs SkillsAPI, is only loaded when
        // Tycoon Skills is present. A null player is never locked.
        return active() && player != null && TycoonSkillsBridge.locked(player, item);
    }

    /**
     * The skill that unlocks the item (use lock first, then buy lock). Empty
     * when the item is unguarded or Tycoon Skills is absent.
     */
    public static Optional<Component> unlockedBy(Item item) {
        return active() ? TycoonSkillsBridge.unlockedBy(item) : Optional.empty();
    }
}
