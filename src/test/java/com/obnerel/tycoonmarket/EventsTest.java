package com.obnerel.tycoonmarket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.tycoonmarket.api.MarketAPI;
import com.obnerel.tycoonmarket.market.EventRules;
import com.obnerel.tycoonmarket.market.Market;
import com.obnerel.tycoonmarket.market.MarketData;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.host.Host;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Market events: the operator commands, the announcements and the rules of the daily cycle. */
class EventsTest {
    @TempDir
    Path tmp;

    private Host host;

    @AfterEach
    void stop() {
        // The Config values are static and outlive the server, so they go back to their defaults
        // for the tests that follow.
        if (host != null) host.stop();
        Config.EVENT_MODE.set(Config.EVENT_MODE.getDefault());
        Config.EVENT_CHANCE_PER_DAY.set(Config.EVENT_CHANCE_PER_DAY.getDefault());
        Config.EVENT_MAX_ACTIVE.set(Config.EVENT_MAX_ACTIVE.getDefault());
    }

    private MinecraftServer start() {
        // A fresh world in the test's temp directory, so no market state carries over between
        // tests.
        host = Host.start(tmp.resolve("world"), "Dev", Set.of());
        return host.server();
    }

    /** Moves the clock on by one Minecraft day and lets the market notice. */
    private void nextDay() {
        ServerLevel level = host.server().overworld();
        // One Minecraft day is 24000 ticks; the 20 ticks give the server the chance to see the new
        // day.
        level.setDayTime(level.getDayTime() + 24000);
        host.tick(20);
    }

    private static String text(List<String> lines) {
        return String.join("\n", lines);
    }

    /** List, start and stop events as an operator; every player hears of a start. */
    @Test
    void operatorStartsAndStopsEvents() {
        MinecraftServer server = start();
        ItemStack wheat = new ItemStack(Items.WHEAT);
        long normal = MarketAPI.price(server.overworld(), wheat);
        assertEquals("No market events are running.", text(host.command("/market events")));

        String started = text(host.command("/market event start tycoonmarket:drought 4"));
        assertTrue(started.contains("Started Drought for 4 days."), started);
        assertTrue(started.contains("Market event: Drought. The fields are dry"), started);
        assertTrue(text(host.command("/market events")).startsWith("Drought: "));
        assertTrue(text(host.command("/market events")).endsWith("4 days left"));
        // Farming goods, wheat among them, x1.4.
        assertEquals(1.4, Market.eventFactor(server, Items.WHEAT), 1e-9);
        assertTrue(MarketAPI.price(server.overworld(), wheat) > normal);

        assertTrue(text(host.command("/market event stop tycoonmarket:drought"))
                .contains("Stopped the market event tycoonmarket:drought."));
        assertEquals("No market events are running.", text(host.command("/market events")));
        // Stopping the event restores the exact price from before it started.
        assertEquals(normal, MarketAPI.price(server.overworld(), wheat));
        assertTrue(text(host.command("/market event start tycoonmarket:nope"))
                .contains("There is no market event tycoonmarket:nope."));
    }

    /** Random starts per day up to maxActive; mode OFF mutes and ends them, forced events run on. */
    @Test
    void eventModesForcedEventsAndEnding() {
        MinecraftServer server = start();
        // AUTO runs events on a singleplayer world not open to LAN (this host), nowhere else.
        assertTrue(EventRules.enabled(server));
        assertFalse(EventRules.enabled(Config.EventMode.AUTO, true, false, false));
        assertFalse(EventRules.enabled(Config.EventMode.AUTO, false, true, true));

        Config.EVENT_MODE.set(Config.EventMode.ON);
        // A chance of 1.0 makes a start certain each day, and a maximum of 1 keeps it to one.
        Config.EVENT_CHANCE_PER_DAY.set(1.0);
        Config.EVENT_MAX_ACTIVE.set(1);
        // Called to drain earlier messages, so the check after the next day sees only that day's.
        host.messages();
        nextDay();
        assertTrue(text(host.messages()).startsWith("Market event: "));
        nextDay(); // every event lasts two days at least, and one is the most allowed
        List<MarketData.ActiveEvent> running = Market.data(server).events();
        assertEquals(1, running.size());
        assertFalse(running.get(0).forced());
        // Any item the random event moves, to show that OFF removes its effect.
        Item touched = Market.table(server).tradable().stream()
                .filter(item -> Market.eventFactor(server, item) != 1.0).findFirst().orElseThrow();

        // OFF: the random event no longer counts nor shows; the operator's own still does.
        Config.EVENT_MODE.set(Config.EventMode.OFF);
        // OFF takes effect at once, without waiting for the next day.
        assertEquals(1.0, Market.eventFactor(server, touched));
        assertEquals("Random market events are off on this server.", text(host.command("/market events")));
        host.command("/market event start tycoonmarket:iron_shortage 1");
        assertEquals(1.5, Market.eventFactor(server, Items.RAW_IRON), 1e-9);
        assertTrue(text(host.command("/market events")).matches("Iron Shortage: .*, 1 days left"));

        // Next day: the forced event is over and says so, the random one is dropped, none starts.
        host.messages();
        nextDay();
        assertEquals("The market event Iron Shortage is over.", text(host.messages()));
        assertTrue(Market.data(server).events().isEmpty());
        assertEquals(1.0, Market.eventFactor(server, Items.RAW_IRON));
    }
}
