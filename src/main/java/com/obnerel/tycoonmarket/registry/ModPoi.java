package com.obnerel.tycoonmarket.registry;

import com.obnerel.tycoonmarket.TycoonMarket;

import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The Market Terminal as a point of interest, so auto-buy finds the nearest terminal through the
 * level's POI storage instead of scanning blocks.
 */
public final class ModPoi {
    public static final DeferredRegister<PoiType> POI_TYPES =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, TycoonMarket.MODID);

    public static final ResourceKey<PoiType> MARKET_TERMINAL_KEY = ResourceKey.create(
            Registries.POINT_OF_INTEREST_TYPE, ResourceLocation.fromNamespaceAndPath(TycoonMarket.MODID, "market_terminal"));

    /** The terminal has a single block state; no tickets, nobody claims it. */
    public static final DeferredHolder<PoiType, PoiType> MARKET_TERMINAL = POI_TYPES.register("market_terminal",
            () -> new PoiType(Set.of(ModBlocks.MARKET_TERMINAL.get().defaultBlockState()), 0, 1));

    private ModPoi() {}

    public static void register(IEventBus bus) {
        POI_TYPES.register(bus);
    }
}
