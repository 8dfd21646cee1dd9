/*
 * Plain stand-in for the array OS library libzbses (enclosure LEDs), for running the server on a
 * machine without it. It keeps the identify LED of each disk of the stand-in disk list (disks.conf,
 * see disks.h) and of each enclosure; a disk it doesn't know fails (0). libzbdsk reads the disk
 * LEDs through standin_disk_led.
 */
#include "disks.h"

static int led[64];
static char enclosure_on[8][128];

static int set_led(const char *d, int on)
{
	sdisk_t *s = sdisk_find(d);
	if (s == NULL)
		return 0;
	led[s - sdisks] = on;
	return 1;
}

static int set_enclosure_led(const char *c, int on)
{
	int i, free_slot = -1;
	for (i = 0; i < 8; i++) {
		if (strcmp(enclosure_on[i], c) == 0) {
			if (!on)
				enclosure_on[i][0] = 0;
			return 1;
		}
		if (enclosure_on[i][0] == 0 && free_slot < 0)
			free_slot = i;
	}
	if (on && free_slot >= 0)
		snprintf(enclosure_on[free_slot], sizeof (enclosure_on[0]), "%s", c);
	return 1;
}

/* for libzbdsk: 1 when the disk's identify LED is on */
int standin_disk_led(const char *d)
{
	sdisk_t *s = sdisk_find(d);
	return s != NULL && led[s - sdisks];
}

int zbses_set_disk_led_on(const char *d, long c, int blink, int color) { (void) c; (void) blink; (void) color; return set_led(d, 1); }
int zbses_set_disk_led_off(const char *d, long c) { (void) c; return set_led(d, 0); }
int zbses_set_enclosure_led_on(const char *c) { return set_enclosure_led(c, 1); }
int zbses_set_enclosure_led_off(const char *c) { return set_enclosure_led(c, 0); }
int zbses_set_led_on_by_diskname(const char *d, int blink, int color) { (void) blink; (void) color; return set_led(d, 1); }
int zbses_set_led_off_by_diskname(const char *d) { return set_led(d, 0); }
