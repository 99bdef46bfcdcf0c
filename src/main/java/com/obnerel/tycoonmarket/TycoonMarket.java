package com.obnerel.tycoonmarket;

import com.mojang.logging.LogUtils;
import com.obnerel.tycoonmarket.command.MarketCommands;
import com.obnerel.tycoonmarket.compat.RetailBridge;
import com.obnerel.tycoonmarket.market.ContractTable;
import com.obnerel.tycoonmarket.market.EventTable;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceTable;
import com.obnerel.tycoonmarket.network.MarketNetwork;
import com.obnerel.tycoonmarket.network.PriceSync;
import com.obnerel.tycoonmarket.registry.ModBlockEntities;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.registry.ModMenus;
import com.obnerel.tycoonmarket.registry.ModPoi;
import com.obnerel.tycoonmarket.terminal.AutoBuy;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Mod entrypoint. The base price table is a reload-listener so datapacks can replace it; it is
 * resolved once the server has started, a tag update invalidates it, and a server stop clears state
 * so integrated-server worlds never carry stale prices.
 */
@Mod(TycoonMarket.MODID)
public class TycoonMarket {
    public static final String MODID = "tycoonmarket";
    public static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister<CreativeModeTab> CREATIVE_MODE_TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, MODID);
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN_TAB = CREATIVE_MODE_TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.tycoonmarket"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> ModBlocks.MARKET_TERMINAL_ITEM.get().getDefaultInstance())
                    .displayItems((params, output) -> {
                        output.accept(ModBlocks.MARKET_TERMINAL_ITEM.get());
                        output.accept(ModBlocks.MARKET_DEPOT_ITEM.get());
                    })
                    .build());

    /** Persistent-data flag: the starter market terminal has already been given to this player. */
    static final String GOT_TERMINAL = MODID + ":got_terminal";

    /**
     * Deferred registers must be attached to the mod bus here, before its registry events fire.
     */
    public TycoonMarket(IEventBus modEventBus, ModContainer modContainer) {
        ModBlocks.register(modEventBus);
        ModBlockEntities.register(modEventBus);
        ModMenus.register(modEventBus);
        ModPoi.register(modEventBus);
        CREATIVE_MODE_TABS.register(modEventBus);

        modEventBus.addListener(MarketNetwork::register);
        // Soft-compat bridge to Retail, registered during common setup.
        modEventBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(RetailBridge::register));
        modContainer.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // When the common config changes while a server is running, re-send the auto-buy state to
        // every online player on the server thread.
        modEventBus.addListener((ModConfigEvent e) -> {
            MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
            // This fires for every config of this mod, client ones included. The spec check keeps
            // only the common config, and srv is null when no server is running.
            if (e.getConfig().getSpec() == Config.SPEC && srv != null) {
                srv.execute(() -> srv.getPlayerList().getPlayers().forEach(AutoBuy::sendState));
            }
        });

        // Server reload-listeners for the price, event and contract tables.
        NeoForge.EVENT_BUS.addListener(TycoonMarket::addReloadListeners);
        // Tags decide which items a price entry covers, so a tag change makes the resolved table
        // out of date.
        NeoForge.EVENT_BUS.addListener((TagsUpdatedEvent e) -> PriceTable.INSTANCE.invalidate());
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            // Discard whatever was resolved before, such as in a previous world or before a
            // reload, then resolve against this server's registries and tags.
            PriceTable.INSTANCE.invalidate();
            PriceTable.INSTANCE.resolve(e.getServer());
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            // Clears the resolved table, the price-sync bookkeeping and the auto-buy state, so nothing
            // leaks into the next world of an integrated server.
            PriceTable.INSTANCE.invalidate();
            PriceSync.reset();
            AutoBuy.forgetAll();
        });

        // Push the price table and auto-buy state on join; forget the player on leave.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent e) -> {
            // Only server-side players can receive the sync packets, so the client-side copy of
            // this event is ignored.
            if (e.getEntity() instanceof ServerPlayer sp) {
                PriceSync.sendAll(sp);
                AutoBuy.sendState(sp);
            }
        });
        // Dropping the player's state on logout keeps the per-player auto-buy map from growing
        // with every player who has ever joined.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent e) ->
                AutoBuy.forget(e.getEntity().getUUID()));

        // Server tick: market simulation, then price broadcast.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            // The simulation runs before the broadcast, so clients receive this tick's prices and
            // not the previous tick's.
            Market.tick(e.getServer());
            PriceSync.tick(e.getServer());
        });

        // Market commands (see MarketCommands).
        NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent e) ->
                MarketCommands.register(e.getDispatcher(), e.getBuildContext()));

        // Starter tool: a Market Terminal is handed to a player on login, once. The flag lives in the
        // player's persisted data, so it is granted only the first time.
        NeoForge.EVENT_BUS.addListener(TycoonMarket::giveStarterTerminal);
    }

    private static void giveStarterTerminal(PlayerEvent.PlayerLoggedInEvent event) {
        // Only the server-side player carries the persisted data that the flag lives in.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // When the option is off, nobody is marked. A player who joins while it is off still gets
        // a terminal once it is turned back on.
        if (!Config.GIVE_TERMINAL.get()) return;
        CompoundTag persisted = sp.getPersistentData().getCompound(Player.PERSISTED_NBT_TAG);
        if (persisted.getBoolean(GOT_TERMINAL)) return;
        // The flag is set before the item is handed out. The item still always arrives, either in
        // the inventory or dropped on the ground below.
        persisted.putBoolean(GOT_TERMINAL, true);
        // getCompound hands back a new, unattached tag when the key is absent, so without this put
        // the flag would be lost on a player's first login.
        sp.getPersistentData().put(Player.PERSISTED_NBT_TAG, persisted);
        ItemStack terminal = new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get());
        // add returns false when the stack could not be placed. Dropping it then means the
        // one-time grant is never lost.
        if (!sp.getInventory().add(terminal)) {
            sp.drop(terminal, false); // inventory full — drop it at the player's feet instead
        }
    }

    /**
     * Registered together so that a datapack reload replaces all three tables.
     */
    private static void addReloadListeners(AddReloadListenerEvent e) {
        e.addListener(PriceTable.INSTANCE);
        e.addListener(EventTable.INSTANCE);
        e.addListener(ContractTable.INSTANCE);
    }
}
