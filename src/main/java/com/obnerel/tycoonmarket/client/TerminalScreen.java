/*
 * Draws the market terminal from client-side data in ClientMarket: a filtered, sorted and
 * scrollable list of rows, a bar chart of the selected item's history, trade buttons, and a view
 * of the day's contracts. init builds the buttons for the current category, sort and selection.
 * Every change to those, and every change of ClientMarket.version() that containerTick notices,
 * goes through rebuildWidgets, which runs init and so refresh again. Buttons and clicks only send
 * payloads to the server; answers arrive as new ClientMarket data or through showResult. The
 * static preset fields are copied into the instance fields when a screen is built, so a preset
 * applies to the next screen opened.
 */
package com.obnerel.tycoonmarket.client;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.terminal.TerminalMenu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Der Bildschirm des Markt-Terminals: Liste der Waren mit Kauf- und
 * Verkaufspreis, Kategorie, Sortierung, Verlaufsgrafik der gewählten Ware,
 * Kauf und Verkauf, und die Tagesaufträge. Gezeichnet wird nur mit Flächen und
 * Text, ohne Textur.
 */
public class TerminalScreen extends AbstractContainerScreen<TerminalMenu> {
    /** Sortierschlüssel, wie die Aufrufer sie nennen. */
    static final List<String> SORTS = List.of("NAME", "BUY");
    /**
     * The list shows ROWS rows of ROW_HEIGHT pixels, starting LIST_TOP pixels below the panel's
     * top; mouseClicked, renderLabels, the chart and the trade buttons all take their positions
     * from these three. Example: rows cover y 36 to 144, and the chart starts at 144 + 4 = 148.
     */
    private static final int ROWS = 9;
    private static final int ROW_HEIGHT = 12;
    private static final int LIST_TOP = 36;
    /** Wie viele Tage die Grafik zeigt. */
    private static final int HISTORY_DAYS = 30;

    // Voreinstellung für den nächsten Bildschirm (siehe preset).
    private static String presetCategory = "";
    private static String presetSort = "NAME";
    private static boolean presetDescending;

    /**
     * These are read once at construction, so a later preset call does not change a screen that is
     * already open.
     */
    private String category = presetCategory;
    private String sort = presetSort;
    private boolean descending = presetDescending;
    private List<Payloads.Row> shown = List.of();
    /**
     * Index in shown of the first visible row; refresh and mouseScrolled keep it between 0 and
     * shown.size() - ROWS.
     */
    private int scroll;
    private Item selected;
    /**
     * containerTick compares this with ClientMarket.version(), and refresh stores the current
     * value here.
     */
    private int seenVersion = -1;
    private Component result;
    private boolean resultOk;

    public TerminalScreen(TerminalMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        // AbstractContainerScreen centres the panel from these sizes when it sets leftPos and
        // topPos in super.init().
        this.imageWidth = 256;
        this.imageHeight = 230;
    }

    /** Kategorie, Sortierung und Richtung, mit denen der nächste Bildschirm öffnet. */
    public static void preset(String category, String sort, boolean descending) {
        presetCategory = category;
        presetSort = sort;
        presetDescending = descending;
    }

    /** Das Ergebnis der letzten Handlung: grün, wenn sie durchging, sonst rot. */
    public void showResult(Component message, boolean ok) {
        this.result = message;
        this.resultOk = ok;
    }

