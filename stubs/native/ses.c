/*
 * Plain stand-in for the array OS library libses (SCSI enclosure services), for running the server
 * on a machine without it. The enclosures are those of the stand-in disk list (disks.conf, see disks.h):
 * /dev/es/sesN opens the N-th of them, in the list's order (stubs/host-setup.sh lays the device files).
 * A snapshot holds the enclosure node, with its chassis serial and product, and an array device slot
 * element for each of its disks: its bay, its SAS address (the target of its name, as libzbdsk looks it
 * up) and its identify LED, which the libzbses stand-in keeps.
 */
#include <unistd.h>
#include "disks.h"
#include "nvpair.h"

int standin_disk_led(const char *d);

typedef struct {
	int type;	/* ses_node_type_t: 2 enclosure, 8 element */
	nvlist_t *props;
} node_t;

typedef struct {
	int n;
	node_t nodes[65];
} snap_t;

typedef int (*ses_walk_f)(node_t *, void *);

/* the N-th distinct enclosure of the disk list, NULL if there are fewer: an open target is its name */
static const char *enclosure(int n)
{
	int i, j;
	for (i = 0; i < nsdisks; i++) {
		for (j = 0; j < i && strcmp(sdisks[j].enclosure, sdisks[i].enclosure) != 0; j++)
			;
		if (j == i && n-- == 0)
			return sdisks[i].enclosure;
	}
	return NULL;
}

void *ses_open(int version, const char *path)
{
	const char *e, *p = strrchr(path, '/');
	char *end;
	long n;
	(void) version;
	if (p == NULL || strncmp(p + 1, "ses", 3) != 0 || access(path, F_OK) != 0)
		return NULL;
	n = strtol(p + 4, &end, 10);
	if (end == p + 4 || *end || (e = enclosure((int) n)) == NULL)
		return NULL;
	return (void *) e;
}

void ses_close(void *t) { (void) t; }

void *ses_snap_hold(void *t)
{
	const char *name = t;
	snap_t *s = calloc(1, sizeof (snap_t));
	int i;
	s->nodes[0].type = 2;
	nvlist_alloc(&s->nodes[0].props, NV_UNIQUE_NAME, 0);
	nvlist_add_string(s->nodes[0].props, "libses-chassis-serial", name);
	nvlist_add_string(s->nodes[0].props, "ses-product-id", "STANDIN-ENCL");
	nvlist_add_string(s->nodes[0].props, "ses-product-revision", "0001");
	s->n = 1;
	for (i = 0; i < nsdisks; i++) {
		node_t *e = &s->nodes[s->n];
		nvlist_t *phy;
		if (strcmp(sdisks[i].enclosure, name) != 0)
			continue;
		e->type = 8;
		nvlist_alloc(&e->props, NV_UNIQUE_NAME, 0);
		nvlist_add_uint64(e->props, "ses-element-type", 0x17);
		nvlist_add_uint64(e->props, "ses-bay-number", sdisks[i].bay);
		nvlist_alloc(&phy, NV_UNIQUE_NAME, 0);
		nvlist_add_uint64(phy, "ses-sas-address", strtoull(sdisks[i].devid + 1, NULL, 16));
		nvlist_add_boolean_value(phy, "ses-sas-sata-device", 0);
		nvlist_add_nvlist_array(e->props, "ses-sas-phys", &phy, 1);
		nvlist_free(phy);
		nvlist_add_boolean_value(e->props, "ses-identify", standin_disk_led(sdisks[i].alias));
		s->n++;
	}
	return s;
}

void ses_snap_rele(void *p)
{
	snap_t *s = p;
	int i;
	for (i = 0; i < s->n; i++)
		nvlist_free(s->nodes[i].props);
	free(s);
}

/* each node in turn until the callback answers terminate (2) */
int ses_walk(void *p, ses_walk_f cb, void *arg)
{
	snap_t *s = p;
	int i;
	for (i = 0; i < s->n; i++)
		if (cb(&s->nodes[i], arg) == 2)
			break;
	return 0;
}

int ses_node_type(void *n) { return ((node_t *) n)->type; }
nvlist_t *ses_node_props(void *n) { return ((node_t *) n)->props; }
