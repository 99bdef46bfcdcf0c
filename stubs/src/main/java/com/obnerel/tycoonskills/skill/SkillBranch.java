// Stand-in for Tycoon Skills (com.obnerel.tycoonskills), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.tycoonskills.skill;

import java.util.List;

import net.minecraft.world.item.Item;

/** A branch of the tree: its nodes plus what the branch as a whole opens. */
public record SkillBranch(String id, Item icon, int x, int y, long cost, List<String> unlocks,
        List<String> recipes, List<SkillNode> nodes, Texts title, Texts description, List<String> perks,
        List<String> buys) {
    public SkillBranch(String id, Item icon, int x, int y, long cost, List<String> unlocks,
            List<String> recipes, List<SkillNode> nodes, Texts title, Texts description, List<String> perks) {
        this(id, icon, x, y, cost, unlocks, recipes, nodes, title, description, perks, List.of());
    }
}
