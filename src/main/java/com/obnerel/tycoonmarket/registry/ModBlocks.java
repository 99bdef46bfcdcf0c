/*
 * Registers the terminal and depot blocks and one BlockItem for each under the same id, through
 * two deferred registers that register must attach to the mod event bus. The item suppliers call
 * get() on the block holders, which NeoForge can resolve because it fills the block registry
 * before the item registry. Both blocks share one set of properties from properties().
 */
package com.obnerel.tycoonmarket.registry;

import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.depot.MarketDepotBlock;
import com.obnerel.tycoonmarket.terminal.MarketTerminalBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The mod's two blocks, the Market Terminal and the Market Depot, and their block items.
 */
public final class ModBlocks {
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, TycoonMarket.MODID);
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, TycoonMarket.MODID);

    public static final DeferredHolder<Block, MarketTerminalBlock> MARKET_TERMINAL =
            BLOCKS.register("market_terminal", () -> new MarketTerminalBlock(properties()));
    public static final DeferredHolder<Block, MarketDepotBlock> MARKET_DEPOT =
            BLOCKS.register("market_depot", () -> new MarketDepotBlock(properties()));

    /**
     * Each BlockItem places the block of the same name; the item and block ids match.
     */
    public static final DeferredHolder<Item, BlockItem> MARKET_TERMINAL_ITEM =
            ITEMS.register("market_terminal", () -> new BlockItem(MARKET_TERMINAL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MARKET_DEPOT_ITEM =
            ITEMS.register("market_depot", () -> new BlockItem(MARKET_DEPOT.get(), new Item.Properties()));

    private ModBlocks() {}

    /** Both blocks are metal machines: as hard as a furnace, metal sounds. */
    private static BlockBehaviour.Properties properties() {
        // strength(3.5f) sets both the breaking time and the blast resistance to 3.5.
        return BlockBehaviour.Properties.of().strength(3.5f).sound(SoundType.METAL);
    }

    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
