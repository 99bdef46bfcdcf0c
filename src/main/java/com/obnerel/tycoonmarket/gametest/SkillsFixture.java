package com.obnerel.tycoonmarket.gametest;

import com.obnerel.tycoonskills.skill.SkillBranch;
import com.obnerel.tycoonskills.skill.SkillManager;
import com.obnerel.tycoonskills.skill.SkillNode;
import com.obnerel.tycoonskills.skill.SkillTree;
import com.obnerel.tycoonskills.skill.Texts;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

/**
 * Shared setup for the skills tests: swaps the loaded tree for a minimal one.
 */
final class SkillsFixture {
    /**
     * One id serves as node id, branch id and the key that learn unlocks.
     */
    static final String ENTRY = "markettest";

    private SkillsFixture() {
    }

    /** Installs a branch that locks {@code item} behind one button; returns the old tree. */
    static Object lock(Item item) {
        // The old tree is captured before set replaces it, so restore can put it back.
        List<SkillBranch> before = SkillTree.all();
        // The item id goes into the node's unlock list, so learning the node is what unlocks the
        // item.
        SkillNode root = new SkillNode(ENTRY, ENTRY, Optional.empty(), item, 0,
                0L, List.of(BuiltInRegistries.ITEM.getKey(item).toString()),
                List.of(), List.of(), List.of(), Texts.EMPTY, Texts.EMPTY);
        SkillTree.set(List.of(new SkillBranch(ENTRY, item, 0, 0, 0L, root.unlocks(), List.of(),
                List.of(root), Texts.EMPTY, Texts.EMPTY, List.of())));
        return before;
    }

    /** Like {@link #lock} but the button unlocks <em>buying</em> {@code item}. */
    static Object lockBuying(Item item) {
        List<SkillBranch> before = SkillTree.all();
        // Here the item id goes into the last list, the buy list, while the unlock list stays
        // empty.
        SkillNode root = new SkillNode(ENTRY, ENTRY, Optional.empty(), item, 0,
                0L, List.of(), List.of(), List.of(), List.of(), Texts.EMPTY, Texts.EMPTY,
                List.of(BuiltInRegistries.ITEM.getKey(item).toString()));
        SkillTree.set(List.of(new SkillBranch(ENTRY, item, 0, 0, 0L, root.unlocks(), List.of(),
                List.of(root), Texts.EMPTY, Texts.EMPTY, List.of(), root.buys())));
        return before;
    }

    /** Learns the fixture branch; true on success. */
    static boolean learn(ServerPlayer player) {
        // An empty result from unlock counts as success.
        return SkillManager.unlock(player, ENTRY).isEmpty();
    }

    /** Puts the previous tree back. */
    @SuppressWarnings("unchecked")
    static void restore(Object before) {
        // This cast checks only that the value is a List. Passing anything other than a value from
        // lock or lockBuying fails here or later.
        SkillTree.set((List<SkillBranch>) before);
    }
}
