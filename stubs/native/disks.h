/*
 * Plain stand-in for the array OS disk inventory (used by the libzbdsk and libzbzp stand-ins):
 * the stand-in disk list of disks.conf, read once at load time: each disk's enclosure and bay, and
 * whether it is self-encrypting (sed "yes").
 */
#ifndef STANDIN_DISKS_H
#define STANDIN_DISKS_H
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>

typedef struct {
	char alias[64], type[8], serial[64], vendor[64], product[64], devid[64], enclosure[64], sed[8];
	unsigned long long size;
	int bay;
} sdisk_t;

static sdisk_t sdisks[64];
static int nsdisks;

__attribute__((constructor)) static void sdisks_load(void)
{
	const char *path = getenv("STANDIN_DISKS");
	char line[512];
	FILE *f = fopen(path ? path : "stubs/native/disks.conf", "r");
	if (f == NULL)
		return;
	while (fgets(line, sizeof (line), f) != NULL && nsdisks < 64) {
		sdisk_t *d = &sdisks[nsdisks];
		char *t, *c;
		if (line[0] == '#' || sscanf(line, "%63s %7s %llu %63s %63s %d %7s %63s %63s", d->alias, d->type,
		    &d->size, d->serial, d->enclosure, &d->bay, d->sed, d->vendor, d->product) != 9)
			continue;
		/* devid: "g" and the lower-case target of the alias, e.g. c0t5000C5..d0 -> g5000c5.. */
		t = strchr(d->alias, 't');
		snprintf(d->devid, sizeof (d->devid), "g%s", t ? t + 1 : d->alias);
		if ((c = strrchr(d->devid, 'd')) != NULL && c != d->devid)
			*c = 0;
		for (c = d->devid; *c; c++)
			*c = tolower((unsigned char) *c);
		nsdisks++;
	}
	fclose(f);
}

/* The disk of a name such as "c0t..d0", "c0t..d0s1" or "/dev/dsk/c0t..d0s0"; NULL if none. */
static sdisk_t *sdisk_find(const char *name)
{
	int i;
	const char *b = strrchr(name, '/');
	b = b ? b + 1 : name;
	for (i = 0; i < nsdisks; i++) {
		size_t n = strlen(sdisks[i].alias);
		if (strncmp(b, sdisks[i].alias, n) == 0 && (b[n] == 0 || b[n] == 's' || b[n] == 'p'))
			return &sdisks[i];
	}
	return NULL;
}
#endif
