/*
 * Registers the depot's block entity type and an item handler capability for it. register must be
 * given the mod event bus so that both the deferred register and the capability listener are
 * attached. The type's supplier calls ModBlocks.MARKET_DEPOT.get(), so it runs only after the
 * block registry has been filled.
 */
package com.obnerel.tycoonmarket.registry;

import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.depot.MarketDepotBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The depot's block entity, and the item handler it offers pipes and hoppers.
 */
public final class ModBlockEntities {
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, TycoonMarket.MODID);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MarketDepotBlockEntity>> MARKET_DEPOT =
            BLOCK_ENTITIES.register("market_depot", () -> BlockEntityType.Builder
                    .of(MarketDepotBlockEntity::new, ModBlocks.MARKET_DEPOT.get()).build(null));

    private ModBlockEntities() {}

    public static void register(IEventBus bus) {
        BLOCK_ENTITIES.register(bus);
        bus.addListener(ModBlockEntities::registerCapabilities);
    }

    /** Every side of a depot takes goods in and gives nothing back. */
    private static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The lambda ignores side, so every side, and a null side, gets what depot.insertOnly()
        // returns.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, MARKET_DEPOT.get(),
                (depot, side) -> depot.insertOnly());
    }
}
