// Stand-in for NeoForge 1.21.1 (net.neoforged.neoforge): plain replacement with only the members this project calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Stub-internal: the channel table filled by the payload registrar, and the delivery of payloads between the
 * server and the one attached client of this process (encoded and decoded through each payload's codec).
 */
public final class NetworkRegistry {
    private record Channel(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {
    }

    private static final Map<ResourceLocation, Channel> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Channel> TO_CLIENT = new HashMap<>();
    private static ServerPlayer clientPlayer;

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean toServer) {
        (toServer ? TO_SERVER : TO_CLIENT).put(type.id(), new Channel(codec, handler));
    }

    /** The host names the server player whose client is attached in this process (null: none). */
    public static void setClientPlayer(ServerPlayer player) {
        clientPlayer = player;
    }

    private static boolean attached(ServerPlayer player) {
        return player != null && player == clientPlayer && Minecraft.getInstance() != null;
    }

    /**
     * Whether the client behind that connection knows the channel: channels it declared by hand, the
     * server-bound ones of the mods, and the client-bound ones while a client is attached (payloads for a
     * player other than the attached client's are dropped on sending).
     */
    public static boolean hasChannel(Connection connection, ResourceLocation id) {
        if (connection != null && ChannelAttributes.getOrCreateAdHocChannels(connection).contains(id)) return true;
        if (TO_SERVER.containsKey(id)) return true;
        return TO_CLIENT.containsKey(id) && attached(clientPlayer);
    }

    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Channel channel = channel(TO_CLIENT, payload);
        if (attached(player)) deliver(channel, payload, Minecraft.getInstance().player);
    }

    public static void sendToServer(CustomPacketPayload payload) {
        Channel channel = channel(TO_SERVER, payload);
        if (clientPlayer == null) throw new IllegalStateException("no client is connected");
        deliver(channel, payload, clientPlayer);
    }

    private static Channel channel(Map<ResourceLocation, Channel> table, CustomPacketPayload payload) {
        Channel channel = table.get(payload.type().id());
        if (channel == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        return channel;
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Channel channel, CustomPacketPayload payload, Player receiver) {
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) channel.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(),
                ServerLifecycleHooks.getCurrentServer().registryAccess());
        codec.encode(buf, payload);
        CustomPacketPayload decoded = codec.decode(buf);
        buf.release();
        ((IPayloadHandler<CustomPacketPayload>) channel.handler()).handle(decoded, new IPayloadContext() {
            @Override
            public Player player() {
                return receiver;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        });
    }
}
