/*
 * Defines every custom packet between the market terminal and the server, each as a record holding
 * its data plus a StreamCodec that writes and reads the fields in one fixed order. Each payload's
 * TYPE comes from typeOf, which keys it under the tycoonmarket namespace, and its type() override
 * returns that same TYPE so the networking layer can match a received payload to its codec. Items
 * travel as registry references through the shared ITEM codec, and money travels as var-length
 * longs in cents. List-carrying payloads reuse small per-element codecs, and only the auto-buy
 * lists have a length cap.
 */
package com.obnerel.tycoonmarket.network;

import com.obnerel.tycoonmarket.terminal.AutoBuy;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/**
 * The custom payloads exchanged between terminal and server, with their stream codecs.
 */
public final class Payloads {
    /**
     * Encodes an Item as its entry in the item registry, reached through the buffer's registry
     * access, so both sides must agree on that registry; every payload that carries an item goes
     * through this one codec.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, Item> ITEM = ByteBufCodecs.registry(Registries.ITEM);

    private Payloads() {}

    /**
     * Builds the payload id as tycoonmarket:<path>, so "rows" becomes tycoonmarket:rows; every
     * payload here passes a different path, and two payloads given the same path would share one
     * id.
     */
    static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> typeOf(String path) {
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tycoonmarket", path));
    }

