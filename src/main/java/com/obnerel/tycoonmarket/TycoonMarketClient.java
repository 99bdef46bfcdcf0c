/*
 * Wires the client side: it registers the client config and its config screen, the auto-buy toggle
 * key, the terminal screen and a per-tick hook. Each client tick runs ClientAutoBuy first, then,
 * only if litematica is loaded, the nested Litematica helper, which adds the end-to-end step when
 * forgematica_printer is also present. Both mod checks are made once at construction and captured
 * by the tick lambda, so they are not repeated each tick.
 */
package com.obnerel.tycoonmarket;

import com.obnerel.tycoonmarket.client.ClientAutoBuy;
import com.obnerel.tycoonmarket.client.TerminalScreen;
import com.obnerel.tycoonmarket.client.compat.AutoBuyE2E;
import com.obnerel.tycoonmarket.client.compat.LitematicaAutoBuy;
import com.obnerel.tycoonmarket.registry.ModMenus;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = TycoonMarket.MODID, dist = Dist.CLIENT)
public class TycoonMarketClient {
    public TycoonMarketClient(IEventBus modBus, ModContainer container) {
        // Local client preferences.
        container.registerConfig(ModConfig.Type.CLIENT, ClientConfig.SPEC);
        // Supplying ConfigurationScreen::new lets the mod list open NeoForge's generated screen
        // for the registered configs.
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Keybind that toggles auto-buy.
        modBus.addListener(RegisterKeyMappingsEvent.class, e -> e.register(ClientAutoBuy.TOGGLE));
        // Litematica compat runs only when litematica is loaded; the end-to-end test additionally needs
        // forgematica_printer.
        boolean litematica = ModList.get().isLoaded("litematica");
        // Because of the short-circuit, printer is false whenever litematica is absent.
        boolean printer = litematica && ModList.get().isLoaded("forgematica_printer");
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> {
            Minecraft mc = Minecraft.getInstance();
            ClientAutoBuy.tick(mc);
            if (litematica) {
                Litematica.tick(mc, printer);
            }
        });
        // Reset the client auto-buy state on logout.
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> ClientAutoBuy.reset());
    }

    /** Isolated so the optional compat classes never load when litematica is absent. */
    private static final class Litematica {
        /**
         * Starts true and is only ever cleared, so after one linkage failure the end-to-end step
         * is skipped for the rest of the session.
         */
        private static boolean e2e = true;

        static void tick(Minecraft mc, boolean printer) {
            LitematicaAutoBuy.tick(mc);
            if (printer && e2e) {
                // Only LinkageError is caught, such as NoClassDefFoundError when AutoBuyE2E cannot
                // be linked; other exceptions still reach the tick.
                try {
                    AutoBuyE2E.tick(mc);
                } catch (LinkageError err) {
                    e2e = false; // degrade once instead of crashing the client tick
                    TycoonMarket.LOGGER.warn("Tycoon Market: auto-buy end-to-end test unavailable: {}", err.toString());
                }
            }
        }
    }

    @EventBusSubscriber(modid = TycoonMarket.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static class ClientModBusEvents {
        @SubscribeEvent
        static void registerScreens(RegisterMenuScreensEvent event) {
            // Registered on the mod bus at client startup, so every TERMINAL menu the server opens
            // gets a new TerminalScreen.
            event.register(ModMenus.TERMINAL.get(),
                    (menu, inventory, title) -> new TerminalScreen(menu, inventory, title));
        }
    }
}
