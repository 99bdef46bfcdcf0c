// Stand-in for Minecraft 1.21.1 (net.minecraft.client.player.LocalPlayer): mirrors the server player of the same process (its very Inventory, position, abilities).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    private final ServerPlayer server;

    /** Stub-internal: the client's side of the given server player. */
    public LocalPlayer(ClientLevel level, ServerPlayer server, ClientPacketListener connection) {
        super(level, server.blockPosition(), server.getYRot(), server.getGameProfile());
        this.server = server;
        this.connection = connection;
    }

    @Override public Inventory getInventory() { return server.getInventory(); }
    @Override public Abilities getAbilities() { return server.getAbilities(); }
    @Override public boolean isCreative() { return server.isCreative(); }
    @Override public boolean isSpectator() { return server.isSpectator(); }
    @Override public boolean isAlive() { return server.isAlive(); }
    @Override public double getX() { return server.getX(); }
    @Override public double getY() { return server.getY(); }
    @Override public double getZ() { return server.getZ(); }
    @Override public float getYRot() { return server.getYRot(); }
    @Override public float getXRot() { return server.getXRot(); }
    @Override public Vec3 position() { return server.position(); }
    @Override public BlockPos blockPosition() { return server.blockPosition(); }
    @Override public double getEyeY() { return server.getEyeY(); }
    @Override public Vec3 getEyePosition() { return server.getEyePosition(); }
    @Override public AABB getBoundingBox() { return server.getBoundingBox(); }
    @Override public double distanceToSqr(double x, double y, double z) { return server.distanceToSqr(x, y, z); }

    /** What the client shows the player is recorded by the server player, so the host prints it. */
    @Override public void displayClientMessage(Component message, boolean overlay) { server.displayClientMessage(message, overlay); }
    /**
     * The real class adds the message to the client's chat; here it goes to the server player of
     * the same process.
     */
    @Override public void sendSystemMessage(Component message) { server.sendSystemMessage(message); }

    @Override
    public void closeContainer() {
        // The real class sends a close packet and the server closes its side later; here the
        // server player's container closes at once, before the client resets its menu and screen.
        server.closeContainer();
        containerMenu = inventoryMenu;
        Minecraft.getInstance().setScreen(null);
    }
}
