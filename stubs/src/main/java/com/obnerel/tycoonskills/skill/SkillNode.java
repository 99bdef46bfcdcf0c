// Stand-in for Tycoon Skills (com.obnerel.tycoonskills), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.tycoonskills.skill;

import java.util.List;
import java.util.Optional;

import net.minecraft.world.item.Item;

/**
 * One learnable skill. {@code unlocks}: item ids it allows to use; {@code buys}: item ids it allows to buy.
 */
public record SkillNode(String id, String name, Optional<String> parent, Item icon, int tier, long cost,
        List<String> unlocks, List<String> recipes, List<String> perks, List<String> requires,
        Texts title, Texts description, List<String> buys) {
    public SkillNode(String id, String name, Optional<String> parent, Item icon, int tier, long cost,
            List<String> unlocks, List<String> recipes, List<String> perks, List<String> requires,
            Texts title, Texts description) {
        this(id, name, parent, icon, tier, cost, unlocks, recipes, perks, requires, title, description, List.of());
    }
}
