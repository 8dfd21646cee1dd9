/*
 * Plain stand-in for the array OS library libzbzp, for running the server on a machine without it.
 * make_root_vdev builds the vdev tree of a "zpool create/add" style word list (e.g.
 * "raidz2 d1 d2 d3 d4 log d5 spare d6 cache d7 meta mirror d8 d9") from the stand-in disk list.
 * Its errors are also the last error of the libzfs handle it was given (zb_dsk_set_zfshandle), as with
 * the OS's library, so that no earlier libzfs error follows them.
 */
#include <stdint.h>
#include "disks.h"
#include "nvpair.h"

typedef struct {
	char error_msg[1024];
	int error_no;
	int consumed;
} zb_jerror_t;

static __thread zb_jerror_t lasterr;
static struct { int err; char desc[1024]; } *zfshandle;	/* the stand-in libzfs handle (zfs.c) */

static nvlist_t *fail(int no, const char *msg, const char *arg)
{
	snprintf(lasterr.error_msg, sizeof (lasterr.error_msg), msg, arg);
	lasterr.error_no = no;
	if (zfshandle != NULL) {
		snprintf(zfshandle->desc, sizeof (zfshandle->desc), "%s", lasterr.error_msg);
		zfshandle->err = 2018;	/* EZFS_BADDEV */
	}
	return NULL;
}

static nvlist_t *leaf(const char *word)
{
	sdisk_t *d = sdisk_find(word);
	nvlist_t *nv;
	char path[300];
	const char *b = strrchr(word, '/');
	int slice;
	if (d == NULL)
		return NULL;
	b = b ? b + 1 : word;
	slice = strlen(b) > strlen(d->alias);
	snprintf(path, sizeof (path), "/dev/dsk/%s%s", b, slice ? "" : "s0");
	nvlist_alloc(&nv, NV_UNIQUE_NAME, 0);
	nvlist_add_string(nv, "type", "disk");
	nvlist_add_string(nv, "path", path);
	nvlist_add_string(nv, "devid", d->devid);
	nvlist_add_uint64(nv, "whole_disk", !slice);
	/* a slice gets half of the disk */
	nvlist_add_uint64(nv, "asize", slice ? d->size / 2 : d->size);
	return nv;
}

/* class: 0 data, 1 log, 2 meta, 3 nvl, 4 spare, 5 cache */
nvlist_t *make_root_vdev(void *zhp, int log_req, int meta_req, int isaux, int isspare, int argc, char **argv)
{
	nvlist_t *root, *top[256], *kids[256], *spares[64], *cache[64], *group = NULL;
	int ntop = 0, nkids = 0, nsp = 0, nca = 0, cls = 0, i, j;
	static const char *classes[] = { "", "log", "meta", "nvl", "spare", "cache" };
	(void) zhp; (void) log_req; (void) meta_req; (void) isaux; (void) isspare;
	memset(&lasterr, 0, sizeof (lasterr));
	for (i = 0; i <= argc; i++) {
		const char *w = i < argc ? argv[i] : NULL;
		int newcls = -1, isgroup;
		if (w != NULL && *w == 0)
			continue;
		for (j = 1; w != NULL && j < 6; j++)
			if (strcmp(w, classes[j]) == 0)
				newcls = j;
		isgroup = w != NULL && (strcmp(w, "mirror") == 0 || strncmp(w, "raidz", 5) == 0 ||
		    strncmp(w, "iflashz", 7) == 0);
		/* a group ends at the next keyword, group or the end */
		if (group != NULL && (w == NULL || newcls > 0 || isgroup)) {
			if (nkids < 2) {
				nvlist_free(group);
				for (j = 0; j < nkids; j++)
					nvlist_free(kids[j]);
				return fail(cls == 1 ? 2 : 9, "invalid vdev specification: %s requires at least 2 devices",
				    "mirror/raidz");
			}
			nvlist_add_nvlist_array(group, "children", kids, nkids);
			for (j = 0; j < nkids; j++)
				nvlist_free(kids[j]);
			nkids = 0;
			top[ntop++] = group;
			group = NULL;
		}
		if (w == NULL)
			break;
		if (newcls > 0) {
			cls = newcls;
			continue;
		}
		if (isgroup) {
			char type[16];
			int parity = 0;
			if (cls >= 4)
				return fail(cls == 4 ? 1 : 8, "invalid vdev specification: %s cannot be a group", classes[cls]);
			snprintf(type, sizeof (type), "%s", w);
			if (strncmp(w, "raidz", 5) == 0 || strncmp(w, "iflashz", 7) == 0) {
				parity = isdigit((unsigned char) w[strlen(w) - 1]) ? w[strlen(w) - 1] - '0' : 1;
				strcpy(type, w[0] == 'r' ? "raidz" : "iflashz");
			}
			nvlist_alloc(&group, NV_UNIQUE_NAME, 0);
			nvlist_add_string(group, "type", type);
			if (parity)
				nvlist_add_uint64(group, "nparity", parity);
			nvlist_add_uint64(group, "is_log", cls == 1);
			if (cls == 2)
				nvlist_add_uint64(group, "is_meta", 1);
			if (cls == 3)
				nvlist_add_uint64(group, "is_nvl", 1);
			continue;
		}
		{
			nvlist_t *l = leaf(w);
			if (l == NULL)
				return fail(0, "cannot open '%s': no such device in the stand-in disk list", w);
			if (group != NULL && nkids < 256) {
				kids[nkids++] = l;
			} else if (cls == 4 && nsp < 64) {
				spares[nsp++] = l;
			} else if (cls == 5 && nca < 64) {
				cache[nca++] = l;
			} else if (ntop < 256) {
				nvlist_add_uint64(l, "is_log", cls == 1);
				if (cls == 2)
					nvlist_add_uint64(l, "is_meta", 1);
				if (cls == 3)
					nvlist_add_uint64(l, "is_nvl", 1);
				top[ntop++] = l;
			}
		}
	}
	if (ntop == 0 && nsp == 0 && nca == 0)
		return fail(12, "invalid vdev specification: at least one toplevel vdev must be specified%s", "");
	nvlist_alloc(&root, NV_UNIQUE_NAME, 0);
	nvlist_add_string(root, "type", "root");
	nvlist_add_nvlist_array(root, "children", top, ntop);
	if (nsp)
		nvlist_add_nvlist_array(root, "spares", spares, nsp);
	if (nca)
		nvlist_add_nvlist_array(root, "l2cache", cache, nca);
	for (j = 0; j < ntop; j++)
		nvlist_free(top[j]);
	for (j = 0; j < nsp; j++)
		nvlist_free(spares[j]);
	for (j = 0; j < nca; j++)
		nvlist_free(cache[j]);
	return root;
}

void zb_dsk_set_zfshandle(void *handle)
{
	zfshandle = handle;
}

zb_jerror_t *zb_zfs_get_last_error(void)
{
	return &lasterr;
}

nvlist_t *zb_zfs_get_holds(const char *snap_name)
{
	nvlist_t *nv;
	(void) snap_name;
	nvlist_alloc(&nv, NV_UNIQUE_NAME, 0);
	return nv;
}
