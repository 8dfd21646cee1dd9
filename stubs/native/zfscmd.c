/*
 * Plain stand-in for the array OS command zfs(1M), for the stand-in scripts (stubs/scripts) on a machine
 * without it. Built as OUT/zfs beside the stand-in libzfs (stubs/native/zfs.c) and working on the same
 * shared pool state through it, so that what the scripts do is what the server's libzfs sees.
 * Sub-commands as the scripts call them:
 *   create [-p] [-o prop=value]... [-V size] name      destroy [-r] name
 *   snapshot [-r] name@snap       clone [-o prop=value]... snapshot name       promote name
 *   rollback [-r] snapshot        rename old new       set prop=value name
 *   get [-H] [-p] [-o value] prop name (also userquota@user, groupquota@group)
 *   userspace [-H] name, groupspace [-H] name       (TYPE NAME USED QUOTA of each quota set)                 list [-H] [-o name] [-t type] [name]
 * and, as zpool(1M) does for the HA stand-in (stubs/scripts/ha.sh) moving a pool between the two hosts of a pair
 * ($STANDIN_HOSTID): export pool, import pool (its datasets mounted, announced before the command ends).
 * Errors go to standard error with exit status 1, as zfs(1M) does.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <pthread.h>
#include <stdint.h>
#include "nvpair.h"

enum { T_FS = 1, T_SNAP = 2, T_VOL = 4 };
typedef struct libzfs_handle libzfs_handle_t;
typedef struct zfs_handle zfs_handle_t;
typedef int (*zfs_iter_f)(zfs_handle_t *, void *);

libzfs_handle_t *libzfs_init(void);
const char *libzfs_error_description(libzfs_handle_t *);
zfs_handle_t *zfs_open(libzfs_handle_t *, const char *, int);
void zfs_close(zfs_handle_t *);
const char *zfs_get_name(zfs_handle_t *);
int zfs_get_type(zfs_handle_t *);
int zfs_dataset_exists(libzfs_handle_t *, const char *, int);
int zfs_create(libzfs_handle_t *, const char *, int, nvlist_t *);
int zfs_snapshot(libzfs_handle_t *, const char *, int, nvlist_t *);
int zfs_clone(zfs_handle_t *, const char *, nvlist_t *);
int zfs_destroy(zfs_handle_t *, int);
int zfs_promote(zfs_handle_t *);
int zfs_rollback(zfs_handle_t *, zfs_handle_t *, int);
int zfs_rename(zfs_handle_t *, const char *, int);
int zfs_prop_set(zfs_handle_t *, const char *, const char *);
int zfs_prop_get(zfs_handle_t *, int, char *, long, int *, char *, long, int);
int zfs_iter_root(libzfs_handle_t *, zfs_iter_f, void *);
int zfs_iter_children(zfs_handle_t *, zfs_iter_f, void *);
nvlist_t *zfs_get_user_props(zfs_handle_t *);
int zfs_name_to_prop(const char *);
int zfs_prop_get_userquota(zfs_handle_t *, const char *, char *, int, int);
int zfs_userspace(zfs_handle_t *, int, int (*)(void *, const char *, uint64_t), void *);
typedef struct zpool_handle zpool_handle_t;
typedef struct { char **path; int paths; char *poolname; uint64_t guid; int ex_poolname_cnt, ex_guid_cnt;
	char **ex_poolname; uint64_t *ex_guid; char *cachefile; int flags; } importargs_t;
zpool_handle_t *zpool_open(libzfs_handle_t *, const char *);
int zpool_export(zpool_handle_t *, int);
nvlist_t *zpool_search_import(libzfs_handle_t *, importargs_t *);
int zpool_import(libzfs_handle_t *, nvlist_t *, const char *, const char *);
int zpool_enable_datasets(zpool_handle_t *, const char *, int);

static libzfs_handle_t *g;
static int types = T_FS | T_VOL;

static int die(const char *what)
{
	fprintf(stderr, "%s\n", what ? what : libzfs_error_description(g));
	return 1;
}

static zfs_handle_t *must_open(const char *name)
{
	zfs_handle_t *h = name ? zfs_open(g, name, T_FS | T_SNAP | T_VOL) : NULL;
	if (h == NULL) {
		fprintf(stderr, "cannot open '%s': dataset does not exist\n", name ? name : "");
		exit(1);
	}
	return h;
}

/* -o prop=value options into props; returns the index of the first operand */
static int options(int argc, char **argv, nvlist_t *props, int *flag, char flagch)
{
	int i;
	for (i = 2; i < argc && argv[i][0] == '-'; i++) {
		if (strcmp(argv[i], "-o") == 0 && i + 1 < argc) {
			char *eq = strchr(argv[++i], '=');
			if (eq == NULL)
				exit(die("missing '=' in -o option"));
			*eq = 0;
			nvlist_add_string(props, argv[i], eq + 1);
		} else if (strcmp(argv[i], "-V") == 0 && i + 1 < argc)
			nvlist_add_string(props, "volsize", argv[++i]);
		else if (argv[i][1] == flagch && flag != NULL)
			*flag = 1;
	}
	return i;
}

