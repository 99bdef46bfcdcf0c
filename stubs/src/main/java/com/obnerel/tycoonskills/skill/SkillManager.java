// Stand-in for Tycoon Skills (com.obnerel.tycoonskills), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.tycoonskills.skill;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/** The nodes each player has learned, per server (kept in memory). */
public final class SkillManager {
    private static final Map<MinecraftServer, Map<UUID, Set<String>>> LEARNED = new WeakHashMap<>();

    private SkillManager() {}

    private static Set<String> learned(Player player) {
        MinecraftServer server = player instanceof ServerPlayer sp ? sp.server : null;
        return LEARNED.computeIfAbsent(server, s -> new HashMap<>())
                .computeIfAbsent(player.getUUID(), u -> new HashSet<>());
    }

    public static boolean has(Player player, String node) {
        return learned(player).contains(node);
    }

    /** Learns node {@code id}; empty on success, else why not. */
    public static Optional<Component> unlock(ServerPlayer player, String id) {
        Optional<SkillNode> node = SkillTree.node(id);
        if (node.isEmpty()) {
            return Optional.of(Component.literal("No skill " + id));
        }
        if (has(player, id)) {
            return Optional.of(Component.literal("Already learned: " + node.get().name()));
        }
        if (node.get().parent().isPresent() && !has(player, node.get().parent().get())) {
            return Optional.of(Component.literal("Learn " + node.get().parent().get() + " first"));
        }
        learned(player).add(id);
        return Optional.empty();
    }
}
