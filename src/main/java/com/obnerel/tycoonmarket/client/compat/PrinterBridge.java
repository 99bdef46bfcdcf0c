package com.obnerel.tycoonmarket.client.compat;

import me.aleksilassila.litematica.printer.config.Configs;
import me.aleksilassila.litematica.printer.config.Hotkeys;

/**
 * Litematica Printer config, read through a small facade that is the only place touching
 * those classes, so a missing or incompatible Printer shows up as a catchable error at the
 * call site.
 */
final class PrinterBridge {

    private PrinterBridge() {}

    /** Is the Printer currently meant to place blocks (print mode or hotkey). */
    static boolean printing() {
        // True while print mode is set or while the Print hotkey is held down.
        return Configs.PRINT_MODE.getBooleanValue() || Hotkeys.PRINT.getKeybind().isPressed();
    }

    static double range() {
        // A value of 0 or less is replaced by DEFAULT_RANGE in LitematicaAutoBuy.
        return Configs.PRINTING_RANGE.getDoubleValue();
    }

    static int interval() {
        // Used as the print-step length in budget(), where values below 1 count as 1.
        return Configs.PRINTING_INTERVAL.getIntegerValue();
    }

    static boolean replaceSources() {
        return Configs.REPLACE_FLUIDS_SOURCE_BLOCKS.getBooleanValue();
    }
}
