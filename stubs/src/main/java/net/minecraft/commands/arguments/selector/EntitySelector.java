// Stand-in for Minecraft 1.21.1 (net.minecraft.commands): plain replacement with only the members this project calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private final String text;
    private final boolean selector;

    /** Stub-internal: a player name, or the selector letter "s" / "p". */
    public EntitySelector(String text, boolean selector) {
        this.text = text;
        this.selector = selector;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        // Any selector run by a player yields that player, and @p otherwise yields the first
        // listed player, while Minecraft's @p picks the one nearest the source.
        if (selector && source.getEntity() instanceof ServerPlayer self) return self;
        for (ServerPlayer p : source.getServer().getPlayerList().getPlayers()) {
            if (selector ? text.equals("p") : p.getGameProfile().getName().equalsIgnoreCase(text)) return p;
        }
        throw NO_PLAYERS_FOUND.create();
    }
}
