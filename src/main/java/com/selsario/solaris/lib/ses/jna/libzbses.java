/*
 * Binds the native zbses library through JNA to switch disk and enclosure LEDs. Every call returns
 * a boolean, and disk-on calls take an int color such as a zbses_led_color_t code.
 */
package com.selsario.solaris.lib.ses.jna;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface libzbses extends Library {

    libzbses LIBZBSES = Native.loadLibrary("zbses", libzbses.class);

    boolean zbses_set_disk_led_on(String diskName, long chassisId, boolean blink, int color);

    boolean zbses_set_disk_led_off(String diskName, long chassisId);

    boolean zbses_set_enclosure_led_on(String chassisId);

    boolean zbses_set_enclosure_led_off(String chassisId);

    boolean zbses_set_led_on_by_diskname(String diskName, boolean blink, int color);

    boolean zbses_set_led_off_by_diskname(String diskName);
}
