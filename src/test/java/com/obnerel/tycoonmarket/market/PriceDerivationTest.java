/*
 * Boots a server over a temp world whose data pack holds five recipe files, then checks derived
 * prices and the sell cap on processed items. start writes the recipes before Host.start so the
 * server reads them, and stop shuts it down after each test. The first test drops the recipe
 * outputs from the price table and derives them again by hand-checked arithmetic. The second
 * shifts factors in the server's MarketData so the cap binds both ways, and builds recipe records
 * to see which types ProcessingCap indexes.
 */
package com.obnerel.tycoonmarket.market;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Prices derived from the server's recipes ({@link PriceDerivation}) and the sell cap they set
 * ({@link ProcessingCap}); ported from PriceGameTests and ReviewGameTests. The vanilla iron and
 * bread recipes come from a world data pack.
 */
class PriceDerivationTest {
    @TempDir
    Path tmp;

    private Host host;
    private MinecraftServer server;

    @BeforeEach
    void start() throws IOException {
        // A data pack inside the world directory, under the minecraft namespace, read when the
        // server starts.
        Path recipes = tmp.resolve("world/datapacks/vanilla/data/minecraft/recipe");
        Files.createDirectories(recipes);
        // Smelting raw iron into an ingot, nine ingots into a block, a block back into nine
        // ingots, an ingot into nine nuggets, three wheat into bread.
        Files.writeString(recipes.resolve("iron_ingot.json"), """
                {"type": "minecraft:smelting", "ingredient": {"item": "minecraft:raw_iron"},
                 "result": {"id": "minecraft:iron_ingot"}, "experience": 0.7, "cookingtime": 200}""");
        Files.writeString(recipes.resolve("iron_block.json"), """
                {"type": "minecraft:crafting_shaped", "pattern": ["###", "###", "###"],
                 "key": {"#": {"item": "minecraft:iron_ingot"}}, "result": {"id": "minecraft:iron_block"}}""");
        Files.writeString(recipes.resolve("iron_ingot_from_iron_block.json"), """
                {"type": "minecraft:crafting_shapeless", "ingredients": [{"item": "minecraft:iron_block"}],
                 "result": {"id": "minecraft:iron_ingot", "count": 9}}""");
        Files.writeString(recipes.resolve("iron_nugget.json"), """
                {"type": "minecraft:crafting_shapeless", "ingredients": [{"item": "minecraft:iron_ingot"}],
                 "result": {"id": "minecraft:iron_nugget", "count": 9}}""");
        Files.writeString(recipes.resolve("bread.json"), """
                {"type": "minecraft:crafting_shaped", "pattern": ["###"],
                 "key": {"#": {"item": "minecraft:wheat"}}, "result": {"id": "minecraft:bread"}}""");
        host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        server = host.server();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    @Test
    void pricesDerivedFromRecipes() {
        // Drop the table's entries of the recipe outputs and derive them again.
        Map<Item, PriceEntry> table = PriceTable.INSTANCE.tableOnly();
        List<Item> outputs = List.of(Items.IRON_INGOT, Items.IRON_NUGGET, Items.IRON_BLOCK, Items.BREAD);
        Map<Item, Double> known = new HashMap<>();
        Map<Item, String> cats = new HashMap<>();
        // Everything but the four outputs is passed as known, so derive must price them from their
        // ingredients.
        table.forEach((item, entry) -> {
            if (!outputs.contains(item)) {
                known.put(item, (double) entry.base());
                cats.put(item, entry.category());
            }
        });
        // The checks below expect a 10 % markup and 2 added for smelting fuel.
        var settings = new PriceDerivation.Settings(0.10, 2.0, Set.of("money"), true, 0.0);
        var out = PriceDerivation.derive(server.getRecipeManager(), server.registryAccess(), known, cats, Set.of(), settings);

        // Smelting: raw iron plus fuel, plus 10 %; crafting: the ingredients plus 10 %.
        double ingot = out.get(Items.IRON_INGOT).price();
        // (90 + 2) × 1.1 = 101.2. The block-to-ingot recipe would give 1001.88 / 9 × 1.1 ≈ 122.45,
        // so the expected value is the smelting route.
        assertEquals((90 + 2) * 1.1, ingot, 1e-6);
        // 9 × 101.2 × 1.1 = 1001.88 for the block; 101.2 / 9 × 1.1 ≈ 12.37 for a nugget.
        assertEquals(9 * ingot * 1.1, out.get(Items.IRON_BLOCK).price(), 1e-6);
        assertEquals(ingot / 9 * 1.1, out.get(Items.IRON_NUGGET).price(), 1e-6);
        // 33 / 1.1 = 30 for three wheat, so wheat is known at 10 each.
        assertEquals(33.0, out.get(Items.BREAD).price(), 1e-6);
        // The block's own category was left out of cats, so minerals has to come from what it is
        // made of.
        assertEquals("minerals", out.get(Items.IRON_BLOCK).category());
        for (Item item : outputs) {
            long committed = table.get(item).base();
            double derived = out.get(item).price();
            // Within 3 % of the committed value, or 2 for cheap items: a committed 1000 allows 30,
            // a committed 12 allows 2.
            assertTrue(Math.abs(derived - committed) <= Math.max(2, committed * 0.03), item + ": " + derived + " vs " + committed);
        }

        // A blocked item is not derived, nor is anything made only from it.
        var blocked = PriceDerivation.derive(server.getRecipeManager(), server.registryAccess(), known, cats,
                Set.of(Items.IRON_INGOT), settings);
        assertFalse(blocked.containsKey(Items.IRON_INGOT));
        assertFalse(blocked.containsKey(Items.IRON_NUGGET));
        assertTrue(blocked.containsKey(Items.BREAD));
    }

    @Test
    void processingCapBoundsSellPrices() {
        Dynamics.Params p = Dynamics.Params.fromConfig();
        // The server's live market state: factor changes made here move the quotes Market returns.
        MarketData data = Market.data(server);

        // At base prices an iron block sells for no more than the nine raw iron it is made of.
        long blockBase = Market.table(server).get(Items.IRON_BLOCK).base();
        // The last argument picks the side: false for a sell quote, true for a buy quote.
        long block = Market.quote(server, Items.IRON_BLOCK, 1, false);
        assertTrue(block <= 9 * Market.quote(server, Items.RAW_IRON, 1, true), "block sells for " + block);
        // Under the uncapped sell price of the block's base, so the cap really lowers this quote.
        assertTrue(block < Dynamics.sellUnit(p, blockBase), "the cap does not bind: " + block);
        assertEquals(block, Market.snapshot(server, Items.IRON_BLOCK).sell(), "the shown sell price differs");

        // Ingots at the floor: the block sells for no more than nine bought ingots.
        data.setFactor(p, "minecraft:iron_ingot", p.minFactor());
        long ingot = Market.quote(server, Items.IRON_INGOT, 1, true);
        block = Market.quote(server, Items.IRON_BLOCK, 1, false);
        assertTrue(block <= 9 * ingot, "block " + block + " vs nine ingots " + 9 * ingot);
        assertEquals(block, Market.snapshot(server, Items.IRON_BLOCK).sell());

        // The other way: the block at the floor, nine ingots sell for no more than it costs.
        data.reset("minecraft:iron_ingot");
        data.setFactor(p, "minecraft:iron_block", p.minFactor());
        long nine = Market.quote(server, Items.IRON_INGOT, 9, false);
        assertTrue(nine <= Market.quote(server, Items.IRON_BLOCK, 1, true), "nine ingots sell for " + nine);
        // Dirt must still sell for at least 1 with the cap in place.
        assertTrue(Market.quote(server, Items.DIRT, 1, false) >= 1, "dirt no longer sells");

        // Only vanilla processing sets a cap, not a mod's machine.
        var ore = List.of(new PriceDerivation.Slot(List.of(Items.DIAMOND_ORE), 1.0));
        var two = List.of(new PriceDerivation.Out(Items.DIAMOND, 2.0));
        var machine = new PriceDerivation.Rec("mekanism:enriching", "test:enrich", two, ore, 0.0, 1.1, null, true);
        var crafting = new PriceDerivation.Rec("minecraft:crafting", "test:craft", two, ore, 0.0, 1.1, null, true);
        List<Item> priced = List.of(Items.DIAMOND, Items.DIAMOND_ORE);
        // Only the minecraft:crafting record yields an index entry.
        assertEquals(0, ProcessingCap.index(List.of(machine), priced).size());
        assertEquals(1, ProcessingCap.index(List.of(crafting), priced).size());
        assertNotNull(Market.table(server).recipes());
        assertTrue(Market.table(server).recipes().size() >= 5, "the server's recipes are not indexed");
    }
}
