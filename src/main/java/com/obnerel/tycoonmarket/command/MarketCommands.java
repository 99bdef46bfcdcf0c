/*
 * Registers the /market command tree with Brigadier and implements each branch as a static handler
 * whose int return becomes the command result. Player branches (price, events, autobuy) read or
 * change per-player and market state through AutoBuy and Market, while the event, export and reset
 * branches require permission level 2. Every handler that changes MarketData calls
 * MarketNetwork.refreshOpen right after the change. Messages are translation keys, except in
 * export, and admin actions pass true to sendSuccess so the result is also broadcast to operators.
 */
package com.obnerel.tycoonmarket.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tycoonmarket.Config;
import com.obnerel.tycoonmarket.market.EventRules;
import com.obnerel.tycoonmarket.market.EventTable;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.MarketData;
import com.obnerel.tycoonmarket.market.PriceDerivation;
import com.obnerel.tycoonmarket.market.PriceEntry;
import com.obnerel.tycoonmarket.market.PriceTable;
import com.obnerel.tycoonmarket.network.MarketNetwork;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.terminal.AutoBuy;
import com.obnerel.tycoonmarket.terminal.TerminalFilter;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.item.ItemArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * {@code /market} -- prices, events and auto-buy settings for players; event control, export
 * and reset for admins.
 */
public final class MarketCommands {