    @Override
    protected void init() {
        super.init();
        // refresh runs before any button is built, so shown and scroll match the current category
        // and sort. Every rebuildWidgets call passes through here.
        refresh();
        int x = leftPos + 4;
        int y = topPos + 18;
        addRenderableWidget(Button.builder(categoryLabel(), b -> {
            List<String> all = categories();
            // Steps to the next category and wraps to "" after the last. categories() always
            // contains the current category, so indexOf is never -1. Example: with ["", "food",
            // "#mine", "#contracts"], "#contracts" at index 3 gives (3 + 1) % 4 = 0, which is "".
            category = all.get((all.indexOf(category) + 1) % all.size());
            scroll = 0;
            rebuildWidgets();
        }).bounds(x, y, 100, 14).build());
        addRenderableWidget(Button.builder(Component.translatable("tycoonmarket.screen.sort." + sort.toLowerCase()), b -> {
            // Toggles between NAME and BUY. A sort that is not in SORTS gives indexOf -1, so the
            // next sort is SORTS.get(0), NAME.
            sort = SORTS.get((SORTS.indexOf(sort) + 1) % SORTS.size());
            rebuildWidgets();
        }).bounds(x + 104, y, 60, 14).build());
        addRenderableWidget(Button.builder(Component.literal(descending ? "\u2193" : "\u2191"), b -> {
            descending = !descending;
            rebuildWidgets();
        }).bounds(x + 168, y, 16, 14).build());
        // The contracts view has no trade buttons. It gets one deliver button for each unfinished
        // contract, level with that contract's text.
        if (category.equals("#contracts")) {
            Payloads.ContractsPayload contracts = ClientMarket.contracts();
            if (contracts != null) {
                int row = 0;
                for (Payloads.ContractInfo contract : contracts.contracts()) {
                    if (!contract.done()) {
                        // Each button keeps the day and index from the payload that was current
                        // when the widgets were built.
                        addRenderableWidget(Button.builder(Component.translatable("tycoonmarket.screen.deliver"),
                                b -> PacketDistributor.sendToServer(
                                        new Payloads.DeliverPayload(contracts.day(), contract.index())))
                                .bounds(leftPos + imageWidth - 60, topPos + LIST_TOP + row * 2 * ROW_HEIGHT, 56, 14)
                                .build());
                    }
                    // Finished contracts also advance the row, so each button stays beside its
                    // text in renderContracts, which also moves down two ROW_HEIGHT per contract.
                    row++;
                }
            }
            return;
        }
        // Trade buttons appear only while the selected item still has a row in
        // ClientMarket.rows().
        Payloads.Row row = selected == null ? null : ClientMarket.rows().get(selected);
        if (row == null) {
            return;
        }
        // Places the buttons under the chart. The chart runs from 144 + 4 = 148 to 196, and 144 +
        // 56 = 200 leaves a 4-pixel gap.
        int by = topPos + LIST_TOP + ROWS * ROW_HEIGHT + 56;
        addRenderableWidget(Button.builder(Component.translatable("tycoonmarket.screen.buy", 1),
                b -> trade(Payloads.TradePayload.BUY, 1)).bounds(x, by, 46, 14).build());
        // The second buy button orders one full stack of the item, for example 64 or 16.
        int stack = new ItemStack(row.item()).getMaxStackSize();
        addRenderableWidget(Button.builder(Component.translatable("tycoonmarket.screen.buy", stack),
                b -> trade(Payloads.TradePayload.BUY, stack)).bounds(x + 48, by, 46, 14).build());
        // The sell buttons send the SELL_ONE, SELL_STACK or SELL_ALL code in place of a count.
        addRenderableWidget(Button.builder(Component.translatable("tycoonmarket.screen.sell_one"),
                b -> trade(Payloads.TradePayload.SELL, Payloads.TradePayload.SELL_ONE)).bounds(x + 100, by, 46, 14).build());
        addRenderableWidget(Button.builder(Component.translatable("tycoonmarket.screen.sell_stack"),
                b -> trade(Payloads.TradePayload.SELL, Payloads.TradePayload.SELL_STACK)).bounds(x + 148, by, 46, 14).build());
        addRenderableWidget(Button.builder(Component.translatable("tycoonmarket.screen.sell_all"),
                b -> trade(Payloads.TradePayload.SELL, Payloads.TradePayload.SELL_ALL)).bounds(x + 196, by, 46, 14).build());
    }

    /** Kauf mit dem gezeigten Kaufpreis als Grenze, Verkauf mit dem gezeigten Verkaufspreis. */
    private void trade(int action, int amount) {
        // Looks the row up again at click time, so the limit uses the newest prices rather than
        // those from when the button was built. If the row is gone, nothing is sent.
        Payloads.Row row = ClientMarket.rows().get(selected);
        if (row != null) {
            // The price shown on screen is the limit: the buy price for a purchase, the sell price
            // for a sale.
            long limit = action == Payloads.TradePayload.BUY ? row.buy() : row.sell();
            PacketDistributor.sendToServer(new Payloads.TradePayload(action, row.item(), amount, limit));
        }
    }

