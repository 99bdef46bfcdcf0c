// Stand-in for Tycoon Skills (com.obnerel.tycoonskills), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.tycoonskills.api;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import com.obnerel.tycoonskills.skill.SkillManager;
import com.obnerel.tycoonskills.skill.SkillNode;
import com.obnerel.tycoonskills.skill.SkillTree;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;

/** Item locks: an item a node lists stays locked for a player until they learn that node. */
public final class SkillsAPI {
    private SkillsAPI() {}

    /** Use lock: a node lists the item among its unlocks and the player has not learned it. */
    public static boolean locked(Player player, Item item) {
        return locked(player, item, SkillNode::unlocks);
    }

    /** Buy lock: a node lists the item among its buys and the player has not learned it. */
    public static boolean buyLocked(Player player, Item item) {
        return locked(player, item, SkillNode::buys);
    }

    public static Optional<Component> unlockedBy(Item item) {
        return node(item, SkillNode::unlocks);
    }

    public static Optional<Component> buyUnlockedBy(Item item) {
        return node(item, SkillNode::buys);
    }

    private static boolean locked(Player player, Item item, Function<SkillNode, List<String>> list) {
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        return nodes().anyMatch(n -> list.apply(n).contains(id) && !SkillManager.has(player, n.id()));
    }

    private static Optional<Component> node(Item item, Function<SkillNode, List<String>> list) {
        String id = BuiltInRegistries.ITEM.getKey(item).toString();
        return nodes().filter(n -> list.apply(n).contains(id)).findFirst()
                .map(n -> Component.literal(n.name()));
    }

    private static java.util.stream.Stream<SkillNode> nodes() {
        return SkillTree.all().stream().flatMap(b -> b.nodes().stream());
    }
}
