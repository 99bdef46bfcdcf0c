package com.obnerel.tycoonmarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.depot.MarketDepotBlockEntity;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.PriceEntry;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.registry.ModBlocks;
import com.obnerel.tycoonmarket.registry.ModPoi;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server side: the mod booted by the host, driven by commands and MarketAPI calls. */
class TycoonMarketTest {
    @TempDir
    Path tmp;

    private Host host;

    private Host start() {
        host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        return host;
    }

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    private static ResourceLocation id(String id) {
        return ResourceLocation.parse(id);
    }

    private long price(ItemStack stack) {
        return MarketAPI.price(host.server().overworld(), stack);
    }

    private static String joined(List<String> lines) {
        return String.join("\n", lines);
    }

    /** Blocks, items, block entity, menu, POI, creative tab, payloads, config and commands. */
    @Test
    void modLoads() {
        start();
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("tycoonmarket:market_terminal")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("tycoonmarket:market_depot")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("tycoonmarket:market_terminal")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("tycoonmarket:market_depot")));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("tycoonmarket:market_depot")));
        assertTrue(BuiltInRegistries.MENU.containsKey(id("tycoonmarket:terminal")));
        assertTrue(BuiltInRegistries.CREATIVE_MODE_TAB.containsKey(id("tycoonmarket:main")));

        // Placed blocks: the terminal is a point of interest, the depot carries its block entity.
        ServerLevel level = host.server().overworld();
        BlockPos terminal = new BlockPos(2, 64, 0);
        BlockPos depot = new BlockPos(4, 64, 0);
        // Placed through the block item, so placement takes the normal path that registers the
        // POI.
        assertTrue(level.placeBlock(host.player(), terminal, new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get())));
        assertTrue(level.placeBlock(host.player(), depot, new ItemStack(ModBlocks.MARKET_DEPOT_ITEM.get())));
        assertTrue(level.getPoiManager().existsAtPosition(ModPoi.MARKET_TERMINAL_KEY, terminal));
        assertTrue(level.getBlockEntity(depot) instanceof MarketDepotBlockEntity);

        // Payload channels both ways, the common config read, the command tree.
        assertTrue(NetworkRegistry.hasChannel(null, Payloads.TradePayload.TYPE.id()));
        assertTrue(NetworkRegistry.hasChannel(null, Payloads.RowsPayload.TYPE.id()));
        // The default spread; the price line below shows it, split half above and half below the
        // price.
        assertEquals(0.10, Config.SPREAD.get());
        assertTrue(host.server().getCommands().getDispatcher().getRoot().getChildren().stream()
                .anyMatch(n -> n.getName().equals("market")));
        assertFalse(host.command("/market events").isEmpty());
    }

    /** Item and tag entries, tradable:false, and an unpriced item priced from its recipe. */
    @Test
    void basePricesFromDatapacks() throws IOException {
        Path data = tmp.resolve("world/datapacks/test/data/test");
        Files.createDirectories(data.resolve("tags/item"));
        Files.createDirectories(data.resolve("tycoonmarket/prices"));
        // Diamond has its own entry and red_bed is marked not tradable, so both test an entry
        // winning over the tag.
        Files.writeString(data.resolve("tags/item/goods.json"),
                "{\"values\": [\"minecraft:glass_bottle\", \"minecraft:red_bed\", \"minecraft:diamond\"]}");
        Files.writeString(data.resolve("tycoonmarket/prices/test.json"), """
                {"entries": [
                  {"tag": "#test:goods", "price": 777, "category": "test"},
                  {"item": "minecraft:red_bed", "tradable": false},
                  {"item": "tycoonmarket:market_depot", "tradable": false}
                ]}""");
        // A file with a bad entry is skipped whole, its good entries too.
        Files.writeString(data.resolve("tycoonmarket/prices/bad.json"), """
                {"entries": [
                  {"item": "minecraft:glass_bottle", "price": 555},
                  {"item": "minecraft:diamond", "price": 0}
                ]}""");
        start();
        var table = Market.table(host.server());

        // An item entry, a tag entry for an item without one, the item entry winning over the tag.
        assertEquals(2500, table.get(Items.DIAMOND).base());
        assertEquals("minerals", table.get(Items.DIAMOND).category());
        PriceEntry bottle = table.get(BuiltInRegistries.ITEM.get(ResourceLocation.withDefaultNamespace("glass_bottle")));
        assertNotNull(bottle, "tag entry not applied");
        assertEquals(777, bottle.base(), "an entry of a skipped file was taken");
        assertEquals(PriceEntry.Source.TAG, bottle.source());

        // tradable:false: from the mod's own data and from the test pack, even against a tag or a recipe.
        ServerLevel level = host.server().overworld();
        assertFalse(MarketAPI.isTradable(level, new ItemStack(Items.BEDROCK)));
        assertFalse(MarketAPI.isTradable(level, new ItemStack(Items.RED_BED)));
        assertFalse(MarketAPI.isTradable(level, new ItemStack(ModBlocks.MARKET_DEPOT_ITEM.get())));

        // The terminal has no entry: 5 iron ingots, a glass pane, 2 emeralds and a redstone, plus 10 %.
        PriceEntry terminal = table.get(ModBlocks.MARKET_TERMINAL_ITEM.get());
        assertNotNull(terminal, "terminal not priced from its recipe");
        assertEquals(PriceEntry.Source.RECIPE, terminal.source());
        // In cents: 505 + 2 + 2000 + 20 = 2527, times 1.1 ≈ 2780; the delta of 6 allows for
        // rounding.
        double parts = 5 * 101 + 2 + 2 * 1000 + 20;
        assertEquals(parts * 1.1, terminal.base(), 6);
        assertEquals(terminal.base(), MarketAPI.basePrice(level, new ItemStack(ModBlocks.MARKET_TERMINAL_ITEM.get())));
    }

    /** Buying raises the price, selling lowers it, and the market is saved with the world. */
    @Test
    void tradesMovePricesAndAreSaved() {
        start();
        ServerLevel level = host.server().overworld();
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        long before = price(diamond);
        assertEquals(2500, before);

        MarketAPI.recordTrade(level, diamond, 64, true);
        long up = price(diamond);
        assertTrue(up > before, "buying did not raise the price: " + up);
        MarketAPI.recordTrade(level, diamond, 128, false);
        long down = price(diamond);
        assertTrue(down < before, "selling did not lower the price: " + down);
        // Volume counts only the 128 sold; the 64 bought add nothing.
        assertEquals(128, MarketAPI.volumeToday(level, diamond));
        host.tick(40);
        // Taken after the ticks, so this is the value the restarted server must load.
        long saved = price(diamond);

        host.stop();
        // Same temp directory, so the restart loads the saved world.
        start();
        assertEquals(saved, price(diamond), "price lost across a restart");
        assertEquals(128, MarketAPI.volumeToday(host.server().overworld(), diamond));
    }

    /** /market price with an item argument, with the item in hand, and for an untraded item. */
    @Test
    void priceCommand() {
        start();
        String line = joined(host.command("/market price minecraft:diamond"));
        // Spread 0.10 on $25.00: buy $26.25 (+5 %), sell $23.75 (−5 %).
        assertTrue(line.contains("Diamond: $25.00 (buy $26.25, sell $23.75, base $25.00"), line);

        host.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND, 3));
        // Holding 3 diamonds gives the same per-unit line as naming the item.
        assertEquals(line, joined(host.command("/market price")));

        MarketAPI.recordTrade(host.server().overworld(), new ItemStack(Items.DIAMOND), 64, true);
        assertFalse(joined(host.command("/market price minecraft:diamond")).contains("Diamond: $25.00 "),
                "the price line does not follow the market");
        assertTrue(joined(host.command("/market price minecraft:bedrock")).contains("is not traded here"));
    }

    /** /market export writes every tradable item as CSV into the server directory. */
    @Test
    void exportCommand() throws IOException {
        start();
        String reply = joined(host.command("/market export"));
        // The file lands in the server directory, the temp root, not in the world folder.
        Path csv = tmp.resolve("tycoonmarket_prices.csv");
        assertTrue(Files.isRegularFile(csv), "no CSV in the server directory; told: " + reply);

        List<String> lines = Files.readAllLines(csv);
        assertEquals("item,mod,base_cents,category,source,terminal,origin", lines.get(0));
        int tradable = Market.table(host.server()).tradable().size();
        // One header line plus one line per tradable item.
        assertEquals(tradable + 1, lines.size());
        assertTrue(reply.contains(tradable + " prices"), reply);
        assertTrue(lines.contains("minecraft:diamond,minecraft,2500,minerals,table,true,"));
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("tycoonmarket:market_terminal,tycoonmarket,")
                && l.contains(",recipe,false,")), "terminal line missing");
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("minecraft:bedrock,")));
        // A limit of -1 keeps trailing empty fields, so the empty origin column still counts as
        // one of the 7.
        lines.forEach(l -> assertEquals(7, l.split(",", -1).length, l));
    }

    /** /market reset [item] brings one price, or all, back to base. */
    @Test
    void resetCommand() {
        start();
        ServerLevel level = host.server().overworld();
        ItemStack diamond = new ItemStack(Items.DIAMOND);
        ItemStack emerald = new ItemStack(Items.EMERALD);
        MarketAPI.recordTrade(level, diamond, 64, true);
        MarketAPI.recordTrade(level, emerald, 64, false);
        long emeraldMoved = price(emerald);
        // Emerald's base is 1000 cents, so selling must take it below that.
        assertTrue(price(diamond) > 2500 && emeraldMoved < 1000);

        assertFalse(host.command("/market reset minecraft:diamond").isEmpty());
        assertEquals(2500, price(diamond));
        assertEquals(emeraldMoved, price(emerald), "resetting one item moved another");

        // A fresh trade after the single reset, so the full reset has moved prices to undo.
        MarketAPI.recordTrade(level, diamond, 10, true);
        host.command("/market reset");
        assertEquals(2500, price(diamond));
        assertEquals(1000, price(emerald));
    }
}
