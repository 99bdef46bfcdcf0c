package com.obnerel.tycoonmarket.gametest;

import com.obnerel.tycoonmarket.TycoonMarket;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.network.Payloads;
import com.obnerel.tycoonmarket.network.PriceSync;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The price list the player sees without opening the terminal - tooltips and the info tab.
 * The server alone computes the prices, the packet stays tiny.
 */
@GameTestHolder("tycoonmarket")
@PrefixGameTestTemplate(false)
public final class PriceSyncGameTests {
    private static final String TEMPLATE = "empty";

    private PriceSyncGameTests() {
    }

    /** The sent list matches the terminal prices and survives the packet. */
    @GameTest(template = TEMPLATE)
    public static void tooltipPricesMatchTerminal(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();

        Map<Item, Long> prices = PriceSync.current(server);
        Long diamond = prices.get(Items.DIAMOND);
        MockClient.check(diamond != null && diamond > 0L, "no diamond price in the list");
        // The false flag is the sell side, so the tooltip must show exactly what one diamond
        // fetches at the terminal.
        MockClient.check(diamond == Market.quote(server, Items.DIAMOND, 1, false),
                "differs from the terminal: " + diamond);
        // Even the cheapest item has to be listed, so a low price must not drop an entry.
        MockClient.check(prices.get(Items.DIRT) != null, "dirt (1 cent) should be listed");

        // The whole list has to arrive together - and small.
        Payloads.PricesPayload sent = new Payloads.PricesPayload(true, PriceSync.all(prices));
        // The codec writes items by registry, so the buffer needs the server's registry access.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), server.registryAccess());
        Payloads.PricesPayload.STREAM_CODEC.encode(buf, sent);
        // This is measured before decoding, because decoding consumes the readable bytes.
        int bytes = buf.readableBytes();
        Payloads.PricesPayload back = Payloads.PricesPayload.STREAM_CODEC.decode(buf);
        // The full flag must survive as well, since it tells the client to replace its whole list
        // rather than merge.
        MockClient.check(back.full() && back.prices().size() == prices.size(),
                "entries lost: " + back.prices().size());
        // This sums every diamond entry, so a duplicate entry would inflate the total and fail the
        // check.
        long got = back.prices().stream()
                .filter(e -> e.item() == Items.DIAMOND)
                .mapToLong(Payloads.PriceEntryInfo::cents).sum();
        MockClient.check(got == diamond, "diamond after the packet: " + got);

        TycoonMarket.LOGGER.info("SAMPLE tooltip prices: {} entries, {} bytes", prices.size(), bytes);
        helper.succeed();
    }

    /** Only changed prices leave the server on live updates. */
    @GameTest(template = TEMPLATE)
    public static void onlyChangesAreSent(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();

        Map<Item, Long> before = PriceSync.current(server);
        // Two reads of an untouched market must produce an empty diff, otherwise every update
        // would resend noise.
        MockClient.check(PriceSync.diff(before, PriceSync.current(server)).isEmpty(),
                "unchanged market has changes");

        // A single sale moves only a few prices.
        Market.recordTrade(server, Items.ECHO_SHARD, 64, true);
        Map<Item, Long> after = PriceSync.current(server);
        List<Payloads.PriceEntryInfo> changes = PriceSync.diff(before, after);
        MockClient.check(changes.stream().anyMatch(e ->
                        e.item() == Items.ECHO_SHARD && e.cents() == after.get(Items.ECHO_SHARD)),
                "the traded item is missing");
        // Of hundreds of items, only the ones actually affected: the traded one and the
        // composites (raw material up -> crafts follow) - a tiny part, not everything.
        MockClient.check(changes.size() < before.size() / 4,
                "far too many entries changed: " + changes.size());

        // Other tests read the same live market, so the trade is reversed before finishing.
        Market.recordTrade(server, Items.ECHO_SHARD, 64, false); // back as before
        helper.succeed();
    }
}
