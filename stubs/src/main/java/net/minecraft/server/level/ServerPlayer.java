// Stand-in for Minecraft 1.21.1 (net.minecraft): plain replacement with only the members this project calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec2;

/**
 * A player on the server. Everything it is told is recorded; the host takes it with {@link #drainMessages()}.
 */
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ClientInformation clientInformation;
    private final List<Component> messages = new ArrayList<>();
    private GameType gameType = GameType.SURVIVAL;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation info) {
        super(level, level.getSharedSpawnPos(), 0, profile);
        this.server = server;
        this.clientInformation = info;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public ClientInformation clientInformation() { return clientInformation; }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        moveTo(x, y, z, yRot, xRot);
    }

    public boolean setGameMode(GameType type) {
        if (type == gameType) return false;
        gameType = type;
        getAbilities().instabuild = type.isCreative();
        getAbilities().mayfly = type.isCreative() || type == GameType.SPECTATOR;
        getAbilities().invulnerable = getAbilities().mayfly;
        getAbilities().mayBuild = !type.isBlockPlacingRestricted();
        return true;
    }

    @Override public boolean isCreative() { return gameType == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameType == GameType.SPECTATOR; }

    /** Singleplayer with cheats: the player is an operator of level 4. */
    @Override public boolean hasPermissions(int level) { return level <= 4; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), 4,
                getName().getString(), getDisplayName(), server, this);
    }

    // --------------------------------------------------------------- messages

    @Override public void sendSystemMessage(Component message) { messages.add(message); }
    /**
     * Messages here are only kept in the list and the overlay flag is ignored, unlike the game,
     * which sends them to the player's client.
     */
    public void sendSystemMessage(Component message, boolean overlay) { messages.add(message); }
    @Override public void displayClientMessage(Component message, boolean overlay) { messages.add(message); }
    @Override public boolean acceptsSuccess() { return serverLevel().getGameRules().sendCommandFeedback; }
    @Override public boolean acceptsFailure() { return true; }

    /** Stub-internal: the messages told since the last call. */
    public List<Component> drainMessages() {
        List<Component> out = new ArrayList<>(messages);
        messages.clear();
        return out;
    }

    // ------------------------------------------------------------------ menus

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        // The menu is handed straight to the client in this process when there is one, unlike the
        // game, which sends an open-screen packet.
        if (Minecraft.getInstance() != null) Minecraft.getInstance().openServerMenu(menu, provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        if (containerMenu == inventoryMenu) return;
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
        if (Minecraft.getInstance() != null) Minecraft.getInstance().setScreen(null);
    }

    // ------------------------------------------------------------------ files

    /** Position, game mode, inventory and NeoForge persistent data. */
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.putDouble("X", getX());
        tag.putDouble("Y", getY());
        tag.putDouble("Z", getZ());
        tag.putInt("playerGameType", gameType.getId());
        tag.putInt("SelectedItemSlot", getInventory().selected);
        tag.put("Inventory", getInventory().save(new ListTag()));
        tag.put("NeoForgeData", getPersistentData().copy());
        return tag;
    }

    public void load(CompoundTag tag) {
        setPos(tag.getDouble("X"), tag.getDouble("Y"), tag.getDouble("Z"));
        setGameMode(GameType.byId(tag.getInt("playerGameType")));
        getInventory().selected = tag.getInt("SelectedItemSlot");
        getInventory().load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        setPersistentData(tag.getCompound("NeoForgeData").copy());
    }
}
