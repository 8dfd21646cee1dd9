/*
 * Plain stand-in for the array OS library libzbses (enclosure LEDs), for running the server on a
 * machine without it. It keeps the identify LED of each disk of the stand-in disk list (disks.conf,
 * see disks.h) and of each enclosure, as the OS does, outliving the server: in the file zbses.<host> beside
 * the zfs stand-in's state (osstate.h); a disk it doesn't know fails (0). libzbdsk reads the disk
 * LEDs through standin_disk_led.
 */
#include "disks.h"
#define STATE_NAME "zbses"
#include "osstate.h"

static int led[64];
static char enclosure_on[8][128];

static char *state_pack(size_t *len)
{
	*len = 0;
	return state_put(state_put(NULL, len, led, sizeof (led)), len, enclosure_on, sizeof (enclosure_on));
}

static void state_unpack(const char *at, size_t len)
{
	state_get(&at, at + len, led, sizeof (led));
	state_get(&at, at + len, enclosure_on, sizeof (enclosure_on));
}

static int set_led(const char *d, int on)
{
	sdisk_t *s = sdisk_find(d);
	if (s == NULL)
		return 0;
	state_lock();
	led[s - sdisks] = on;
	state_unlock();
	return 1;
}

static int set_enclosure_led(const char *c, int on)
{
	int i, free_slot = -1;
	state_lock();
	for (i = 0; i < 8; i++) {
		if (strcmp(enclosure_on[i], c) == 0) {
			if (!on)
				enclosure_on[i][0] = 0;
			state_unlock();
			return 1;
		}
		if (enclosure_on[i][0] == 0 && free_slot < 0)
			free_slot = i;
	}
	if (on && free_slot >= 0)
		snprintf(enclosure_on[free_slot], sizeof (enclosure_on[0]), "%s", c);
	state_unlock();
	return 1;
}

/* for libzbdsk: 1 when the disk's identify LED is on */
int standin_disk_led(const char *d)
{
	sdisk_t *s = sdisk_find(d);
	int on;
	state_lock();
	on = s != NULL && led[s - sdisks];
	state_unlock();
	return on;
}

int zbses_set_disk_led_on(const char *d, long c, int blink, int color) { (void) c; (void) blink; (void) color; return set_led(d, 1); }
int zbses_set_disk_led_off(const char *d, long c) { (void) c; return set_led(d, 0); }
int zbses_set_enclosure_led_on(const char *c) { return set_enclosure_led(c, 1); }
int zbses_set_enclosure_led_off(const char *c) { return set_enclosure_led(c, 0); }
int zbses_set_led_on_by_diskname(const char *d, int blink, int color) { (void) blink; (void) color; return set_led(d, 1); }
int zbses_set_led_off_by_diskname(const char *d) { return set_led(d, 0); }
