// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.server.players;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The online players. Each player's data (inventory, position, game mode, persistent data) is kept in
 * {@code <worldDir>/playerdata/<uuid>.dat}: read on join, written on leave and on save.
 */
public class PlayerList {
    private final MinecraftServer server;
    private final Path playerDir;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server, Path playerDir) {
        this.server = server;
        this.playerDir = playerDir;
    }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** Stub-internal: a player joins with a fresh connection and no client of this process. */
    public ServerPlayer join(GameProfile profile) {
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, cookie.clientInformation());
        placeNewPlayer(new Connection(PacketFlow.SERVERBOUND), player, cookie);
        return player;
    }

    /** The player joins: its saved data is read (a new player starts in the world's game type), then PlayerLoggedInEvent. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        if (!load(player)) player.setGameMode(server.getDefaultGameType());
        // Here the listener is only created, whereas the game also sends the login and world state
        // packets to the client at this point.
        new ServerGamePacketListenerImpl(server, connection, player, cookie);
        players.add(player);
        player.serverLevel().addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (player.containerMenu != player.inventoryMenu) player.closeContainer();
        save(player);
        players.remove(player);
        player.level().removeEntity(player);
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        System.out.println("[Broadcast] " + message.getString());
        for (ServerPlayer p : players) p.sendSystemMessage(message, overlay);
    }

    public void saveAll() {
        for (ServerPlayer p : players) save(p);
    }

    private Path file(ServerPlayer player) {
        return playerDir.resolve(player.getStringUUID() + ".dat");
    }

    protected void save(ServerPlayer player) {
        try {
            Files.createDirectories(playerDir);
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), file(player));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean load(ServerPlayer player) {
        Path file = file(player);
        if (!Files.exists(file)) return false;
        try {
            player.load(NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()));
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
