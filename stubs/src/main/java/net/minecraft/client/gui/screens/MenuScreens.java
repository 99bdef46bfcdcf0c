// Stand-in for Minecraft 1.21.1 (net.minecraft.client.gui.screens.MenuScreens): a map from menu type to screen constructor.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    /** Stub-internal: called by RegisterMenuScreensEvent.register. */
    public static <M extends AbstractContainerMenu, U extends Screen> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> constructor) {
        SCREENS.put(type, constructor);
    }

    /** Opens the screen registered for the type with a fresh client-side menu; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractContainerMenu> boolean create(MenuType<T> type, Minecraft mc, int id, Component title) {
        ScreenConstructor<T, ?> constructor = (ScreenConstructor<T, ?>) SCREENS.get(type);
        if (constructor == null) {
            return false;
        }
        constructor.fromPacket(title, type, mc, id);
        return true;
    }

    /** The real bound is {@code U extends Screen & MenuAccess<T>}; javac cannot infer it for the project's implicit lambda, so U is only a Screen here. */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen> {
        U create(T menu, Inventory inventory, Component title);

        default void fromPacket(Component title, MenuType<T> type, Minecraft mc, int id) {
            Inventory inventory = mc.player.getInventory();
            T menu = type.create(id, inventory);
            mc.player.containerMenu = menu;
            mc.setScreen(create(menu, inventory, title));
        }
    }
}
