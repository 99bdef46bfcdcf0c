// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.world.level;

/** Stub-internal: the one rule a command sets here, kept in level.dat by ServerLevel. */
public class GameRules {
    /** Whether command feedback reaches players (ServerPlayer.acceptsSuccess). */
    public boolean sendCommandFeedback = true;

    public GameRules() {}
}
