package com.obnerel.tycoonmarket.registry;

import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.terminal.TerminalMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The terminal's menu type. The client builds its side of the menu from the id and the inventory
 * alone; everything it shows arrives as payloads.
 */
public final class ModMenus {
    public static final DeferredRegister<MenuType<?>> MENUS = DeferredRegister.create(Registries.MENU, TycoonMarket.MODID);

    /**
     * The menu type gets only the window id and the player's inventory, so the client's menu
     * starts empty and is filled from payloads.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> TERMINAL =
            MENUS.register("terminal", () -> new MenuType<TerminalMenu>(TerminalMenu::new, FeatureFlags.VANILLA_SET));

    private ModMenus() {}

    /**
     * TERMINAL can be resolved only after this bus has run registration.
     */
    public static void register(IEventBus bus) {
        MENUS.register(bus);
    }
}