    /** Alle, die Kategorien der Zeilen, die eigenen Waren und die Aufträge. */
    private List<String> categories() {
        List<String> all = new ArrayList<>();
        // "" stands for all rows. The TreeSet then adds each row category once, in alphabetical
        // order, before the two special views.
        all.add("");
        TreeSet<String> seen = new TreeSet<>();
        for (Payloads.Row row : ClientMarket.rows().values()) {
            seen.add(row.category());
        }
        all.addAll(seen);
        all.add("#mine");
        all.add("#contracts");
        // Keeps a preset category, or one whose rows have gone, in the list, so the category
        // button can still find and step past it.
        if (!all.contains(category)) {
            all.add(category);
        }
        return all;
    }

    private Component categoryLabel() {
        return switch (category) {
            case "" -> Component.translatable("tycoonmarket.screen.all");
            case "#mine" -> Component.translatable("tycoonmarket.screen.mine");
            case "#contracts" -> Component.translatable("tycoonmarket.screen.contracts");
            default -> Component.translatable("tycoonmarket.category." + category);
        };
    }

    /** Stellt die Liste nach Kategorie und Sortierung neu zusammen. */
    private void refresh() {
        // Storing the version here marks the data as seen, so containerTick rebuilds only after
        // the next change.
        seenVersion = ClientMarket.version();
        List<Payloads.Row> rows = new ArrayList<>();
        // Without a player, for example before the screen is attached, "#mine" keeps no rows.
        Inventory inv = minecraft != null && minecraft.player != null ? minecraft.player.getInventory() : null;
        for (Payloads.Row row : ClientMarket.rows().values()) {
            boolean keep = switch (category) {
                case "" -> true;
                case "#mine" -> inv != null && inv.countItem(row.item()) > 0;
                case "#contracts" -> false;
                default -> row.category().equals(category);
            };
            if (keep) {
                rows.add(row);
            }
        }
        // BUY orders rows by buy price. Any other sort orders them by the displayed item name.
        Comparator<Payloads.Row> order = sort.equals("BUY")
                ? Comparator.comparingLong(Payloads.Row::buy)
                : Comparator.comparing(r -> name(r.item()));
        rows.sort(descending ? order.reversed() : order);
        shown = rows;
        // Clamps scroll to the range 0 to size - ROWS. Example: with 12 rows, a scroll of 7
        // becomes 3, and with fewer than 9 rows it becomes 0.
        scroll = Math.max(0, Math.min(scroll, shown.size() - ROWS));
    }

    private static String name(Item item) {
        return new ItemStack(item).getHoverName().getString();
    }

