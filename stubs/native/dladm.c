/*
 * Plain stand-in for the array OS library libdladm (data links), for running the server on a machine
 * without it. The handle opens; the data links are this host's network interfaces (/proc/net/dev, as
 * the libzbks stand-in reports their statistics), each a physical Ethernet link whose id is its place
 * in that list (from 1).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* the name of this host's id-th network interface (from 1); 0 when there is none */
static int link_name(int id, char *name, int len)
{
	char line[512];
	int n = 0;
	FILE *f = fopen("/proc/net/dev", "r");
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof (line), f) != NULL) {
		char *c = strchr(line, ':');
		if (c == NULL || ++n != id)
			continue;
		*c = 0;
		snprintf(name, len, "%s", line + strspn(line, " "));
		fclose(f);
		return 1;
	}
	fclose(f);
	return 0;
}

int dladm_open(void **h) { *h = malloc(8); return 0; }
void dladm_close(void *h) { free(h); }

int dladm_walk_datalink_id(int (*fn)(void *, int, void *), void *h, void *arg, int cls, long media, int flags)
{
	char name[32];
	int id;
	(void) media; (void) flags;
	if (!(cls & 1))	/* physical links only */
		return 0;
	for (id = 1; link_name(id, name, sizeof (name)) && fn(h, id, arg) != 0; id++)
		;
	return 0;
}

int dladm_datalink_id2info(void *h, int id, int *flags, int *cls, int *media, char *buf, int len)
{
	(void) h;
	if (!link_name(id, buf, len))
		return 5;
	*flags = 1;	/* active */
	*cls = 1;	/* DATALINK_CLASS_PHYS */
	*media = 4;	/* DL_ETHER */
	return 0;
}