    private MarketCommands() {}

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext context) {
        // Without an item argument, price uses the main-hand item, so console sources fail in
        // getPlayerOrException. Both a bare "interval" and "interval reset" route to the reset
        // handler. An event start without days passes -1, which start replaces with the event's
        // minimum. Start suggestions list every defined event, while stop suggestions list only
        // the events active in MarketData.
        dispatcher.register(Commands.literal("market")
                .then(Commands.literal("price")
                        .executes(c -> price(c, c.getSource().getPlayerOrException()
                                .getMainHandItem().getItem()))
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(c -> price(c, ItemArgument.getItem(c, "item").getItem()))))
                .then(Commands.literal("events")
                        .executes(MarketCommands::events))
                .then(Commands.literal("autobuy")
                        .executes(MarketCommands::autobuyStatus)
                        .then(Commands.literal("on").executes(c -> autobuy(c, true)))
                        .then(Commands.literal("off").executes(c -> autobuy(c, false)))
                        .then(Commands.literal("limit")
                                .then(Commands.argument("dollars", DoubleArgumentType.doubleArg(0))
                                        .executes(MarketCommands::autobuyLimit)))
                        .then(Commands.literal("interval")
                                .executes(MarketCommands::autobuyIntervalReset)
                                .then(Commands.literal("reset").executes(MarketCommands::autobuyIntervalReset))
                                .then(Commands.argument("seconds", DoubleArgumentType.doubleArg(0))
                                        .executes(MarketCommands::autobuyInterval))))
                .then(Commands.literal("event")
                        .requires(s -> s.hasPermission(2))
                        .then(Commands.literal("start")
                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggestResource(
                                                EventTable.INSTANCE.all().keySet(), b))
                                        .executes(c -> start(c, -1))
                                        .then(Commands.argument("days", IntegerArgumentType.integer(1, 3650))
                                                .executes(c -> start(c, IntegerArgumentType.getInteger(c, "days"))))))
                        .then(Commands.literal("stop")
                                .then(Commands.argument("id", ResourceLocationArgument.id())
                                        .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                                Market.data(c.getSource().getServer()).events().stream()
                                                        .map(MarketData.ActiveEvent::id), b))
                                        .executes(MarketCommands::stop))))
                .then(Commands.literal("export")
                        .requires(s -> s.hasPermission(2))
                        .executes(MarketCommands::export))
                .then(Commands.literal("reset")
                        .requires(s -> s.hasPermission(2))
                        .executes(MarketCommands::resetAll)
                        .then(Commands.argument("item", ItemArgument.item(context))
                                .executes(c -> reset(c, ItemArgument.getItem(c, "item").getItem())))));
    }

    // -------------------------------------------------------------------------------------
    //  Auto-buy -- player-facing control panel
    // -------------------------------------------------------------------------------------

    private static int autobuyStatus(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        // Needs a player source; console or command blocks get a CommandSyntaxException from
        // Brigadier instead of a status.
        ServerPlayer player = c.getSource().getPlayerOrException();
        // When auto-buy is off server-wide, status gives one failure line and result 0 and shows
        // none of the per-player values.
        if (!Config.AUTOBUY_ENABLED.get()) {
            c.getSource().sendFailure(Component.translatable("tycoonmarket.autobuy.disabled"));
            return 0;
        }
        boolean on = AutoBuy.isOn(player);
        c.getSource().sendSuccess(() -> Component.translatable(on ? "tycoonmarket.autobuy.status.on"
                        : "tycoonmarket.autobuy.status.off",
                MoneyAPI.format(AutoBuy.spentToday(player)), MoneyAPI.format(AutoBuy.limit(player))), false);
        // A positive own interval means the player chose one, and it is shown raised to the server
        // minimum: own 5 ticks with a minimum of 20 reads "1". Zero or less means the client
        // decides, and only the minimum is shown.
        int own = AutoBuy.interval(player);
        int min = AutoBuy.minRequestTicks();
        if (own > 0) {
            c.getSource().sendSuccess(() -> Component.translatable(
                            "tycoonmarket.autobuy.status.interval.own", seconds(Math.max(own, min)), seconds(min)),
                    false);
        } else {
            c.getSource().sendSuccess(() -> Component.translatable(
                            "tycoonmarket.autobuy.status.interval.client", seconds(min)),
                    false);
        }
        // The range line appears only when the config value is positive.
        int range = Config.AUTOBUY_TERMINAL_RANGE.get();
        if (range > 0) {
            c.getSource().sendSuccess(() -> Component.translatable(
                            "tycoonmarket.autobuy.status.range", range),
                    false);
        }
        // The result mirrors the switch: 1 when on, 0 when off.
        return on ? 1 : 0;
    }

    private static int autobuy(CommandContext<CommandSourceStack> c, boolean on)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // Only switching on is refused while auto-buy is disabled server-wide; switching off
        // always goes through.
        if (on && !Config.AUTOBUY_ENABLED.get()) {
            c.getSource().sendFailure(Component.translatable("tycoonmarket.autobuy.disabled"));
            return 0;
        }
        AutoBuy.setOn(player, on);
        // The daily limit is echoed back with the switch.
        c.getSource().sendSuccess(() -> Component.translatable(on ? "tycoonmarket.autobuy.switched.on"
                        : "tycoonmarket.autobuy.switched.off",
                MoneyAPI.format(AutoBuy.limit(player))), false);
        return 1;
    }

    private static int autobuyLimit(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // doubleArg(0) already rejects negative amounts, so only the upper bound needs clamping
        // here.
        double dollars = DoubleArgumentType.getDouble(c, "dollars");
        // Clamp before rounding: money is in cents (long), and a chat line must not
        // turn into an overflow.
        long wanted = Math.round(Math.min(dollars, 100_000_000_000_000d) * 100);
        // setLimit returns the value actually stored; a result below the request selects the
        // "capped" message, which also names the server maximum.
        long set = AutoBuy.setLimit(player, wanted);
        c.getSource().sendSuccess(() -> Component.translatable(
                set < wanted ? "tycoonmarket.autobuy.limit.capped" : "tycoonmarket.autobuy.limit.set",
                MoneyAPI.format(set), MoneyAPI.format(AutoBuy.maxLimit())), false);
        return 1;
    }

    /** Ticks as seconds without trailing zeros: 5 ticks reads as "0.25". */
    static String seconds(int ticks) {
        // Dividing by 20 always terminates in decimal, so divide needs no MathContext and cannot
        // throw. toPlainString keeps 200 ticks as "10" instead of the "1E+1" that
        // stripTrailingZeros alone would print.
        return BigDecimal.valueOf(ticks).divide(BigDecimal.valueOf(20L))
                .stripTrailingZeros().toPlainString();
    }

    private static int autobuyInterval(CommandContext<CommandSourceStack> c) throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // Seconds are converted to ticks first, and the stored value that setInterval returns is
        // what gets reported and returned.
        int set = AutoBuy.setInterval(player, AutoBuy.secondsToTicks(DoubleArgumentType.getDouble(c, "seconds")));
        int min = AutoBuy.minRequestTicks();
        // Says so plainly when the server minimum overrules the request.
        c.getSource().sendSuccess(() -> set < min
                        ? Component.translatable("tycoonmarket.autobuy.interval.raised",
                                seconds(set), seconds(min))
                        : Component.translatable("tycoonmarket.autobuy.interval.set", seconds(set)),
                false);
        // The command result is the stored interval in ticks, not 1.
        return set;
    }

    private static int autobuyIntervalReset(CommandContext<CommandSourceStack> c)
            throws CommandSyntaxException {
        ServerPlayer player = c.getSource().getPlayerOrException();
        // After clearing, status shows the client-interval line again, because no own interval is
        // left.
        AutoBuy.clearInterval(player);
        // The server minimum is echoed: "reset" must never read as "switched off".
        c.getSource().sendSuccess(() -> Component.translatable("tycoonmarket.autobuy.interval.reset",
                seconds(AutoBuy.minRequestTicks())), false);
        return 1;
    }

    private static int price(CommandContext<CommandSourceStack> c, Item item) {
        MinecraftServer server = c.getSource().getServer();
        Market.Snapshot s = Market.snapshot(server, item);
        Component name = new ItemStack(item).getHoverName();
        // A null snapshot means the item has no market entry, and the reply is the same one the
        // terminal gives for untraded items.
        if (s == null) {
            c.getSource().sendFailure(
                    Component.translatable("tycoonmarket.terminal.result.not_traded", name));
            return 0;
        }
        // The reply shows mid, buy and sell prices, the entry's base price, and the seven-day
        // change formatted by percent.
        c.getSource().sendSuccess(() -> Component.translatable("tycoonmarket.command.price",
                name, MoneyAPI.format(s.mid()), MoneyAPI.format(s.buy()), MoneyAPI.format(s.sell()),
                MoneyAPI.format(s.entry().base()), percent(s.change7())), false);
        return 1;
    }

    /**
     * {@code /market export}: every tradable item with its base price and origin as CSV into
     * the server directory.
     */
    private static int export(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        PriceTable.Resolved table = Market.table(server);
        // The "terminal" column is the current terminal filter's verdict for each item, written as
        // true or false.
        TerminalFilter filter = TerminalFilter.current();
        StringBuilder sb = new StringBuilder("item,mod,base_cents,category,source,terminal,origin\n");
        // Items the last price derivation recorded no origin for get an empty origin column.
        Map<Item, String> origins = PriceDerivation.lastOrigins();
        for (Item item : table.tradable()) {
            PriceEntry e = table.get(item);
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            // Each row follows the header order. Only the origin text has its commas swapped for
            // semicolons, since it is the only free-text column.
            sb.append(id).append(',').append(id.getNamespace()).append(',').append(e.base()).append(',')
                    .append(e.category()).append(',').append(e.source().name().toLowerCase(Locale.ROOT))
                    .append(',').append(filter.allows(item)).append(',')
                    .append(origins.getOrDefault(item, "")
                            .replace(',', ';')) // never let the column count shift
                    .append('\n');
        }
        // Files.writeString creates or truncates by default, so each export replaces the previous
        // file.
        Path file = server.getServerDirectory().resolve("tycoonmarket_prices.csv");
        try {
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // The I/O error message goes to the sender, and the result 0 signals that nothing was
            // written.
            c.getSource().sendFailure(Component.literal("Tycoon Market: " + e.getMessage()));
            return 0;
        }
        int n = table.tradable().size();
        // Report the absolute path of the written file.
        c.getSource().sendSuccess(
                () -> Component.literal("Tycoon Market: " + n + " prices -> " + file.toAbsolutePath()), true);
        // The result is the number of rows written, which equals the tradable item count.
        return n;
    }

    private static String percent(double change) {
        // change is a fraction: 0.034 gives "+3 %", -0.126 rounds to -13 and gives "-13 %", and
        // zero reads "+0 %".
        long p = Math.round(change * 100);
        return (p >= 0 ? "+" : "") + p + " %";
    }

    private static int events(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        List<Payloads.EventInfo> list = MarketNetwork.events(server);
        // An empty list gets one of two messages, depending on whether events are enabled on this
        // server at all.
        if (list.isEmpty()) {
            c.getSource().sendSuccess(() -> Component.translatable(EventRules.enabled(server)
                    ? "tycoonmarket.command.events.none" : "tycoonmarket.command.events.off"), false);
            return 0;
        }
        // One line per event.
        for (Payloads.EventInfo ev : list) {
            c.getSource().sendSuccess(
                    () -> Component.translatable("tycoonmarket.command.events.line",
                            ev.name(), ev.effects(), ev.daysLeft()),
                    false);
        }
        // The result is the number of event lines sent.
        return list.size();
    }

    private static int start(CommandContext<CommandSourceStack> c, int days)
            throws CommandSyntaxException {
        ResourceLocation id = ResourceLocationArgument.getId(c, "id");
        EventTable.EventDef def = EventTable.INSTANCE.get(id);
        if (def == null) {
            c.getSource().sendFailure(Component.translatable("tycoonmarket.command.event.unknown", id.toString()));
            return 0;
        }
        // Any non-positive days value, here the -1 from the branch without days, falls back to the
        // event definition's minDays.
        int d = days > 0 ? days : def.minDays();
        Market.start(c.getSource().getServer(), def, d, true);
        c.getSource().sendSuccess(
                () -> Component.translatable("tycoonmarket.command.event.started", def.name(), d), true);
        return 1;
    }

    private static int stop(CommandContext<CommandSourceStack> c) {
        ResourceLocation id = ResourceLocationArgument.getId(c, "id");
        MinecraftServer server = c.getSource().getServer();
        // removeEvent returns false when no active event has this id, and that case reuses the
        // "unknown event" message.
        if (!Market.data(server).removeEvent(id.toString())) {
            c.getSource().sendFailure(Component.translatable("tycoonmarket.command.event.unknown", id.toString()));
            return 0;
        }
        // The refresh comes only after a successful removal; a failed stop leaves everything
        // untouched.
        MarketNetwork.refreshOpen(server);
        c.getSource().sendSuccess(() -> Component.translatable("tycoonmarket.command.event.stopped", id.toString()), true);
        return 1;
    }

    private static int resetAll(CommandContext<CommandSourceStack> c) {
        MinecraftServer server = c.getSource().getServer();
        Market.data(server).resetAll();
        MarketNetwork.refreshOpen(server);
        c.getSource().sendSuccess(() -> Component.translatable("tycoonmarket.command.reset.all"), true);
        return 1;
    }

    private static int reset(CommandContext<CommandSourceStack> c, Item item) {
        MinecraftServer server = c.getSource().getServer();
        // The item is reset under the id that Market.id derives from it, which is the key
        // MarketData is looked up by.
        Market.data(server).reset(Market.id(item));
        MarketNetwork.refreshOpen(server);
        c.getSource().sendSuccess(
                () -> Component.translatable("tycoonmarket.command.reset.item", new ItemStack(item).getHoverName()),
                true);
        return 1;
    }
}