    /** One item's state, as the client shows it. */
    public record Row(
            Item item,
            String category,   // the item's market category
            long base,         // base price, cents
            long mid,          // mid price, cents
            long buy,          // buy price, cents
            long sell,         // sell price, cents
            float change7,     // change over 7 days
            float event,       // event multiplier
            float impact,
            int sold,
            int volume
    ) {
        /**
         * Hand-written codec: the decoder must read the eleven fields in exactly the order the
         * encoder writes them, since swapping two reads on one side shifts every later field and
         * corrupts the row.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, Row> CODEC = StreamCodec.of(
                (buf, r) -> {
                    ITEM.encode(buf, r.item());
                    buf.writeUtf(r.category());
                    // Prices go as var-length longs, so small non-negative cent values take few
                    // bytes, while a negative value takes the full ten bytes.
                    buf.writeVarLong(r.base());
                    buf.writeVarLong(r.mid());
                    buf.writeVarLong(r.buy());
                    buf.writeVarLong(r.sell());
                    // The three floats are written as fixed four-byte values, unlike the
                    // var-encoded numbers around them.
                    buf.writeFloat(r.change7());
                    buf.writeFloat(r.event());
                    buf.writeFloat(r.impact());
                    // Both counts are var-length ints, so a value under 128 costs a single byte.
                    buf.writeVarInt(r.sold());
                    buf.writeVarInt(r.volume());
                },
                buf -> new Row(ITEM.decode(buf), buf.readUtf(), buf.readVarLong(), buf.readVarLong(),
                        buf.readVarLong(), buf.readVarLong(), buf.readFloat(), buf.readFloat(),
                        buf.readFloat(), buf.readVarInt(), buf.readVarInt()));
    }

    /** Server→client: one active market event, sent alongside the rows. */
    public record EventInfo(Component name, Component effects, int daysLeft) {
        /**
         * Name and effects go as full chat components, so their styling and translation keys
         * survive the trip; daysLeft follows as a var-length int.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, EventInfo> CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, EventInfo::name,
                ComponentSerialization.STREAM_CODEC, EventInfo::effects,
                ByteBufCodecs.VAR_INT, EventInfo::daysLeft,
                EventInfo::new);
    }

    /** Server→client: the rows the browse UI shows, plus the active events. */
    public record RowsPayload(boolean full, List<Row> rows, List<EventInfo> events) implements CustomPacketPayload {
        public static final Type<RowsPayload> TYPE = Payloads.typeOf("rows");
        /**
         * Writes the full flag first, then the rows and then the events, each list prefixed by its
         * length; these lists take no maximum size, unlike the auto-buy lists further down.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RowsPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, RowsPayload::full,
                Row.CODEC.apply(ByteBufCodecs.list()), RowsPayload::rows,
                EventInfo.CODEC.apply(ByteBufCodecs.list()), RowsPayload::events,
                RowsPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            // Returning the shared TYPE is what lets the receiving side look up STREAM_CODEC for
            // this record.
            return TYPE;
        }
    }

    /**
     * Client→server trade: an action, the item, an amount and a limit — never the money.
     */
    public record TradePayload(int action, Item item, int amount, long limit) implements CustomPacketPayload {
        /**
         * Action codes travel as var-length ints, so 0 or 1 costs one byte; the codec itself
         * passes any int through unchecked.
         */
        public static final int BUY = 0;
        public static final int SELL = 1;

        /** Sell amount modes. */
        public static final int SELL_ONE = 0;
        /**
         * Mode values 0 to 2, like the action codes, are plain ints with no range check in the
         * codec.
         */
        public static final int SELL_STACK = 1;
        public static final int SELL_ALL = 2;

        /** Trade with a limit of 0. */
        public TradePayload(int action, Item item, int amount) {
            // Delegates with a limit of 0L, which encodes as a single zero byte in the VAR_LONG
            // field.
            this(action, item, amount, 0L);
        }

        public static final Type<TradePayload> TYPE = typeOf("trade");
        /**
         * Field order is action, item, amount, limit; no price or balance field exists here, so
         * any money the trade involves must be worked out by the receiver.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TradePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, TradePayload::action,
                ITEM, TradePayload::item,
                ByteBufCodecs.VAR_INT, TradePayload::amount,
                ByteBufCodecs.VAR_LONG, TradePayload::limit,
                TradePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server→client: the message shown after a trade resolves (or is rejected). */
    public record ResultPayload(Component message, boolean ok) implements CustomPacketPayload {
        /**
         * Uses the tycoonmarket:result id; the message is a chat component and ok a single boolean
         * byte.
         */
        public static final Type<ResultPayload> TYPE = typeOf("result");
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> STREAM_CODEC = StreamCodec.composite(
                ComponentSerialization.STREAM_CODEC, ResultPayload::message,
                ByteBufCodecs.BOOL, ResultPayload::ok,
                ResultPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Client→server: a request for an item's price history over the given number of days.
     */
    public record HistoryRequestPayload(Item item, int days) implements CustomPacketPayload {
        public static final Type<HistoryRequestPayload> TYPE = typeOf("history_request");
        /**
         * The item goes first through ITEM, then the requested day count as a var-length int.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HistoryRequestPayload> STREAM_CODEC = StreamCodec.composite(
                ITEM, HistoryRequestPayload::item,
                ByteBufCodecs.VAR_INT, HistoryRequestPayload::days,
                HistoryRequestPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One contract: its index, icon item, tag, name, target count, reward and whether it is done. */
    public record ContractInfo(int index, Item icon, String tag, Component name, int count, long reward, boolean done) {
        /**
         * Hand-written like Row: index, icon, tag, name, count, reward and done must be read back
         * in the same order they are written.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, ContractInfo> CODEC = StreamCodec.of(
                (buf, c) -> {
                    buf.writeVarInt(c.index());
                    ITEM.encode(buf, c.icon());
                    // The tag goes as a length-prefixed UTF-8 string, read back with the buffer's
                    // default maximum length.
                    buf.writeUtf(c.tag());
                    ComponentSerialization.STREAM_CODEC.encode(buf, c.name());
                    buf.writeVarInt(c.count());
                    buf.writeVarLong(c.reward());
                    buf.writeBoolean(c.done());
                },
                buf -> new ContractInfo(buf.readVarInt(), ITEM.decode(buf), buf.readUtf(),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        buf.readVarInt(), buf.readVarLong(), buf.readBoolean()));
    }

    /** Server→client: the player's contracts for a day. */
    public record ContractsPayload(long day, List<ContractInfo> contracts) implements CustomPacketPayload {
        public static final Type<ContractsPayload> TYPE = typeOf("contracts");
        /**
         * day is sent once for the whole list rather than per contract, and DeliverPayload later
         * names a contract by this same day plus its index.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ContractsPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, ContractsPayload::day,
                ContractInfo.CODEC.apply(ByteBufCodecs.list()), ContractsPayload::contracts,
                ContractsPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client→server: deliver a contract, identified by its day and index. */
    public record DeliverPayload(long day, int index) implements CustomPacketPayload {
        public static final Type<DeliverPayload> TYPE = typeOf("deliver");
        /**
         * Carries only the day and index from ContractsPayload and ContractInfo, so the contract
         * is identified by position, not by any data sent back.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DeliverPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, DeliverPayload::day,
                ByteBufCodecs.VAR_INT, DeliverPayload::index,
                DeliverPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server→client: the player's trade turnover, in cents. */
    public record TurnoverPayload(long cents) implements CustomPacketPayload {
        public static final Type<TurnoverPayload> TYPE = typeOf("turnover");
        /**
         * Holds a single var-length long; a turnover in the low thousands of cents fits in two
         * bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TurnoverPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_LONG, TurnoverPayload::cents,
                TurnoverPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server→client: one item's price history. */
    public record HistoryPayload(Item item, List<Long> prices) implements CustomPacketPayload {
        public static final Type<HistoryPayload> TYPE = typeOf("history");
        /**
         * Each price in the list is its own var-length long, and list order is kept as sent, so
         * the receiver sees the history in the order the sender built it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, HistoryPayload> STREAM_CODEC = StreamCodec.composite(
                ITEM, HistoryPayload::item,
                ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), HistoryPayload::prices,
                HistoryPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One item's current reference price (per item, cents). */
    public record PriceEntryInfo(Item item, long cents) {
        /**
         * The cents value of 0 has a reserved meaning in delta packets: PriceSync.diff uses it to
         * mark an item that left the tradable table.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, PriceEntryInfo> CODEC = StreamCodec.composite(
                ITEM, PriceEntryInfo::item,
                ByteBufCodecs.VAR_LONG, PriceEntryInfo::cents,
                PriceEntryInfo::new);
    }

    /** Server→client: reference prices of tradable items. {@code full=true} marks the
     * first packet of a full snapshot; otherwise the entries are changes, with 0 cents
     * for a removed item. See {@link PriceSync}. */
    public record PricesPayload(boolean full, List<PriceEntryInfo> prices) implements CustomPacketPayload {
        public static final Type<PricesPayload> TYPE = typeOf("prices");
        /**
         * The full flag precedes the entries; PriceSync sets it only on the first chunk of a split
         * snapshot, so later chunks of the same snapshot arrive with full false.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PricesPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, PricesPayload::full,
                PriceEntryInfo.CODEC.apply(ByteBufCodecs.list()), PricesPayload::prices,
                PricesPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One auto-buy selection: an item and a count. */
    public record AutoBuyEntry(Item item, int count) {
        /**
         * Item then count, with count as a var-length int that the codec does not range-check.
         */
        static final StreamCodec<RegistryFriendlyByteBuf, AutoBuyEntry> CODEC = StreamCodec.composite(
                ITEM, AutoBuyEntry::item,
                ByteBufCodecs.VAR_INT, AutoBuyEntry::count,
                AutoBuyEntry::new);
    }

    /**
     * Client→server: the player's whole auto-buy selection.
     */
    public record AutoBuyPayload(List<AutoBuyEntry> entries) implements CustomPacketPayload {
        /** Maximum list length accepted on the wire. */
        public static final int MAX_ENTRIES = 64;

        public static final Type<AutoBuyPayload> TYPE = typeOf("autobuy");
        /**
         * list(MAX_ENTRIES) makes the codec reject a selection longer than 64 entries instead of
         * allocating for an arbitrary length prefix.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AutoBuyPayload> STREAM_CODEC = StreamCodec.composite(
                AutoBuyEntry.CODEC.apply(ByteBufCodecs.list(MAX_ENTRIES)), AutoBuyPayload::entries,
                AutoBuyPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server→client: items refused by auto-buy. */
    public record AutoBuyRefusedPayload(List<Item> items) implements CustomPacketPayload {
        public static final Type<AutoBuyRefusedPayload> TYPE = typeOf("autobuy_refused");
        /**
         * Reuses the auto-buy cap, so a refusal list of up to 64 items, as many as one selection
         * can hold, still fits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AutoBuyRefusedPayload> STREAM_CODEC = StreamCodec.composite(
                ITEM.apply(ByteBufCodecs.list(AutoBuyPayload.MAX_ENTRIES)), AutoBuyRefusedPayload::items,
                AutoBuyRefusedPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server→client: whether auto-buy is available, with the server's interval settings. */
    public record AutoBuyStatePayload(boolean on, int playerInterval, int minRequestTicks)
            implements CustomPacketPayload {
        public static final Type<AutoBuyStatePayload> TYPE = typeOf("autobuy_state");
        /**
         * on goes as one boolean byte, and both interval settings as var-length ints, in ticks by
         * their names.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AutoBuyStatePayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, AutoBuyStatePayload::on,
                ByteBufCodecs.VAR_INT, AutoBuyStatePayload::playerInterval,
                ByteBufCodecs.VAR_INT, AutoBuyStatePayload::minRequestTicks,
                AutoBuyStatePayload::new);

        /** The interval actually used, combining the player's, the client's config and the server minimum. */
        public int effectiveInterval(int clientConfigTicks) {
            // Passes the player's interval, the client's configured ticks and the server minimum
            // to AutoBuy.effectiveInterval in that order; the rule for combining them lives there,
            // not in this record.
            return AutoBuy.effectiveInterval(playerInterval, clientConfigTicks, minRequestTicks);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            // Returns the tycoonmarket:autobuy_state type so the receiver decodes this record with
            // STREAM_CODEC.
            return TYPE;
        }
    }
}
