// Stand-in for Minecraft 1.21.1 (net.minecraft.commands): plain replacement with only the members this project calls.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whoever is told the results of a command: a player, the server console. */
public interface CommandSource {
    void sendSystemMessage(Component component);

    /**
     * Fixed to true here. In Minecraft each source must give its own answer.
     */
    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }
}
