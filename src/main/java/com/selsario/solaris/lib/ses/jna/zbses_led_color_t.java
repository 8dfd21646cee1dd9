/*
 * Holds LED color codes for the native zbses calls. fromCode scans the constants linearly, so -1
 * maps to ZBSES_LED_OFF and any unmatched code returns null.
 */
package com.selsario.solaris.lib.ses.jna;

public enum zbses_led_color_t {

    ZBSES_LED_OFF(-1), /* No color. LED off. */
    ZBSES_LED_RED(0), /* Red color. */
    ZBSES_LED_MAX_COLORS(1); /* Never use this. */

    public int code;

    private zbses_led_color_t(int code) {
        this.code = code;
    }

    public static zbses_led_color_t fromCode(int code) {
        for (zbses_led_color_t type : zbses_led_color_t.class.getEnumConstants()) {
            if (code == type.code) {
                return type;
            }
        }

        return null;
    }
}
