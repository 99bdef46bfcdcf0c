/*
 * Registers the market's payload types and their handlers, and builds and sends the payloads that
 * keep market terminals up to date. Server-bound handlers queue their work on the server thread,
 * act only when the sender is a ServerPlayer, pass the request to the trade, auto-buy or history
 * code, and answer through send. Client-bound handlers queue work that passes each payload to the
 * client market, price or auto-buy state. The row, event, contract and turnover builders feed the
 * broadcast methods, which reach only players whose open menu is a TerminalMenu.
 */
package com.obnerel.tycoonmarket.network;

import com.obnerel.tycoonmarket.client.ClientAutoBuy;
import com.obnerel.tycoonmarket.client.ClientMarket;
import com.obnerel.tycoonmarket.client.ClientPrices;
import com.obnerel.tycoonmarket.market.ContractData;
import com.obnerel.tycoonmarket.market.Contracts;
import com.obnerel.tycoonmarket.market.EventRules;
import com.obnerel.tycoonmarket.market.EventTable;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.ProcessingCap;
import com.obnerel.tycoonmarket.market.TurnoverData;
import com.obnerel.tycoonmarket.terminal.AutoBuy;
import com.obnerel.tycoonmarket.terminal.TerminalFilter;
import com.obnerel.tycoonmarket.terminal.TerminalMenu;
import com.obnerel.tycoonmarket.terminal.TerminalTrade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Registers and sends the market's network payloads.
 */
public final class MarketNetwork {
    /** Protocol version of the payload registrar. */
    public static final String VERSION = "6";

    private MarketNetwork() {}

