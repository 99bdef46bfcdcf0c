/*
 * Adds a gold price line to each item tooltip on the client, reading the cent price for the item
 * from ClientPrices and formatting it with MoneyAPI. A line appears only when the config option is
 * on, the stack passes PriceTable.isPlain and the cached price is positive. The cache is emptied
 * on logout so prices from one server never show on another.
 */
package com.obnerel.tycoonmarket.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.market.PriceTable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Hover-Preise aus dem Clientcache; nur für schlichte Stacks. */
@EventBusSubscriber(modid = "tycoonmarket", value = Dist.CLIENT)
public final class PriceTooltip {

    private PriceTooltip() {}

    @SubscribeEvent
    static void tooltip(ItemTooltipEvent event) {
        if (!Config.TOOLTIP_SHOW_PRICE.get()) {
            return;
        }
        ItemStack stack = event.getItemStack();
        if (!PriceTable.isPlain(stack)) {
            return;
        }
        long cents = ClientPrices.price(stack.getItem());
        // ClientPrices returns 0 for items it has no entry for, so zero or less means no line.
        if (cents <= 0) {
            return;
        }
        event.getToolTip().add(Component.translatable(
                "tycoonmarket.tooltip.price", MoneyAPI.format(cents)).withStyle(ChatFormatting.GOLD));
        // With shift held, 3 diamonds at 250 cents each show a second line with 750 cents.
        if (stack.getCount() > 1) {
            if (Screen.hasShiftDown()) {
                // Mit Shift: Wert des ganzen Stacks
                event.getToolTip().add(Component.translatable(
                        "tycoonmarket.tooltip.stack",
                        stack.getCount(), MoneyAPI.format(cents * stack.getCount())).withStyle(ChatFormatting.GRAY));
            }
        }
    }

    /** Beim Abmelden den Cache wegwerfen — er gehört zum Server. */
    @SubscribeEvent
    static void leave(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientPrices.clear();
    }
}
