/*
 * Runs a world through a Host with the client attached and checks the market mod's client side. It
 * covers the auto-buy key, buying what a Litematica placement still lacks while the Printer hotkey
 * is held, market prices in item tooltips and the price diff sent to clients, common and client
 * settings with the config screen, and config files read from disk. Each test calls start() for a
 * fresh Host in its own temp folder. stop() then shuts that host down and resets the shift key,
 * print key, schematic placements and config values, which are static and would otherwise carry
 * into the next test.
 */
package com.obnerel.tycoonmarket.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.ClientConfig;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.network.PriceSync;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.terminal.AutoBuy;

import fi.dy.masa.litematica.data.DataManager;
import fi.dy.masa.litematica.schematic.LitematicaSchematic;
import fi.dy.masa.litematica.schematic.placement.SchematicPlacement;
import fi.dy.masa.litematica.selection.AreaSelection;
import fi.dy.masa.litematica.selection.Box;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.aleksilassila.litematica.printer.config.Hotkeys;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.ModContainer;
import net.neoforged.host.Host;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The attached client: auto-buy key and Litematica printing, price tooltips, settings. */
class ClientTest {
    /**
     * JUnit gives each test a new directory, so every world and its config folder start empty.
     */
    @TempDir
    Path tmp;

    /**
     * Set only by start(); it stays null when a test fails before starting, which is why stop()
     * checks it first.
     */
    private Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
        // The settings below are global, not per host, so each one changed by a test is put back
        // to the value the other tests expect.
        Screen.setShiftDown(false);
        Hotkeys.PRINT.getKeybind().setPressed(false);
        DataManager.getSchematicPlacementManager().getAllSchematicsPlacements().clear();
        Config.TERMINAL_EXCLUDED_ITEMS.set(Config.TERMINAL_EXCLUDED_ITEMS.getDefault());
        Config.TOOLTIP_SHOW_PRICE.set(true);
        Config.AUTOBUY_ENABLED.set(true);
        Config.MULTIPLIER.set(Config.MULTIPLIER.getDefault());
        Config.GIVE_TERMINAL.set(false);
        ClientConfig.AUTOBUY_INTERVAL_TICKS.set(ClientConfig.AUTOBUY_INTERVAL_TICKS.getDefault());
    }

    private MinecraftServer start() {
        // The third argument names the extra set loaded with the world, here Litematica, which the
        // printing test needs for placements and the Printer hotkey.
        host = Host.start(tmp.resolve("world"), "Dev", Set.of("litematica"));
        return host.server();
    }

    private static List<String> tooltip(Item item, int count) {
        return Minecraft.getInstance().tooltip(new ItemStack(item, count)).stream().map(Component::getString).toList();
    }

    private int carried(Item item) {
        // Counts the item across the whole player inventory, not only the hand.
        return host.player().getInventory().countItem(item);
    }

    /** The key switches auto-buy; while the Printer prints, what the schematic still needs is bought. */
    @Test
    void keyAndLitematicaPrinting() {
        MinecraftServer server = start();
        // The click happens on the client, and the following tick lets the server see it, so both
        // the server's flag and the client's are expected to be on.
        ClientAutoBuy.TOGGLE.click();
        host.tick(1);
        assertTrue(AutoBuy.isOn(host.player()));
        assertTrue(ClientAutoBuy.on());
        // Gives the player money so the purchases later in the test can be paid.
        host.command("/money give @s 1000");

        // Four stone bricks beside the player, saved as a schematic; three are taken away again.
        ServerLevel level = server.overworld();
        // from and to span x=2, y 64..65, z 0..1, a wall of four blocks.
        BlockPos from = new BlockPos(2, 64, 0);
        BlockPos to = new BlockPos(2, 65, 1);
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            level.setBlockAndUpdate(pos, Blocks.STONE_BRICKS.defaultBlockState());
        }
        AreaSelection area = new AreaSelection();
        area.addSubRegionBox(new Box(from, to, "wall"), false);
        // Captures all four stone bricks into the schematic before any are removed.
        LitematicaSchematic schematic = LitematicaSchematic.createFromWorld(level, area,
                new LitematicaSchematic.SchematicSaveInfo(false, false), "Dev", s -> {});
        // Removes the upper two, (2,65,0) and (2,65,1); the next removal takes (2,64,1), leaving
        // only (2,64,0) and three blocks missing.
        for (BlockPos pos : BlockPos.betweenClosed(from.above(), to)) {
            level.removeBlock(pos, false);
        }
        level.removeBlock(from.offset(0, 0, 1), false);
        // Anchored at from, so the schematic lines up exactly with the blocks it was taken from.
        DataManager.getSchematicPlacementManager().addSchematicPlacement(
                SchematicPlacement.createFor(schematic, from, "wall", true, true), false);

        // Placed but not printing: nothing is asked for.
        host.tick(2 * ClientAutoBuy.interval());
        // Two auto-buy intervals with the print key up must buy nothing: buying is tied to
        // printing, not to the placement alone.
        assertEquals(0, carried(Items.STONE_BRICKS));
        Hotkeys.PRINT.getKeybind().setPressed(true);
        long before = MoneyAPI.balance(host.player());
        host.tick(2 * ClientAutoBuy.interval());
        // The three were bought and the Printer placed them: the wall stands again, none is left over.
        assertEquals(Market.quote(server, Items.STONE_BRICKS, 3, true), before - MoneyAPI.balance(host.player()));
        for (BlockPos pos : BlockPos.betweenClosed(from, to)) {
            assertTrue(level.getBlockState(pos).is(Blocks.STONE_BRICKS), "not printed: " + pos);
        }
        // Zero bricks carried means the Printer used every brick that was bought.
        assertEquals(0, carried(Items.STONE_BRICKS));

        // The key again: off on both sides.
        ClientAutoBuy.TOGGLE.click();
        // Another tick for the second click to reach the server.
        host.tick(1);
        assertFalse(AutoBuy.isOn(host.player()));
        assertFalse(ClientAutoBuy.on());
    }

    /** The client gets the prices at join and with later changes; the tooltip shows them. */
    @Test
    void pricesInTooltips() {
        MinecraftServer server = start();
        // The per-unit price; the tooltip line must show it, not a total for the 10 held.
        long each = Market.quote(server, Items.DIAMOND, 1, false);
        assertEquals("Market: " + MoneyAPI.format(each) + " each", tooltip(Items.DIAMOND, 10).get(1));
        assertEquals(2, tooltip(Items.DIAMOND, 10).size());
        Screen.setShiftDown(true);
        // With shift held a third line gives the stack total, here each times 10.
        assertEquals("Stack of 10: " + MoneyAPI.format(each * 10), tooltip(Items.DIAMOND, 10).get(2));
        // Bedrock is not traded, so its tooltip has only the name line.
        assertEquals(1, tooltip(Items.BEDROCK, 1).size());

        // Recording 64 diamonds with false must lower the quote, which the next assertion checks.
        MarketAPI.recordTrade(server.overworld(), new ItemStack(Items.DIAMOND), 64, false);
        long lower = Market.quote(server, Items.DIAMOND, 1, false);
        assertTrue(lower < each);
        // The new price is only expected in the tooltip after 200 server ticks, so the client is
        // not updated at the moment of the trade.
        host.tick(200);
        assertEquals("Market: " + MoneyAPI.format(lower) + " each", tooltip(Items.DIAMOND, 1).get(1));
    }

    /** Only changed prices are sent; an item no longer traded is cleared, the rest stays on the client. */
    @Test
    void priceSyncSendsChangesOnly() {
        MinecraftServer server = start();
        // Item-to-price map; its diamond entry must equal a one-unit quote.
        Map<Item, Long> before = PriceSync.current(server);
        assertEquals(before.get(Items.DIAMOND), Market.quote(server, Items.DIAMOND, 1, false));
        // An unchanged market gives an empty diff, and a null previous map also gives an empty
        // diff because the client already got the full map at join.
        assertTrue(PriceSync.diff(before, PriceSync.current(server)).isEmpty());
        assertTrue(PriceSync.diff(null, before).isEmpty(), "the join snapshot already has everything");

        Market.recordTrade(server, Items.DIAMOND, 64, true);
        Map<Item, Long> after = PriceSync.current(server);
        List<Payloads.PriceEntryInfo> changes = PriceSync.diff(before, after);
        assertTrue(changes.contains(new Payloads.PriceEntryInfo(Items.DIAMOND, after.get(Items.DIAMOND))));
        // Only a small part of the map may change after one diamond trade, under a quarter of its
        // entries.
        assertTrue(changes.size() < before.size() / 4, changes.size() + " of " + before.size() + " changed");

        Config.TERMINAL_EXCLUDED_ITEMS.set(List.of("minecraft:sand"));
        // Excluding sand must show up in the diff as a sand entry with price 0, which clears it on
        // the client.
        assertTrue(PriceSync.diff(after, PriceSync.current(server)).contains(new Payloads.PriceEntryInfo(Items.SAND, 0L)));
        // Taken before the sync so it can be compared after it: emerald is not in the diff and
        // must keep its line.
        String emerald = tooltip(Items.EMERALD, 1).get(1);
        host.tick(200);
        assertEquals(1, tooltip(Items.SAND, 1).size());
        assertEquals("Market: " + MoneyAPI.format(after.get(Items.DIAMOND)) + " each", tooltip(Items.DIAMOND, 1).get(1));
        assertEquals(emerald, tooltip(Items.EMERALD, 1).get(1));
    }

    /** Common and client settings take effect; the client offers a config screen. */
    @Test
    void settingsAndConfigScreen() throws ReflectiveOperationException {
        MinecraftServer server = start();
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        // The tests expect a base price of 5000 for a diamond with this multiplier, the same
        // figure the config-file test reaches.
        Config.MULTIPLIER.set(2.0);
        assertEquals(5000, MarketAPI.basePrice(server.overworld(), diamond));
        Config.TOOLTIP_SHOW_PRICE.set(false);
        assertEquals(1, tooltip(Items.DIAMOND, 1).size());
        Config.AUTOBUY_ENABLED.set(false);
        // With auto-buy off in the common config the command is refused with exactly this one
        // line.
        assertEquals(List.of("Auto-buy is disabled on this server."), host.command("/market autobuy on"));

        // The client's own interval, never below the server's minimum.
        ClientConfig.AUTOBUY_INTERVAL_TICKS.set(100);
        assertEquals(100, ClientAutoBuy.interval());
        ClientConfig.AUTOBUY_INTERVAL_TICKS.set(5);
        // Here interval() behaves as the larger of the client setting and the server's minimum:
        // 100 is kept, 5 becomes the minimum.
        assertEquals(Config.AUTOBUY_MIN_REQUEST_TICKS.get(), ClientAutoBuy.interval());

        // The mod list's config button: the screen factory the client mod registered.
        ModContainer mod = ClientTest.<Map<String, ModContainer>>field(Host.class, null, "MODS").get("tycoonmarket");
        Object factory = ClientTest.<Map<Class<?>, Object>>field(ModContainer.class, mod, "extensionPoints")
                .get(IConfigScreenFactory.class);
        Screen parent = new TitleScreen();
        Minecraft mc = Minecraft.getInstance();
        // Opens the screen with a title screen as parent; closing it must put that same parent
        // back.
        mc.setScreen(((IConfigScreenFactory) factory).createScreen(mod, parent));
        assertInstanceOf(ConfigurationScreen.class, mc.screen);
        mc.screen.onClose();
        assertSame(parent, mc.screen);
    }

    /** The config files beside the world folder are read at the start and again when changed. */
    @Test
    void configFilesReadAtStartAndWhenChanged() throws IOException {
        // The config folder sits beside the world folder under the temp directory, where the host
        // reads it at start.
        Path common = tmp.resolve("config/tycoonmarket-common.toml");
        Files.createDirectories(common.getParent());
        // The inline TOML comment must be tolerated; giveTerminal gives the player one terminal on
        // first join, and the multiplier gives the same 5000 diamond price as in the settings
        // test.
        Files.writeString(common, "[starter]\ngiveTerminal = true # first join\n[prices]\nmultiplier = 2.0\n");
        // A tab-indented interval of 1 is below the allowed range; the test expects it replaced by
        // INTERVAL_MIN.
        Files.writeString(tmp.resolve("config/tycoonmarket-client.toml"), "[autobuy]\n\tintervalTicks = 1\n");
        MinecraftServer server = start();
        assertEquals(1, carried(ModBlocks.MARKET_TERMINAL_ITEM.get()));
        assertEquals(5000, MarketAPI.basePrice(server.overworld(), new ItemStack(Items.DIAMOND)));
        assertEquals(ClientConfig.INTERVAL_MIN, ClientConfig.AUTOBUY_INTERVAL_TICKS.get(), "taken out of its range");

        host.command("/market autobuy on");
        host.tick(1);
        assertTrue(ClientAutoBuy.on());
        Files.writeString(common, "[autobuy]\nenabled = false\n");
        // Moves the modification time two seconds ahead so the rewritten file counts as changed
        // even if the write lands in the same clock tick as the first read.
        Files.setLastModifiedTime(common, FileTime.fromMillis(System.currentTimeMillis() + 2000));
        host.tick(20);
        // Within 20 ticks the server must reread the file and tell the client that auto-buy is
        // off.
        assertFalse(ClientAutoBuy.on(), "the client was not sent the new auto-buy state");
        assertEquals(List.of("Auto-buy is disabled on this server."), host.command("/market autobuy on"));
    }

    /** A private field of the host's mod loading, which offers no getter for it. */
    @SuppressWarnings("unchecked")
    private static <T> T field(Class<?> owner, Object of, String name) throws ReflectiveOperationException {
        // getDeclaredField finds private fields of owner only, not of its superclasses;
        // setAccessible opens it for reading, and of is null for a static field.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(of);
    }
}
