// Stand-in for the Money mod (com.obnerel.money), the maker's companion mod: a small working replacement with only the members Tycoon Market calls.
package com.obnerel.money.api;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/** An account: a player's own ("player:<uuid>") or a team's ("team:<uuid>"). */
public record AccountId(String namespace, String id) {
    public static AccountId ofPlayer(UUID player) {
        return new AccountId("player", player.toString());
    }

    public static AccountId ofPlayer(Player player) {
        return ofPlayer(player.getUUID());
    }

    public static AccountId ofTeam(UUID team) {
        return new AccountId("team", team.toString());
    }

    public static AccountId parse(String text) {
        int colon = text.indexOf(':');
        return new AccountId(text.substring(0, colon), text.substring(colon + 1));
    }

    @Override
    public String toString() {
        return namespace + ":" + id;
    }
}