    @Override
    public void containerTick() {
        super.containerTick();
        // Runs only after the market data has changed since the last refresh.
        if (seenVersion != ClientMarket.version()) {
            if (selected != null && ClientMarket.history(selected) == null) {
                // Die Zeile hat sich geändert und ihr Verlauf ist verworfen: neu anfragen.
                PacketDistributor.sendToServer(new Payloads.HistoryRequestPayload(selected, HISTORY_DAYS));
            }
            // Rebuilding also runs refresh, which stores the new version.
            rebuildWidgets();
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The row under the pointer. Integer division truncates toward zero, so the few pixels
        // just above LIST_TOP also give 0, which the mouseY check below excludes. Example: mouseY
        // = topPos + 60 gives 24 / 12 = 2.
        int index = (int) (mouseY - topPos - LIST_TOP) / ROW_HEIGHT;
        // A click on a listed row selects that item and asks for HISTORY_DAYS of its history. Any
        // other click goes to the widgets.
        if (!category.equals("#contracts") && mouseX >= leftPos && mouseX < leftPos + imageWidth
                && mouseY >= topPos + LIST_TOP && index < ROWS && scroll + index < shown.size()) {
            selected = shown.get(scroll + index).item();
            PacketDistributor.sendToServer(new Payloads.HistoryRequestPayload(selected, HISTORY_DAYS));
            rebuildWidgets();
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Moves one row for each wheel event, against the sign of scrollY, so a positive scrollY
        // moves toward the top. The range is the same as in refresh.
        scroll = Math.max(0, Math.min(scroll - (int) Math.signum(scrollY), shown.size() - ROWS));
        return true;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xE0202020);
        if (category.equals("#contracts") || selected == null) {
            return;
        }
        // Verlaufsgrafik der gewählten Ware; -1 markiert Tage ohne Daten.
        long[] history = ClientMarket.history(selected);
        int top = topPos + LIST_TOP + ROWS * ROW_HEIGHT + 4;
        int left = leftPos + 4;
        int width = imageWidth - 8;
        int height = 48;
        g.fill(left, top, left + width, top + height, 0xFF101010);
        if (history == null || history.length == 0) {
            return;
        }
        // max starts at 1, so a history with only zeros never divides by zero, and negative days
        // cannot lower it.
        long max = 1;
        for (long price : history) {
            max = Math.max(max, price);
        }
        // Bar width. Example: width is 256 - 8 = 248, and 30 days give 248 / 30 = 8 pixels per
        // bar.
        int step = Math.max(1, width / history.length);
        for (int i = 0; i < history.length; i++) {
            if (history[i] < 0) {
                continue;
            }
            // Scales to height - 2 = 46 pixels. Example: a price of 50 with a max of 100 gives 50
            // * 46 / 100 = 23.
            int bar = (int) (history[i] * (height - 2) / max);
            // Each bar is one pixel narrower than its step, which leaves a gap, but it is never
            // less than 1 wide.
            g.fill(left + i * step, top + height - bar, left + i * step + Math.max(1, step - 1), top + height, 0xFF3CB371);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // AbstractContainerScreen draws labels relative to leftPos and topPos, so these
        // coordinates are panel-local.
        g.drawString(font, title, 4, 4, 0xFFFFFF);
        long turnover = ClientMarket.turnover();
        // A negative turnover hides the line.
        if (turnover >= 0) {
            g.drawString(font, Component.translatable("tycoonmarket.screen.turnover", MoneyAPI.format(turnover)),
                    120, 4, 0xAAAAAA);
        }
        if (category.equals("#contracts")) {
            renderContracts(g);
        } else {
            for (int i = 0; i < ROWS && scroll + i < shown.size(); i++) {
                Payloads.Row row = shown.get(scroll + i);
                int y = LIST_TOP + i * ROW_HEIGHT;
                int color = row.item() == selected ? 0xFFFF55 : 0xFFFFFF;
                g.drawString(font, name(row.item()), 4, y, color);
                g.drawString(font, MoneyAPI.format(row.buy()), 110, y, 0x55FF55);
                g.drawString(font, MoneyAPI.format(row.sell()), 160, y, 0xFF5555);
                // change7 is a fraction: 0.034 prints as "+3.4%".
                String change = String.format("%+.1f%%", row.change7() * 100);
                // A star marks rows whose event factor differs from 1.0.
                g.drawString(font, row.event() != 1.0f ? change + " *" : change, 210, y,
                        row.change7() >= 0 ? 0x55FF55 : 0xFF5555);
            }
        }
        int y = imageHeight - 22;
        // Only the first event is drawn; the loop breaks after it.
        for (Payloads.EventInfo event : ClientMarket.events()) {
            g.drawString(font, Component.translatable("tycoonmarket.screen.event", event.name(), event.daysLeft()),
                    4, y - 10, 0xFFAA00);
            break;
        }
        if (result != null) {
            // The result is copied before it is coloured, so the stored message keeps its own
            // style.
            g.drawString(font, result.copy().withStyle(resultOk ? ChatFormatting.GREEN : ChatFormatting.RED), 4, y, 0xFFFFFF);
        }
    }

    private void renderContracts(GuiGraphics g) {
        Payloads.ContractsPayload contracts = ClientMarket.contracts();
        if (contracts == null) {
            return;
        }
        int y = LIST_TOP;
        for (Payloads.ContractInfo contract : contracts.contracts()) {
            g.drawString(font, Component.translatable("tycoonmarket.screen.contract", contract.count(), contract.name(),
                    MoneyAPI.format(contract.reward())), 4, y, contract.done() ? 0x777777 : 0xFFFFFF);
            if (contract.done()) {
                g.drawString(font, Component.translatable("tycoonmarket.screen.done"), imageWidth - 56, y, 0x55FF55);
            }
            // Two list rows per contract, the same spacing that init uses for the deliver buttons.
            y += 2 * ROW_HEIGHT;
        }
    }
}
