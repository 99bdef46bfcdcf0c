// Stand-in for the Litematica Printer (me.aleksilassila.litematica.printer): a small working replacement with only the members Tycoon Market calls.
package me.aleksilassila.litematica.printer.config;

/** The Printer's settings. */
public final class Configs {
    public static final class BooleanOption {
        private boolean value;

        BooleanOption(boolean value) {
            this.value = value;
        }

        public boolean getBooleanValue() {
            return value;
        }

        public void setBooleanValue(boolean value) {
            this.value = value;
        }
    }

    public static final class DoubleOption {
        private double value;

        DoubleOption(double value) {
            this.value = value;
        }

        public double getDoubleValue() {
            return value;
        }

        public void setDoubleValue(double value) {
            this.value = value;
        }
    }

    public static final class IntegerOption {
        private int value;

        IntegerOption(int value) {
            this.value = value;
        }

        public int getIntegerValue() {
            return value;
        }
    }

    /**
     * Held only in memory in this stub; the Printer's malilib options are loaded from and saved to
     * its config file.
     */
    public static final BooleanOption PRINT_MODE = new BooleanOption(false);
    public static final DoubleOption PRINTING_RANGE = new DoubleOption(5.0);
    /** Ticks between print steps. */
    public static final IntegerOption PRINTING_INTERVAL = new IntegerOption(4);
    public static final BooleanOption REPLACE_FLUIDS_SOURCE_BLOCKS = new BooleanOption(false);

    private Configs() {}
}