/* destroys the children first, as -r asks */
static int destroy_all(zfs_handle_t *h, void *arg)
{
	(void) arg;
	zfs_iter_children(h, destroy_all, NULL);
	if (zfs_destroy(h, 0) != 0)
		exit(die(NULL));
	zfs_close(h);
	return 0;
}

static int print_quota(void *arg, const char *name, uint64_t quota)
{
	const char *u = "BKMGTPE";
	double v = quota;
	int i = 0;
	while (v >= 1024 && i < 6) {
		v /= 1024;
		i++;
	}
	printf("POSIX %s\t%s\t0\t%.*f%c\n", (const char *) arg, name, v == (uint64_t) v ? 0 : 2, v, u[i]);
	return 0;
}

static int print_name(zfs_handle_t *h, void *arg)
{
	if (zfs_get_type(h) & types)
		printf("%s\n", zfs_get_name(h));
	if (arg != NULL)
		zfs_iter_children(h, print_name, arg);
	zfs_close(h);
	return 0;
}

int main(int argc, char **argv)
{
	nvlist_t *props;
	int r = 0, i, rec = 0;
	const char *cmd = argc > 1 ? argv[1] : "";
	g = libzfs_init();
	nvlist_alloc(&props, NV_UNIQUE_NAME, 0);
	if (strcmp(cmd, "create") == 0) {
		i = options(argc, argv, props, NULL, 0);
		if (i >= argc)
			return die("missing filesystem argument");
		r = zfs_create(g, argv[i], nv_find(props, "volsize", 0) ? T_VOL : T_FS, props);
	} else if (strcmp(cmd, "snapshot") == 0) {
		i = options(argc, argv, props, &rec, 'r');
		if (i >= argc)
			return die("missing snapshot argument");
		r = zfs_snapshot(g, argv[i], rec, props);
	} else if (strcmp(cmd, "clone") == 0) {
		i = options(argc, argv, props, NULL, 0);
		if (i + 1 >= argc)
			return die("missing source or target argument");
		r = zfs_clone(must_open(argv[i]), argv[i + 1], props);
	} else if (strcmp(cmd, "destroy") == 0) {
		i = options(argc, argv, props, &rec, 'r');
		if (i >= argc)
			return die("missing dataset argument");
		if (rec) {
			zfs_handle_t *h = must_open(argv[i]);
			zfs_iter_children(h, destroy_all, NULL);
		}
		r = zfs_destroy(must_open(argv[i]), 0);
	} else if (strcmp(cmd, "promote") == 0 && argc > 2) {
		r = zfs_promote(must_open(argv[2]));
	} else if (strcmp(cmd, "rollback") == 0) {
		char fs[256];
		i = options(argc, argv, props, &rec, 'r');
		if (i >= argc || strchr(argv[i], '@') == NULL)
			return die("missing snapshot argument");
		snprintf(fs, sizeof (fs), "%.*s", (int) (strchr(argv[i], '@') - argv[i]), argv[i]);
		r = zfs_rollback(must_open(fs), must_open(argv[i]), rec);
	} else if (strcmp(cmd, "rename") == 0) {
		i = options(argc, argv, props, NULL, 0);
		if (i + 1 >= argc)
			return die("missing source or target argument");
		r = zfs_rename(must_open(argv[i]), argv[i + 1], 0);
	} else if (strcmp(cmd, "set") == 0 && argc > 3) {
		char *eq = strchr(argv[2], '=');
		if (eq == NULL)
			return die("missing '=' in property argument");
		*eq = 0;
		r = zfs_prop_set(must_open(argv[3]), argv[2], eq + 1);
	} else if (strcmp(cmd, "get") == 0) {
		int parsable = 0, valueonly = 0, src;
		char buf[1024], *v;
		zfs_handle_t *h;
		for (i = 2; i < argc && argv[i][0] == '-'; i++)
			if (strcmp(argv[i], "-o") == 0 && i + 1 < argc)
				valueonly = strcmp(argv[++i], "value") == 0;
			else if (strchr(argv[i], 'p') != NULL)
				parsable = 1;
		if (i + 1 >= argc)
			return die("missing property or dataset argument");
		h = must_open(argv[i + 1]);
		if (zfs_name_to_prop(argv[i]) >= 0) {
			if (zfs_prop_get(h, zfs_name_to_prop(argv[i]), buf, sizeof (buf), &src, NULL, 0, parsable) != 0)
				snprintf(buf, sizeof (buf), "-");
		} else if (strncmp(argv[i], "userquota@", 10) == 0 || strncmp(argv[i], "groupquota@", 11) == 0) {
			zfs_prop_get_userquota(h, argv[i], buf, sizeof (buf), parsable);
		} else if (nvlist_lookup_nvlist(zfs_get_user_props(h), argv[i], &props) == 0 &&
		    nvlist_lookup_string(props, "value", &v) == 0)
			snprintf(buf, sizeof (buf), "%s", v);
		else
			snprintf(buf, sizeof (buf), "-");
		if (valueonly)
			printf("%s\n", buf);
		else
			printf("%s\t%s\t%s\n", argv[i + 1], argv[i], buf);
	} else if ((strcmp(cmd, "userspace") == 0 || strcmp(cmd, "groupspace") == 0) && argc > 2) {
		r = zfs_userspace(must_open(argv[argc - 1]), cmd[0] == 'g', print_quota, cmd[0] == 'g' ? "Group" : "User");
	} else if (strcmp(cmd, "list") == 0) {
		const char *name = NULL;
		for (i = 2; i < argc; i++)
			if (strcmp(argv[i], "-t") == 0 && i + 1 < argc) {
				i++;
				types = strcmp(argv[i], "snapshot") == 0 ? T_SNAP : strcmp(argv[i], "all") == 0 ?
				    T_FS | T_SNAP | T_VOL : strcmp(argv[i], "volume") == 0 ? T_VOL : T_FS;
			} else if (strcmp(argv[i], "-o") == 0)
				i++;
			else if (argv[i][0] == '-')
				rec |= strchr(argv[i], 'r') != NULL;
			else
				name = argv[i];
		if (name == NULL)
			r = zfs_iter_root(g, print_name, &rec);
		else
			r = print_name(must_open(name), rec ? &rec : NULL);
	} else if (strcmp(cmd, "export") == 0 && argc > 2) {
		zpool_handle_t *h = zpool_open(g, argv[2]);
		r = h == NULL ? 1 : zpool_export(h, 0);
	} else if (strcmp(cmd, "import") == 0 && argc > 2) {
		importargs_t a = { .poolname = argv[2] };
		nvlist_t *cfg;
		zpool_handle_t *h;
		r = nvlist_lookup_nvlist(zpool_search_import(g, &a), argv[2], &cfg) != 0 || zpool_import(g, cfg, NULL, NULL) != 0
		    || (h = zpool_open(g, argv[2])) == NULL || zpool_enable_datasets(h, NULL, 0) != 0;
		if (r == 0)
			pthread_exit(NULL);	/* the stand-in libzfs announces the import on a thread of its own */
	} else {
		return die("unrecognized command");
	}
	return r == 0 ? 0 : die(NULL);
}
