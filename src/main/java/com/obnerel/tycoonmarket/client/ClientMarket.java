package com.obnerel.tycoonmarket.client;

import com.obnerel.tycoonmarket.network.Payloads;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.Item;

/**
 * Halter des Marktzustands auf dem Client: Zeilen, Verläufe, Aufträge, Umsatz,
 * Events. {@link #version} zählt jede Veränderung mit, damit ein Bildschirm nur
 * dann neu aufbauen muss, wenn sich etwas geändert hat.
 */
public final class ClientMarket {

    private ClientMarket() {}

    private static final Map<Item, Payloads.Row> ROWS = new LinkedHashMap<>();
    private static final Map<Item, long[]> HISTORY = new HashMap<>();
    private static List<Payloads.EventInfo> events = List.of();
    private static Payloads.ContractsPayload contracts;
    private static int version;
    /**
     * -1 means nothing has been reported yet; 0 is a real turnover.
     */
    private static long turnover = -1;

    /** Zeilen vom Server: voll ersetzt, sonst ergänzt. */
    public static void rows(Payloads.RowsPayload payload) {
        if (payload.full()) {
            ROWS.clear();
            // A full replacement drops all histories too, since they belong to the old rows.
            HISTORY.clear();
        }
        for (Payloads.Row row : payload.rows()) {
            ROWS.put(row.item(), row);
            // On a full payload the histories are already cleared above.
            if (!payload.full()) {
                // Der Verlauf einer geänderten Zeile ist veraltet.
                HISTORY.remove(row.item());
            }
        }
        // Events are replaced with every rows payload, full or partial; the copy is immutable.
        events = List.copyOf(payload.events());
        // Counts up even for a payload without rows, because the events may have changed.
        version++;
    }

    /** Ergebnis einer Handlung: an den offenen Terminal-Bildschirm, sonst in die Aktionsleiste. */
    public static void result(Payloads.ResultPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // With an open terminal the result goes to the screen. With neither a screen nor a player
        // the message is dropped.
        if (mc.screen instanceof TerminalScreen screen) {
            screen.showResult(payload.message(), payload.ok());
        } else if (mc.player != null) {
            // true shows it in the action bar instead of chat.
            mc.player.displayClientMessage(payload.message(), true);
        }
    }

    /** Preisverlauf eines Items. */
    public static void history(Payloads.HistoryPayload payload) {
        // Unboxed into a primitive array once, so readers don't unbox on every frame.
        long[] prices = new long[payload.prices().size()];
        for (int i = 0; i < prices.length; i++) {
            prices[i] = payload.prices().get(i);
        }
        HISTORY.put(payload.item(), prices);
        version++;
    }

    /** Die eigenen Aufträge, wie der Server sie zuletzt geschickt hat. */
    public static void contracts(Payloads.ContractsPayload payload) {
        contracts = payload;
        version++;
    }

    /** Umsatz in Cent, wie vom Server gemeldet. */
    public static void turnover(Payloads.TurnoverPayload payload) {
        turnover = payload.cents();
        version++;
    }

    /** Der Umsatz in Cent, oder -1, solange noch keiner gemeldet wurde. */
    public static long turnover() {
        return turnover;
    }

    /** Der letzte Auftragsstand, oder {@code null}, solange noch keiner kam. */
    public static Payloads.ContractsPayload contracts() {
        return contracts;
    }

    /**
     * The live map, not a copy; its order is arrival order, and a full payload starts it over.
     */
    public static Map<Item, Payloads.Row> rows() {
        return ROWS;
    }

    /** Der Preisverlauf eines Items, oder {@code null}, solange keiner vorliegt. */
    public static long[] history(Item item) {
        return HISTORY.get(item);
    }

    public static List<Payloads.EventInfo> events() {
        return events;
    }

    /**
     * Only compare for equality with an earlier value; the number itself carries no meaning.
     */
    public static int version() {
        return version;
    }
}
