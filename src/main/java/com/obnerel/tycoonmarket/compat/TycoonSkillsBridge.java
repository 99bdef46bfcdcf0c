/*
 * Merges the use lock and buy lock of Tycoon Skills: an item is locked if either applies, and the
 * unlocking skill is the use lock's, falling back to the buy lock's.
 */
package com.obnerel.tycoonmarket.compat;

import com.obnerel.tycoonskills.api.SkillsAPI;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** Talks to Tycoon Skills. Only called when that mod is installed. */
final class TycoonSkillsBridge {
    private TycoonSkillsBridge() { }

    static boolean locked(Player player, Item item) {
        return SkillsAPI.locked(player, item) || SkillsAPI.buyLocked(player, item);
    }

    static Optional<Component> unlockedBy(Item item) {
        Optional<Component> use = SkillsAPI.unlockedBy(item);
        // The buy lock is asked only when the use lock names no skill.
        return use.isPresent() ? use : SkillsAPI.buyUnlockedBy(item);
    }
}
