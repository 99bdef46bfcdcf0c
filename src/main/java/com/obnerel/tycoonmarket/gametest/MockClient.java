package com.obnerel.tycoonmarket.gametest;

import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.neoforge.network.registration.ChannelAttributes;

/**
 * A fake player joined through the server's regular player list.
 *
 * <p>An {@link EmbeddedChannel} stands in for the pipe, so joining needs no network, and the
 * connection is primed by hand with the channel a client would declare.
 */
final class MockClient {

	final UUID id;
	private final MinecraftServer server;

	private MockClient(MinecraftServer server, UUID id) {
		this.server = server;
		this.id = id;
	}

	/** Joins a fake player whose connection reports the money balance channel as supported. */
	static MockClient join(GameTestHelper helper) {
		var id = UUID.randomUUID();
		var server = helper.getLevel().getServer();
		// The name is "tm" plus the first 8 characters of the id, so it stays within the 16
		// character limit for player names and differs between players joined in one run.
		var cookie = CommonListenerCookie.createInitial(new GameProfile(id, "tm" + id.toString().substring(0, 8)), false);
		var player = new ServerPlayer(server, server.overworld(), cookie.gameProfile(), cookie.clientInformation());
		var connection = new Connection(PacketFlow.SERVERBOUND);
		// Binds the connection to an in-memory channel.
		new EmbeddedChannel(connection);
		// Declaring money:balance here stands in for a client's channel negotiation, so payloads
		// sent to this player on that channel are treated as supported.
		ChannelAttributes.getOrCreateAdHocChannels(connection).add(ResourceLocation.fromNamespaceAndPath("money", "balance"));
		server.getPlayerList().placeNewPlayer(connection, player, cookie);
		return new MockClient(server, id);
	}

	ServerPlayer player() {
		// The player is looked up by id on every call, so this returns null once the player has
		// left and never holds a stale entity.
		return server.getPlayerList().getPlayer(id);
	}

	void leave() {
		var player = player();
		// The null check lets leave run more than once, as it does from finally blocks after a
		// failure.
		if (player != null)
			server.getPlayerList().remove(player);
	}

	static void check(boolean passes, String failure) {
		if (!passes)
			throw new GameTestAssertException(failure);
	}
}