    /**
     * Every payload below is registered under the same protocol version.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        var channel = event.registrar(VERSION);

        channel.playToServer(Payloads.TradePayload.TYPE, Payloads.TradePayload.STREAM_CODEC, MarketNetwork::handleTrade);
        channel.playToServer(Payloads.HistoryRequestPayload.TYPE, Payloads.HistoryRequestPayload.STREAM_CODEC, MarketNetwork::handleHistory);
        channel.playToServer(Payloads.DeliverPayload.TYPE, Payloads.DeliverPayload.STREAM_CODEC, MarketNetwork::handleDeliver);
        // Auto-buy requests are queued on the server thread like the other server-bound handlers.
        channel.playToServer(Payloads.AutoBuyPayload.TYPE, Payloads.AutoBuyPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> {
                    if (ctx.player() instanceof ServerPlayer player) AutoBuy.handle(player, payload.entries());
                }));

        // Each client-bound handler queues its update on the client's main thread instead of
        // running it on the network thread.
        channel.playToClient(Payloads.AutoBuyStatePayload.TYPE, Payloads.AutoBuyStatePayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientAutoBuy.state(payload)));
        channel.playToClient(Payloads.AutoBuyRefusedPayload.TYPE, Payloads.AutoBuyRefusedPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientAutoBuy.refused(payload)));
        channel.playToClient(Payloads.RowsPayload.TYPE, Payloads.RowsPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientMarket.rows(payload)));
        channel.playToClient(Payloads.ResultPayload.TYPE, Payloads.ResultPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientMarket.result(payload)));
        channel.playToClient(Payloads.HistoryPayload.TYPE, Payloads.HistoryPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientMarket.history(payload)));
        channel.playToClient(Payloads.ContractsPayload.TYPE, Payloads.ContractsPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientMarket.contracts(payload)));
        channel.playToClient(Payloads.TurnoverPayload.TYPE, Payloads.TurnoverPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientMarket.turnover(payload)));
        // Optional: clients without this payload can still connect.
        channel.optional().playToClient(Payloads.PricesPayload.TYPE, Payloads.PricesPayload.STREAM_CODEC,
                (payload, ctx) -> ctx.enqueueWork(() -> ClientPrices.apply(payload)));
    }

    /**
     * Hands the payload to TerminalTrade.deliver on the server thread; a null result means no
     * reply is sent.
     */
    private static void handleDeliver(Payloads.DeliverPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var result = TerminalTrade.deliver(player, payload);
                // A non-null result is reported back to the sender, and then every open terminal
                // gets fresh contract state.
                if (result != null) {
                    send(player, new Payloads.ResultPayload(result.message(), result.ok()));
                    // A delivery can change contract state; refresh open terminals.
                    refreshContracts(player.server);
                }
            }
        });
    }

    /**
     * Runs the trade on the server thread and reports its result; a null result sends nothing.
     */
    private static void handleTrade(Payloads.TradePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                var result = TerminalTrade.handle(player, payload);
                if (result != null) {
                    send(player, new Payloads.ResultPayload(result.message(), result.ok()));
                    // Refresh this player's turnover after a successful trade.
                    if (result.ok()) send(player, turnover(player));
                }
            }
        });
    }

    /**
     * Replies with the daily price history of one item.
     */
    private static void handleHistory(Payloads.HistoryRequestPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // Only a player with a valid terminal open may request history.
                if (!(player.containerMenu instanceof TerminalMenu menu) || !menu.stillValid(player)) return;
                // Requested days are clamped to 1..3650.
                var prices = Market.history(player.server, payload.item(), Math.max(1, Math.min(payload.days(), 3650)));
                // The long array is boxed into a List<Long> because the history payload carries a
                // list.
                List<Long> raw = new ArrayList<>(prices.length);
                for (long price : prices) raw.add(price);
                send(player, new Payloads.HistoryPayload(payload.item(), raw));
            }
        });
    }

    /**
     * Sends a payload only when the player's connection has its channel.
     */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        // Checking the channel avoids sending to clients that did not register this payload type,
        // such as those without the optional prices payload.
        if (player.connection != null
                && player.connection.hasChannel(payload.type())) PacketDistributor.sendToPlayer(player, payload);
    }

    /**
     * Copies a snapshot into a wire row; the change, event and impact values are narrowed to
     * float.
     */
    public static Payloads.Row row(Market.Snapshot s) {
        return new Payloads.Row(s.item(), s.entry().category(), s.entry().base(),
                s.mid(), s.buy(), s.sell(), (float) s.change7(), (float) s.event(),
                (float) s.impact(), s.soldToday(), s.dailyVolume());
    }

    /**
     * Builds the full catalog payload with full set to true.
     */
    public static Payloads.RowsPayload all(MinecraftServer server) {
        var rows = new ArrayList<Payloads.Row>();
        // Resolve the filter and the caps once for the whole catalog.
        var filter = TerminalFilter.current();
        var caps = ProcessingCap.of(server);
        // Items the terminal filter hides and items without a snapshot are left out.
        for (var item : Market.table(server).tradable()) {
            if (!filter.allows(item)) continue;
            var s = Market.snapshot(server, item, caps);
            if (s != null) rows.add(row(s));
        }
        // The active event list travels with the rows.
        return new Payloads.RowsPayload(true, rows, events(server));
    }

    /**
     * Active events for clients: those with a known definition that are
     * enabled or forced, with the days they have left.
     */
    public static List<Payloads.EventInfo> events(MinecraftServer server) {
        var out = new ArrayList<Payloads.EventInfo>();
        // With events off, only forced events are listed.
        boolean on = EventRules.enabled(server);
        long today = Market.today(server);
        for (var a : Market.data(server).events()) {
            // An event whose id has no definition in the event table is skipped.
            var def = EventTable.INSTANCE.get(ResourceLocation.tryParse(a.id()));
            if (def == null) continue;
            // Days left are end minus today, never negative: with end 10 and today 12 the client
            // sees 0.
            if (on || a.forced()) out.add(new Payloads.EventInfo(def.name(), Market.effects(def), (int) Math.max(0, a.end() - today)));
        }
        return out;
    }

    /** Rows per packet when a full catalog is split. */
    static final int ROWS_PER_PACKET = 1500;

    /**
     * Sends a rows payload, splitting full catalogs that are too large for one packet.
     */
    public static void sendRows(ServerPlayer player, Payloads.RowsPayload payload) {
        var rows = payload.rows();
        // Large full catalogs are sent in chunks; only the first chunk is
        // flagged as full.
        if (!payload.full() || rows.size() <= ROWS_PER_PACKET) { send(player, payload); return; }
        // With 3200 rows this sends rows 0 to 1499 with full set, then 1500 to 2999 and 3000 to
        // 3199 without it, each chunk carrying the same events.
        for (int from = 0; from < rows.size(); from += ROWS_PER_PACKET) {
            // Copies the slice so each packet holds its own list instead of a view of the whole
            // catalog.
            var part = List.copyOf(rows.subList(from, Math.min(rows.size(), from + ROWS_PER_PACKET)));
            send(player, new Payloads.RowsPayload(from == 0, part, payload.events()));
        }
    }

    /** Sends rows, contracts and turnover to one player. */
    public static void sendAll(ServerPlayer player) {
        // Rows first, then contracts and turnover, each as a separate packet.
        sendRows(player, all(player.server));
        send(player, contracts(player));
        send(player, turnover(player));
    }

    /**
     * Reads the total for the player's account key, so 0 when nothing has been recorded yet.
     */
    public static Payloads.TurnoverPayload turnover(ServerPlayer player) {
        return new Payloads.TurnoverPayload(
                TurnoverData.get(player.server).of(TerminalTrade.accountKey(player)));
    }

    /**
     * Today's contracts as seen by this player, with which ones are already
     * done.
     */
    public static Payloads.ContractsPayload contracts(ServerPlayer player) {
        // Lists the contracts for the current market day.
        var server = player.server;
        long today = Market.today(server);
        var data = ContractData.get(server);
        // The account key and the player key are both passed to isDone for each contract.
        String contractor = TerminalTrade.accountKey(player);
        String playerKey = TerminalTrade.playerKey(player);
        var list = new ArrayList<Payloads.ContractInfo>();
        for (var c : Contracts.forDay(server, today)) {
            var entry = c.entry();
            // A contract without a tag is sent with an empty tag string.
            list.add(new Payloads.ContractInfo(c.index(), entry.icon(),
                    entry.tag() == null ? "" : entry.tag().location().toString(), entry.name(),
                    c.count(), c.reward(),
                    data.isDone(today, contractor, playerKey, c.index())));
        }
        // The day is sent along with the list.
        return new Payloads.ContractsPayload(today, list);
    }

    /** Re-sends contract state to every player currently on the terminal
     * screen. */
    public static void refreshContracts(MinecraftServer server) {
        // Contracts are built separately for each player because their done flags depend on that
        // player.
        for (var p : server.getPlayerList().getPlayers())
            if (p.containerMenu instanceof TerminalMenu)
                send(p, contracts(p));
    }

    /**
     * Sends an updated row for one item to every player with a terminal open.
     */
    public static void broadcastRow(MinecraftServer server, Item item) {
        // Uses the snapshot overload that takes no cap table, unlike all.
        var s = Market.snapshot(server, item);
        // No row goes out when the item has no snapshot.
        if (s == null) return;
        // A single row with full unset, so clients merge it instead of replacing the catalog; the
        // payload is built once and shared by every receiver.
        var payload = new Payloads.RowsPayload(false, List.of(row(s)), events(server));
        for (var player : server.getPlayerList().getPlayers())
            if (player.containerMenu instanceof TerminalMenu) send(player, payload);
    }

    /**
     * Sends the full catalog and contracts to every open terminal; the
     * catalog is built at most once, and only when somebody is watching.
     */
    public static void refreshOpen(MinecraftServer server) {
        // The catalog stays null until the first player with an open terminal is found, so nothing
        // is built when no terminal is open.
        Payloads.RowsPayload payload = null;
        for (var player : server.getPlayerList().getPlayers()) {
            if (player.containerMenu instanceof TerminalMenu) {
                if (payload == null) payload = all(server);
                sendRows(player, payload);

                // Contracts are rebuilt for each player because their done flags differ.
                send(player, contracts(player));
            }
        }
    }

    /** Sends a trade outcome to one player. */
    public static void result(ServerPlayer player, Component message, boolean ok) {
        // Wraps the message and outcome flag in a result payload for the client.
        send(player, new Payloads.ResultPayload(message, ok));
    }
}
