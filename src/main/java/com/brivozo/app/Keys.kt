package com.brivozo.app

/**
 * Sending keys the phone keyboard cannot produce. Modifiers are sent as
 * their own down/up around the key.
 */
object Keys {
    const val CTRL = 2
    const val ALT = 4
    const val SHIFT = 1
    const val META = 8

    /**
     * This order fixes the press order, not the bit values.
     */
    val MODIFIERS = listOf("ctrl" to CTRL, "alt" to ALT, "shift" to SHIFT, "meta" to META)

    val BAR = listOf(
        "escape" to "Esc", "tab" to "Tab", "enter" to "Enter", "backspace" to "Back",
        "delete" to "Del", "up" to "↑", "down" to "↓", "left" to "←", "right" to "→",
        "home" to "Home", "end" to "End", "pageup" to "PgUp", "pagedown" to "PgDn",
        "f1" to "F1", "f2" to "F2", "f3" to "F3", "f4" to "F4", "f5" to "F5",
        "f11" to "F11", "f12" to "F12",
    )

    /** Sends one key with the latched modifiers held around it. */
    fun tap(name: String, latched: Int) {
        // Modifiers go down in MODIFIERS order (ctrl, alt, shift, meta) and come up in reverse, so
        // they nest around the key. Every event carries the full latched mask.
        for ((mod, bit) in MODIFIERS) if (latched and bit != 0) Native.sendKey(mod, true, latched)
        Native.sendKey(name, true, latched)
        Native.sendKey(name, false, latched)
        for ((mod, bit) in MODIFIERS.reversed()) if (latched and bit != 0) Native.sendKey(mod, false, latched)
    }
}
