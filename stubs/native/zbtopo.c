/*
 * Plain stand-in for the array OS library libzbtopo, for running the server on a machine without it.
 * Reports one stand-in chassis; LED requests succeed.
 */
#include <string.h>
#include <unistd.h>

typedef struct { char zhp_product_id[64], zhp_server_id[64], zhp_chassis_id[64]; } zbtopo_hc_prop_t;

int zbtopo_get_chassis_id(zbtopo_hc_prop_t *p)
{
	memset(p, 0, sizeof (*p));
	strcpy(p->zhp_product_id, "STANDIN");
	gethostname(p->zhp_server_id, sizeof (p->zhp_server_id) - 1);
	strcpy(p->zhp_chassis_id, "STANDIN0001");
	return 0;
}

int zbtopo_set_led_by_diskname(const char *disk, int faultOn) { (void) disk; (void) faultOn; return 1; }
