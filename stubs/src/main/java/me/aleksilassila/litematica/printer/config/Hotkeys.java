// Stand-in for the Litematica Printer (me.aleksilassila.litematica.printer): a small working replacement with only the members Tycoon Market calls.
package me.aleksilassila.litematica.printer.config;

/** The Printer's hotkeys. */
public final class Hotkeys {
    public static final class Keybind {
        private boolean pressed;

        public boolean isPressed() {
            return pressed;
        }

        /** Stub-internal: holds the key down or lets it go. */
        public void setPressed(boolean pressed) {
            this.pressed = pressed;
        }
    }

    public static final class Hotkey {
        private final Keybind keybind = new Keybind();

        public Keybind getKeybind() {
            return keybind;
        }
    }

    /** Held: print while pressed. */
    public static final Hotkey PRINT = new Hotkey();

    private Hotkeys() {}
}
