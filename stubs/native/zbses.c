/*
 * Plain stand-in for the array OS library libzbses (enclosure LEDs), for running the server on a
 * machine without it. Every LED request succeeds.
 */
int zbses_set_disk_led_on(const char *d, long c, int blink, int color) { (void) d; (void) c; (void) blink; (void) color; return 1; }
int zbses_set_disk_led_off(const char *d, long c) { (void) d; (void) c; return 1; }
int zbses_set_enclosure_led_on(const char *c) { (void) c; return 1; }
int zbses_set_enclosure_led_off(const char *c) { (void) c; return 1; }
int zbses_set_led_on_by_diskname(const char *d, int blink, int color) { (void) d; (void) blink; (void) color; return 1; }
int zbses_set_led_off_by_diskname(const char *d) { (void) d; return 1; }
