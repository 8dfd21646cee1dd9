/*
 * Plain stand-in for the array OS library libzfs, for running the server on a machine without it.
 * Keeps a model of pools with their vdev tree, datasets (filesystems, volumes), snapshots and
 * clones, native and user properties, shared by every process on the machine that uses it (the
 * server, the stand-in zfs command, a second server): it lives in the file "pools" of the folder
 * $STANDIN_ZFS_STATE (default /tmp/standin-zfs), read and written under a file lock around each
 * call. A pool is active on one host at a time ($STANDIN_HOSTID, default "standin"); another host
 * sees it only once it is exported. Besides, mounts create the mountpoint directories, as the
 * real mount does, and destroying a filesystem removes its empty mountpoint directory. The system pool
 * ZebiSystem is each host's own (kept per host in the state), so two hosts share the data pools only.
 * As the OS does, a pool created or imported is announced to the server's command service, on its own
 * thread 2 s after the call ("notifyPoolAdded##<pool>", one line to $STANDIN_SKCE_HOST:$STANDIN_SKCE_PORT,
 * default 127.0.0.1:4561, the server's zebi.local.address and skce.server.port), and a pool exported or destroyed at once ("notifyPoolRemoved##<pool>").
 * A volume also keeps the metadata of its LU for the libstmf stand-in (zfs_standin_lu_meta).
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <stdint.h>
#include <time.h>
#include <errno.h>
#include <fcntl.h>
#include <unistd.h>
#include <pthread.h>
#include <sys/stat.h>
#include <sys/file.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include "nvpair.h"

enum { EZFS_BADPROP = 2001, EZFS_PROPREADONLY, EZFS_BADTYPE = 2006, EZFS_BUSY, EZFS_EXISTS, EZFS_NOENT,
	EZFS_BADSTREAM, EZFS_INVALIDNAME = 2013, EZFS_BADBACKUP = 2015, EZFS_NODEVICE = 2017, EZFS_BADDEV,
	EZFS_NAMETOOLONG = 2043 };
enum { T_FS = 1, T_SNAP = 2, T_VOL = 4 };
#define NSTATS 47	/* uint64 fields of VdevStat */
#define NSCAN 11	/* pool_scan_stat_t */

typedef struct { int err; char desc[1024]; } libzfs_handle_t;

typedef struct ds {
	struct ds *next;
	char name[256], origin[256];
	int type, mounted, shared;
	uint64_t guid, txg, creation;
	nvlist_t *props, *user;	/* local values, as strings */
} ds_t;

typedef struct pool {
	struct pool *next;
	char name[256];
	int state;		/* 0 active, 1 exported, 2 destroyed, 3 active on another host */
	char host[64];
	uint64_t guid, version, scan[NSCAN];
	nvlist_t *tree, *props;
} pool_t;

typedef struct { libzfs_handle_t *hdl; char name[256]; nvlist_t *cfg, *old; } zpool_handle_t;
typedef struct { libzfs_handle_t *hdl; char name[256]; int type; nvlist_t *uprops; } zfs_handle_t;

typedef int (*zfs_iter_f)(zfs_handle_t *, void *);
typedef int (*zpool_iter_f)(zpool_handle_t *, void *);

static pthread_mutex_t mu;
static ds_t *dss;
static pool_t *pools;
static uint64_t txg = 1;

static void model_lock(void);
static void model_unlock(void);
#define LOCK model_lock()
#define UNLOCK model_unlock()
#define RET(x) do { __typeof__(x) r_ = (x); UNLOCK; return r_; } while (0)

static void system_pool(void);
static ds_t *ds_find(const char *name);
static void ds_remove(ds_t *d);
int nvlist_pack(nvlist_t *, char **, size_t *, int, int);
int nvlist_unpack(char *, size_t, nvlist_t **, int);

__attribute__((constructor)) static void init(void)
{
	pthread_mutexattr_t a;
	pthread_mutexattr_init(&a);
	pthread_mutexattr_settype(&a, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&mu, &a);
	srandom(time(NULL) ^ getpid());
	LOCK;
	if (ds_find("ZebiSystem") == NULL)
		system_pool();
	UNLOCK;
}

static uint64_t guid(void)
{
	return ((uint64_t) random() << 33) ^ ((uint64_t) random() << 2) ^ (uint64_t) random();
}

static int fail(libzfs_handle_t *h, int code, const char *fmt, ...)
{
	va_list ap;
	if (h == NULL)
		return -1;
	va_start(ap, fmt);
	vsnprintf(h->desc, sizeof (h->desc), fmt, ap);
	va_end(ap);
	h->err = code;
	return -1;
}

/* ---------- the shared state file ---------- */

static int depth, statefd = -1;
static char *last;	/* the file's content as last read or written */
static size_t lastlen;

static const char *myhost(void)
{
	const char *h = getenv("STANDIN_HOSTID");
	return h && *h ? h : "standin";
}

/* the system pool, on each host's boot disk, is kept in the state under "<host>:ZebiSystem", data pools under their names */
static const char *stored(const char *name, char *buf)
{
	if (strncmp(name, "ZebiSystem", 10) != 0 || (name[10] && name[10] != '/' && name[10] != '@'))
		return name;
	snprintf(buf, 256, "%s:%s", myhost(), name);
	return buf;
}

static const char *loaded(const char *name)
{
	size_t n = strlen(myhost());
	return strncmp(name, myhost(), n) == 0 && name[n] == ':' ? name + n + 1 : name;
}

static nvlist_t *model_pack(void)
{
	char k[256];
	nvlist_t *m, **a;
	pool_t *p;
	ds_t *d;
	int n = 0, i;
	nvlist_alloc(&m, NV_UNIQUE_NAME, 0);
	nvlist_add_uint64(m, "txg", txg);
	for (p = pools; p != NULL; p = p->next)
		n++;
	a = calloc(n + 1, sizeof (*a));
	for (p = pools, i = 0; p != NULL; p = p->next, i++) {
		nvlist_alloc(&a[i], NV_UNIQUE_NAME, 0);
		nvlist_add_string(a[i], "name", stored(p->name, k));
		nvlist_add_string(a[i], "host", p->host);
		nvlist_add_uint64(a[i], "state", p->state == 3 ? 0 : p->state);
		nvlist_add_uint64(a[i], "guid", p->guid);
		nvlist_add_uint64(a[i], "version", p->version);
		nvlist_add_uint64_array(a[i], "scan", p->scan, NSCAN);
		nvlist_add_nvlist(a[i], "tree", p->tree);
		nvlist_add_nvlist(a[i], "props", p->props);
	}
	nvlist_add_nvlist_array(m, "pools", a, n);
	for (i = 0; i < n; i++)
		nvlist_free(a[i]);
	free(a);
	for (n = 0, d = dss; d != NULL; d = d->next)
		n++;
	a = calloc(n + 1, sizeof (*a));
	for (d = dss, i = 0; d != NULL; d = d->next, i++) {
		nvlist_alloc(&a[i], NV_UNIQUE_NAME, 0);
		nvlist_add_string(a[i], "name", stored(d->name, k));
		nvlist_add_string(a[i], "origin", stored(d->origin, k));
		nvlist_add_uint64(a[i], "type", d->type);
		nvlist_add_uint64(a[i], "mounted", d->mounted);
		nvlist_add_uint64(a[i], "shared", d->shared);
		nvlist_add_uint64(a[i], "guid", d->guid);
		nvlist_add_uint64(a[i], "txg", d->txg);
		nvlist_add_uint64(a[i], "creation", d->creation);
		nvlist_add_nvlist(a[i], "props", d->props);
		nvlist_add_nvlist(a[i], "user", d->user);
	}
	nvlist_add_nvlist_array(m, "ds", a, n);
	for (i = 0; i < n; i++)
		nvlist_free(a[i]);
	free(a);
	return m;
}

static uint64_t u64(nvlist_t *nv, const char *name)
{
	uint64_t v = 0;
	nvlist_lookup_uint64(nv, name, &v);
	return v;
}

static void model_unpack(nvlist_t *m)
{
	nvlist_t **a, *nv;
	unsigned int n = 0, i, k;
	uint64_t *sc;
	char *s;
	pool_t *p, **pp = &pools;
	ds_t *d, **dp = &dss;
	while (pools != NULL) {
		p = pools->next;
		nvlist_free(pools->tree);
		nvlist_free(pools->props);
		free(pools);
		pools = p;
	}
	while (dss != NULL)
		ds_remove(dss);
	txg = u64(m, "txg");
	if (nvlist_lookup_nvlist_array(m, "pools", &a, &n) == 0)
		for (i = 0; i < n; i++) {
			p = calloc(1, sizeof (*p));
			nvlist_lookup_string(a[i], "name", &s);
			snprintf(p->name, sizeof (p->name), "%s", loaded(s));
			nvlist_lookup_string(a[i], "host", &s);
			snprintf(p->host, sizeof (p->host), "%s", s);
			p->state = u64(a[i], "state");
			if (p->state == 0 && strcmp(p->host, myhost()) != 0)
				p->state = 3;
			p->guid = u64(a[i], "guid");
			p->version = u64(a[i], "version");
			if (nvlist_lookup_uint64_array(a[i], "scan", &sc, &k) == 0 && k == NSCAN)
				memcpy(p->scan, sc, sizeof (p->scan));
			nvlist_lookup_nvlist(a[i], "tree", &nv);
			p->tree = nvlist_dup_(nv);
			nvlist_lookup_nvlist(a[i], "props", &nv);
			p->props = nvlist_dup_(nv);
			*pp = p;
			pp = &p->next;
		}
	if (nvlist_lookup_nvlist_array(m, "ds", &a, &n) == 0)
		for (i = 0; i < n; i++) {
			d = calloc(1, sizeof (*d));
			nvlist_lookup_string(a[i], "name", &s);
			snprintf(d->name, sizeof (d->name), "%s", loaded(s));
			nvlist_lookup_string(a[i], "origin", &s);
			snprintf(d->origin, sizeof (d->origin), "%s", loaded(s));
			d->type = u64(a[i], "type");
			d->mounted = u64(a[i], "mounted");
			d->shared = u64(a[i], "shared");
			d->guid = u64(a[i], "guid");
			d->txg = u64(a[i], "txg");
			d->creation = u64(a[i], "creation");
			nvlist_lookup_nvlist(a[i], "props", &nv);
			d->props = nvlist_dup_(nv);
			nvlist_lookup_nvlist(a[i], "user", &nv);
			d->user = nvlist_dup_(nv);
			*dp = d;
			dp = &d->next;
		}
}

/* takes the lock of the state file and reads the model again when another process changed it */
static void model_lock(void)
{
	struct stat st;
	char *buf;
	nvlist_t *m;
	pthread_mutex_lock(&mu);
	if (depth++ > 0)
		return;
	if (statefd >= 0 && fstat(statefd, &st) == 0 && st.st_nlink == 0) {
		close(statefd);	/* the state file was removed: start from a new one */
		statefd = -1;
	}
	if (statefd < 0) {
		const char *dir = getenv("STANDIN_ZFS_STATE");
		char path[512];
		if (dir == NULL || !*dir)
			dir = "/tmp/standin-zfs";
		mkdir(dir, 0755);
		snprintf(path, sizeof (path), "%s/pools", dir);
		if ((statefd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0644)) < 0)
			return;
	}
	flock(statefd, LOCK_EX);
	if (fstat(statefd, &st) != 0 || st.st_size == 0)
		return;
	buf = malloc(st.st_size);
	if (pread(statefd, buf, st.st_size, 0) != st.st_size) {
		free(buf);
		return;
	}
	if (last != NULL && lastlen == (size_t) st.st_size && memcmp(last, buf, lastlen) == 0) {
		free(buf);
		return;
	}
	if (nvlist_unpack(buf, st.st_size, &m, 0) == 0) {
		model_unpack(m);
		nvlist_free(m);
	}
	free(last);
	last = buf;
	lastlen = st.st_size;
}

/* writes the model back when this call changed it, and lets the state file go */
static void model_unlock(void)
{
	nvlist_t *m;
	char *buf = NULL;
	size_t len = 0;
	if (--depth > 0) {
		pthread_mutex_unlock(&mu);
		return;
	}
	if (statefd >= 0) {
		m = model_pack();
		if (nvlist_pack(m, &buf, &len, 0, 0) == 0 &&
		    (last == NULL || len != lastlen || memcmp(buf, last, len) != 0)) {
			if (ftruncate(statefd, 0) == 0 && pwrite(statefd, buf, len, 0) == (ssize_t) len) {
				free(last);
				last = buf;
				lastlen = len;
				buf = NULL;
			}
		}
		free(buf);
		nvlist_free(m);
		flock(statefd, LOCK_UN);
	}
	pthread_mutex_unlock(&mu);
}

/* tells the server's command service of a pool change, as the OS does; no server listening is no error */
static int announce(int r, const char *cmd, const char *pool)
{
	struct sockaddr_in a;
	struct timeval tv = { 2, 0 };
	char line[300], reply[16];
	const char *port = getenv("STANDIN_SKCE_PORT"), *host = getenv("STANDIN_SKCE_HOST");
	int fd, n;
	if (r != 0 || (fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0)) < 0)
		return r;
	memset(&a, 0, sizeof (a));
	a.sin_family = AF_INET;
	a.sin_port = htons(port && *port ? atoi(port) : 4561);
	a.sin_addr.s_addr = host && *host ? inet_addr(host) : htonl(INADDR_LOOPBACK);
	setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof (tv));
	n = snprintf(line, sizeof (line), "%s##%s\n", cmd, pool);
	if (connect(fd, (struct sockaddr *) &a, sizeof (a)) == 0 && write(fd, line, n) == n)
		(void) read(fd, reply, sizeof (reply));
	close(fd);
	return r;
}

/* the OS delivers the event of a new pool on its own, a moment after the call: so does this stand-in */
static void *announce_thread(void *pool)
{
	sleep(2);
	announce(0, "notifyPoolAdded", pool);
	free(pool);
	return NULL;
}

static int announce_later(int r, const char *pool)
{
	pthread_t t;
	char *name;
	if (r == 0 && (name = strdup(pool)) != NULL) {
		if (pthread_create(&t, NULL, announce_thread, name) == 0)
			pthread_detach(t);
		else
			free(name);
	}
	return r;
}

/* ---------- sizes ---------- */

static void nicenum(uint64_t n, char *buf, size_t len)
{
	const char *u = "BKMGTPE";
	double v = n;
	int i = 0;
	if (n < 1024) {
		snprintf(buf, len, "%llu", (unsigned long long) n);
		return;
	}
	while (v >= 1024 && i < 6) {
		v /= 1024;
		i++;
	}
	snprintf(buf, len, v < 10 ? "%.2f%c" : v < 100 ? "%.1f%c" : "%.0f%c", v, u[i]);
}

static int parse_size(const char *s, uint64_t *out)
{
	char *e;
	double v;
	const char *u = "BKMGTPE", *p;
	if (strcmp(s, "none") == 0) {
		*out = 0;
		return 0;
	}
	v = strtod(s, &e);
	if (e == s || v < 0)
		return -1;
	if (*e && (p = strchr(u, *e >= 'a' ? *e - 32 : *e)) != NULL) {
		for (; p > u; p--)
			v *= 1024;
		e++;
		if ((*e == 'i' || *e == 'I') && (e[1] == 'B' || e[1] == 'b'))
			e++;	/* "KiB" as libzfs takes it */
		if (*e == 'B' || *e == 'b')
			e++;
	}
	if (*e)
		return -1;
	*out = (uint64_t) v;
	return 0;
}

/* ---------- model lookups ---------- */

static pool_t *pool_find(const char *name)
{
	pool_t *p;
	for (p = pools; p != NULL; p = p->next)
		if (strcmp(p->name, name) == 0)
			return p;
	return NULL;
}

static pool_t *pool_of(const char *dsname)
{
	char n[256];
	snprintf(n, sizeof (n), "%s", dsname);
	n[strcspn(n, "/@")] = 0;
	return pool_find(n);
}

static ds_t *ds_find(const char *name)
{
	ds_t *d;
	pool_t *p;
	if (name == NULL || (p = pool_of(name)) == NULL || p->state != 0)
		return NULL;
	for (d = dss; d != NULL; d = d->next)
		if (strcmp(d->name, name) == 0)
			return d;
	return NULL;
}

/* the dataset a snapshot belongs to, or the parent of a filesystem/volume; "" for a pool root */
static void parent_name(const char *name, char *out)
{
	char *s;
	memmove(out, name, strlen(name) + 1);
	if ((s = strchr(out, '@')) != NULL || (s = strrchr(out, '/')) != NULL)
		*s = 0;
	else
		*out = 0;
}

static int is_under(const char *name, const char *top)
{
	size_t n = strlen(top);
	return strncmp(name, top, n) == 0 && (name[n] == '/' || name[n] == '@');
}

static ds_t *ds_add(const char *name, int type)
{
	ds_t *d = calloc(1, sizeof (ds_t)), **pp;
	snprintf(d->name, sizeof (d->name), "%s", name);
	d->type = type;
	d->guid = guid();
	d->txg = ++txg;
	d->creation = time(NULL);
	nvlist_alloc(&d->props, NV_UNIQUE_NAME, 0);
	nvlist_alloc(&d->user, NV_UNIQUE_NAME, 0);
	for (pp = &dss; *pp != NULL; pp = &(*pp)->next)
		;
	*pp = d;
	return d;
}

static void ds_remove(ds_t *d)
{
	ds_t **pp;
	for (pp = &dss; *pp != NULL; pp = &(*pp)->next)
		if (*pp == d) {
			*pp = d->next;
			nvlist_free(d->props);
			nvlist_free(d->user);
			free(d);
			return;
		}
}

/* ---------- properties ---------- */

enum { RO = 1, INH = 2, NUM = 4 };
static const struct { const char *name, *def; int types, flags; } zprops[] = {
	{ "type", 0, 7, RO }, { "creation", 0, 7, RO }, { "used", 0, 7, RO }, { "available", 0, 5, RO },
	{ "referenced", 0, 7, RO }, { "compressratio", 0, 7, RO }, { "mounted", 0, 1, RO },
	{ "origin", 0, 5, RO }, { "quota", "0", 1, NUM }, { "reservation", "0", 5, NUM },
	{ "volsize", "0", 4, NUM }, { "volblocksize", "8192", 4, NUM }, { "recordsize", "131072", 1, NUM | INH },
	{ "mountpoint", 0, 1, INH }, { "sharenfs", "off", 1, INH }, { "checksum", "on", 5, INH },
	{ "compression", "off", 5, INH }, { "atime", "on", 1, INH }, { "devices", "on", 3, INH },
	{ "exec", "on", 3, INH }, { "setuid", "on", 3, INH }, { "readonly", "off", 5, INH },
	{ "zoned", "off", 1, INH }, { "snapdir", "hidden", 1, INH }, { "aclmode", "discard", 1, INH },
	{ "aclinherit", "restricted", 1, INH }, { "createtxg", 0, 7, RO }, { "name", 0, 7, RO },
	{ "canmount", "on", 1, 0 }, { "iscsioptions", "-", 4, INH }, { "xattr", "on", 3, INH },
	{ "numclones", 0, 2, RO }, { "copies", "1", 5, INH }, { "version", "5", 3, 0 },
	{ "utf8only", "off", 3, 0 }, { "normalization", "none", 3, 0 }, { "casesensitivity", "sensitive", 3, 0 },
	{ "vscan", "off", 1, INH }, { "nbmand", "off", 3, INH }, { "sharesmb", "off", 1, INH },
	{ "refquota", "0", 1, NUM }, { "refreservation", "0", 5, NUM }, { "guid", 0, 7, RO },
	{ "fsid_guid", 0, 7, RO }, { "primarycache", "all", 7, INH }, { "secondarycache", "all", 7, INH },
	{ "usedbysnapshots", 0, 5, RO }, { "usedbydataset", 0, 5, RO }, { "usedbychildren", 0, 5, RO },
	{ "usedbyrefreservation", 0, 5, RO }, { "useraccounting", 0, 3, RO }, { "stmf_sbd_lu", "-", 4, 0 },
	{ "defer_destroy", 0, 2, RO }, { "userrefs", 0, 2, RO }, { "logbias", "latency", 5, INH },
	{ "unique", 0, 7, RO }, { "objsetid", 0, 7, RO }, { "dedup", "off", 5, INH },
	{ "mlslabel", "none", 7, INH }, { "sync", "standard", 5, INH }, { "compressedlog", "off", 5, INH },
	{ "filespacereserve", "off", 5, INH }, { "recvoffset", 0, 5, RO }, { "recvchkpt", 0, 5, RO },
	{ "refmetabytes", 0, 7, RO }, { "record_holebirth", "off", 4, 0 },
};
#define NZPROPS ((int) (sizeof (zprops) / sizeof (zprops[0])))

static int zprop_index(const char *name)
{
	int i;
	for (i = 0; i < NZPROPS; i++)
		if (strcmp(zprops[i].name, name) == 0)
			return i;
	return -1;
}

static uint64_t num_prop(ds_t *d, const char *name)
{
	char *v;
	uint64_t n = 0;
	if (nvlist_lookup_string(d->props, name, &v) == 0)
		parse_size(v, &n);
	return n;
}

static uint64_t refer(ds_t *d)
{
	return d->type == T_FS ? 24576 : 8192;
}

static uint64_t used(ds_t *d);

static uint64_t used_children(ds_t *d)
{
	ds_t *c;
	uint64_t n = 0, u, r;
	char pn[256];
	for (c = dss; c != NULL; c = c->next) {
		parent_name(c->name, pn);
		if (c->type != T_SNAP && strcmp(pn, d->name) == 0) {
			u = used(c);
			r = num_prop(c, "reservation");
			n += u > r ? u : r;
		}
	}
	return n;
}

static uint64_t used_refreserv(ds_t *d)
{
	uint64_t r = num_prop(d, "refreservation");
	return r > refer(d) ? r - refer(d) : 0;
}

static uint64_t used(ds_t *d)
{
	return d->type == T_SNAP ? 0 : refer(d) + used_refreserv(d) + used_children(d);
}

static uint64_t vdev_space(nvlist_t *nv)
{
	nvlist_t **c;
	unsigned int n = 0, i;
	uint64_t v = 0, min = 0, par = 0;
	char *type = "";
	nvlist_lookup_string(nv, "type", &type);
	if (nvlist_lookup_nvlist_array(nv, "children", &c, &n) != 0 || n == 0) {
		nvlist_lookup_uint64(nv, "asize", &v);
		return v;
	}
	for (i = 0; i < n; i++) {
		v = vdev_space(c[i]);
		if (i == 0 || v < min)
			min = v;
	}
	if (strcmp(type, "root") == 0) {
		for (v = 0, i = 0; i < n; i++) {
			uint64_t lg = 0, mt = 0, nl = 0;
			nvlist_lookup_uint64(c[i], "is_log", &lg);
			nvlist_lookup_uint64(c[i], "is_meta", &mt);
			nvlist_lookup_uint64(c[i], "is_nvl", &nl);
			if (!lg && !mt && !nl)
				v += vdev_space(c[i]);
		}
		return v;
	}
	if (strcmp(type, "mirror") == 0)
		return min;
	nvlist_lookup_uint64(nv, "nparity", &par);
	return n > par ? (n - par) * min : 0;
}

static uint64_t pool_alloc(pool_t *p)
{
	ds_t *d;
	uint64_t n = 0;
	for (d = dss; d != NULL; d = d->next)
		if (pool_of(d->name) == p && d->type != T_SNAP)
			n += refer(d);
	return n;
}

static uint64_t avail(ds_t *d)
{
	pool_t *p = pool_of(d->name);
	ds_t *root = ds_find(p->name), *a;
	uint64_t size = vdev_space(p->tree) / 32 * 31, u = root ? used(root) : 0, av, q;
	char n[256];
	av = size > u ? size - u : 0;
	for (strcpy(n, d->name); *n; parent_name(n, n))
		if ((a = ds_find(n)) != NULL && (q = num_prop(a, "quota")) != 0)
			av = q > used(a) ? (q - used(a) < av ? q - used(a) : av) : 0;
	if ((q = num_prop(d, "refquota")) != 0)
		av = q > refer(d) ? (q - refer(d) < av ? q - refer(d) : av) : 0;
	return av;
}

static int leaf_state_bad(nvlist_t *nv)
{
	nvlist_t **c;
	unsigned int n = 0, i;
	uint64_t *st;
	if (nvlist_lookup_nvlist_array(nv, "children", &c, &n) == 0 && n > 0) {
		for (i = 0; i < n; i++)
			if (leaf_state_bad(c[i]))
				return 1;
		return 0;
	}
	return nvlist_lookup_uint64_array(nv, "vdev_stats", &st, &n) == 0 && n > 1 && st[1] != 7;
}

/* mountpoint of a filesystem: its own, one inherited with the rest of the name, or /name */
static void mountpoint(ds_t *d, char *out, int *src)
{
	char n[256], *v;
	ds_t *a;
	*src = 2;
	for (strcpy(n, d->name); *n; parent_name(n, n))
		if ((a = ds_find(n)) != NULL && nvlist_lookup_string(a->props, "mountpoint", &v) == 0) {
			if (a == d || v[0] != '/')
				snprintf(out, 256, "%s", v);
			else
				snprintf(out, 256, "%s%s", strcmp(v, "/") ? v : "", d->name + strlen(n));
			*src = a == d ? 8 : 16;
			return;
		}
	snprintf(out, 256, "/%s", d->name);
}

/* value of native property i; returns -1 when it does not apply */
static int prop_str(ds_t *d, int i, char *buf, size_t len, int *src, int literal)
{
	uint64_t v = 0;
	int num = 1;
	char *s, n[256];
	ds_t *a;
	*src = 1;
	if (i < 0 || i >= NZPROPS || !(zprops[i].types & d->type))
		return -1;
	switch (i) {
	case 0: snprintf(buf, len, "%s", d->type == T_FS ? "filesystem" : d->type == T_VOL ? "volume" : "snapshot");
		return 0;
	case 1: v = d->creation;
		if (!literal) {
			time_t t = (time_t) v;
			strftime(buf, len, "%a %b %e %H:%M %Y", localtime(&t));
			return 0;
		}
		snprintf(buf, len, "%llu", (unsigned long long) v);
		return 0;
	case 2: v = used(d); break;
	case 3: v = avail(d); break;
	case 4: case 47: v = refer(d); break;
	case 5: snprintf(buf, len, literal ? "1.00" : "1.00x"); return 0;
	case 6: snprintf(buf, len, d->mounted ? "yes" : "no"); return 0;
	case 7: if (!d->origin[0])
			return -1;
		snprintf(buf, len, "%s", d->origin);
		return 0;
	case 13: mountpoint(d, n, src);
		snprintf(buf, len, "%s", n);
		return 0;
	case 26: v = d->txg; num = 0; break;
	case 27: snprintf(buf, len, "%s", d->name); return 0;
	case 31: for (a = dss; a != NULL; a = a->next)
			v += strcmp(a->origin, d->name) == 0;
		num = 0;
		break;
	case 42: case 43: case 55: case 56: v = d->guid; num = 0; break;
	case 46: case 62: case 64: v = 0; break;
	case 48: v = used_children(d); break;
	case 49: v = used_refreserv(d); break;
	case 50: snprintf(buf, len, "on"); return 0;
	case 52: snprintf(buf, len, nv_find(d->props, "defer_destroy", 0) ? "on" : "off"); return 0;
	case 53: snprintf(buf, len, "0"); return 0;
	case 63: snprintf(buf, len, "-"); return 0;
	default:
		/* stored: local, else inherited from an ancestor, else the default */
		s = NULL;
		for (strcpy(n, d->name); *n; parent_name(n, n)) {
			a = ds_find(n);
			if (a != NULL && nvlist_lookup_string(a->props, zprops[i].name, &s) == 0) {
				*src = a == d ? 8 : 16;
				break;
			}
			s = NULL;
			if (!(zprops[i].flags & INH) && d->type != T_SNAP)
				break;
		}
		if (s == NULL) {
			s = (char *) zprops[i].def;
			*src = 2;
		}
		if (!(zprops[i].flags & NUM)) {
			snprintf(buf, len, "%s", s);
			return 0;
		}
		parse_size(s, &v);
		if (v == 0 && i != 10 && !literal) {	/* libzfs answers 0 when asked for the number */
			snprintf(buf, len, "none");
			return 0;
		}
	}
	if (literal || !num)
		snprintf(buf, len, "%llu", (unsigned long long) v);
	else
		nicenum(v, buf, len);
	return 0;
}

/* ---------- library ---------- */

libzfs_handle_t *libzfs_init(void)
{
	return calloc(1, sizeof (libzfs_handle_t));
}

void libzfs_fini(libzfs_handle_t *h)
{
	free(h);
}

int libzfs_errno(libzfs_handle_t *h)
{
	return h ? h->err : 0;
}

const char *libzfs_error_description(libzfs_handle_t *h)
{
	return h ? h->desc : "";
}

void libzfs_print_on_error(libzfs_handle_t *h, int b)
{
	(void) h; (void) b;
}

/* ---------- pools ---------- */

static void stats_tree(nvlist_t *nv, int top)
{
	nvlist_t **c;
	unsigned int n = 0, i;
	uint64_t st[NSTATS], g;
	memset(st, 0, sizeof (st));
	st[0] = time(NULL);
	st[1] = 7;
	st[4] = st[5] = st[6] = vdev_space(nv);
	if (nvlist_lookup_uint64(nv, "guid", &g) != 0)
		nvlist_add_uint64(nv, "guid", guid());
	if (nv_find(nv, "vdev_stats", 0) == NULL)
		nvlist_add_uint64_array(nv, "vdev_stats", st, NSTATS);
	if (nvlist_lookup_nvlist_array(nv, "children", &c, &n) == 0)
		for (i = 0; i < n; i++) {
			if (top)
				nvlist_add_uint64(c[i], "id", i);
			stats_tree(c[i], 0);
		}
	if (nvlist_lookup_nvlist_array(nv, "spares", &c, &n) == 0)
		for (i = 0; i < n; i++)
			stats_tree(c[i], 0);
	if (nvlist_lookup_nvlist_array(nv, "l2cache", &c, &n) == 0)
		for (i = 0; i < n; i++)
			stats_tree(c[i], 0);
}

static nvlist_t *pool_config(pool_t *p)
{
	nvlist_t *cfg, *tree = nvlist_dup_(p->tree);
	uint64_t *st;
	unsigned int n;
	nvlist_alloc(&cfg, NV_UNIQUE_NAME, 0);
	nvlist_add_uint64(cfg, "version", p->version);
	nvlist_add_string(cfg, "name", p->name);
	nvlist_add_uint64(cfg, "state", p->state);
	nvlist_add_uint64(cfg, "txg", txg);
	nvlist_add_uint64(cfg, "pool_guid", p->guid);
	nvlist_add_string(cfg, "hostname", "standin");
	if (nvlist_lookup_uint64_array(tree, "vdev_stats", &st, &n) == 0 && n > 3)
		st[3] = pool_alloc(p);
	if (p->scan[0] || p->scan[1])
		nvlist_add_uint64_array(tree, "scan_stats", p->scan, NSCAN);
	nvlist_add_nvlist(cfg, "vdev_tree", tree);
	nvlist_free(tree);
	return cfg;
}

static zpool_handle_t *pool_open(libzfs_handle_t *hdl, const char *name)
{
	pool_t *p = name ? pool_find(name) : NULL;
	zpool_handle_t *h;
	if (p == NULL || p->state != 0) {
		fail(hdl, EZFS_NOENT, "cannot open '%s': no such pool", name ? name : "");
		return NULL;
	}
	h = calloc(1, sizeof (*h));
	h->hdl = hdl;
	strcpy(h->name, p->name);
	h->cfg = pool_config(p);
	return h;
}

zpool_handle_t *zpool_open(libzfs_handle_t *hdl, const char *name)
{
	LOCK;
	RET(pool_open(hdl, name));
}

zpool_handle_t *zpool_open_canfail(libzfs_handle_t *hdl, const char *name)
{
	return zpool_open(hdl, name);
}

void zpool_close(zpool_handle_t *h)
{
	if (h == NULL)
		return;
	nvlist_free(h->cfg);
	nvlist_free(h->old);
	free(h);
}

const char *zpool_get_name(zpool_handle_t *h)
{
	return h->name;
}

int zpool_iter(libzfs_handle_t *hdl, zpool_iter_f cb, void *arg)
{
	char names[256][256];
	int n = 0, i, r = 0;
	pool_t *p;
	LOCK;
	for (p = pools; p != NULL && n < 256; p = p->next)
		if (p->state == 0)
			strcpy(names[n++], p->name);
	UNLOCK;
	for (i = 0; i < n && r == 0; i++) {
		zpool_handle_t *h = zpool_open(hdl, names[i]);
		if (h != NULL)
			r = cb(h, arg);
	}
	return r;
}

int zpool_get_state(zpool_handle_t *h)
{
	pool_t *p;
	LOCK;
	p = pool_find(h->name);
	RET(p ? p->state : 6);
}

int zpool_get_status(zpool_handle_t *h, char **msgid)
{
	pool_t *p;
	if (msgid)
		*msgid = NULL;
	LOCK;
	p = pool_find(h->name);
	RET(p && leaf_state_bad(p->tree) ? 21 : 23);
}

static const char *zpprops[] = { "name", "size", "capacity", "altroot", "health", "guid", "version",
	"bootfs", "delegation", "autoreplace", "cachefile", "failmode", "listsnapshots", "autoexpand",
	"dedupditto", "dedupratio", "free", "allocated", "readonly", "mcopies", "iraid", "zcompress",
	"sectorsize", "ocompress", "min_cache_pct", "mcmap", "mchecksum" };
static const char *zpdefs[] = { 0, 0, 0, "-", 0, 0, 0, "-", "on", "off", "-", "wait", "off", "off",
	"0", "1.00x", 0, 0, "off", "1", "off", "off", "512", "off", "0", "off", "off" };

static int pool_prop(pool_t *p, long i, char *buf, size_t len, int *src, int literal)
{
	uint64_t size = vdev_space(p->tree), alloc = pool_alloc(p), v;
	char *s;
	if (src)
		*src = 1;
	if (i < 0 || i > 26)
		return -1;
	switch (i) {
	case 0: snprintf(buf, len, "%s", p->name); return 0;
	case 1: v = size; break;
	case 16: v = size - alloc; break;
	case 17: v = alloc; break;
	case 2: snprintf(buf, len, literal ? "%llu" : "%llu%%", (unsigned long long) (size ? alloc * 100 / size : 0));
		return 0;
	case 4: snprintf(buf, len, leaf_state_bad(p->tree) ? "DEGRADED" : "ONLINE"); return 0;
	case 5: snprintf(buf, len, "%llu", (unsigned long long) p->guid); return 0;
	case 6: snprintf(buf, len, "%llu", (unsigned long long) p->version); return 0;
	default:
		if (nvlist_lookup_string(p->props, zpprops[i], &s) == 0) {
			if (src)
				*src = 8;
		} else {
			s = (char *) zpdefs[i];
			if (src)
				*src = 2;
		}
		snprintf(buf, len, "%s", s);
		return 0;
	}
	if (literal)
		snprintf(buf, len, "%llu", (unsigned long long) v);
	else
		nicenum(v, buf, len);
	return 0;
}

int zpool_get_prop(zpool_handle_t *h, long prop, char *buf, long len, int *src)
{
	pool_t *p;
	LOCK;
	p = pool_find(h->name);
	RET(p ? pool_prop(p, prop, buf, len, src, 0) : -1);
}

long zpool_get_prop_int(zpool_handle_t *h, long prop, int *src)
{
	char buf[1024];
	pool_t *p;
	LOCK;
	p = pool_find(h->name);
	if (p == NULL || pool_prop(p, prop, buf, sizeof (buf), src, 1) != 0)
		RET(0L);
	RET(strcmp(buf, "on") == 0 ? 1L : (long) strtoull(buf, NULL, 10));
}

int zpool_set_prop(zpool_handle_t *h, const char *name, const char *value)
{
	pool_t *p;
	int i;
	LOCK;
	p = pool_find(h->name);
	if (p == NULL)
		RET(fail(h->hdl, EZFS_NOENT, "no such pool '%s'", h->name));
	for (i = 0; i < 27; i++)
		if (strcmp(zpprops[i], name) == 0 && zpdefs[i] == NULL)
			RET(fail(h->hdl, EZFS_PROPREADONLY, "property '%s' is readonly", name));
	if (strcmp(name, "version") == 0) {
		p->version = strtoull(value, NULL, 10);
		RET(0);
	}
	nvlist_add_string(p->props, name, value);
	RET(0);
}

nvlist_t *zpool_get_config(zpool_handle_t *h, nvlist_t **old)
{
	if (old != NULL)
		*old = h->old;
	return h->cfg;
}

int zpool_refresh_stats(zpool_handle_t *h, int *missing)
{
	pool_t *p;
	LOCK;
	p = pool_find(h->name);
	if (missing)
		*missing = p == NULL || p->state != 0;
	if (p != NULL) {
		nvlist_free(h->old);
		h->old = h->cfg;
		h->cfg = pool_config(p);
	}
	RET(0);
}

int zpool_spaceused(zpool_handle_t *h, uint64_t *su)
{
	pool_t *p;
	LOCK;
	p = pool_find(h->name);
	memset(su, 0, 31 * sizeof (uint64_t));
	if (p == NULL)
		RET(-1);
	su[2] = su[3] = su[7] = pool_alloc(p);	/* origdata, data, used */
	su[8] = vdev_space(p->tree);		/* total */
	su[14] = su[8] - su[7];			/* normphyfree */
	RET(0);
}

int zpool_stage_history(libzfs_handle_t *hdl, const char *history)
{
	(void) hdl; (void) history;
	return 0;
}

/* every leaf devid of a tree, appended to out */
static void tree_devids(nvlist_t *nv, char **out, int *n)
{
	nvlist_t **c;
	unsigned int k, i;
	char *s;
	const char *keys[] = { "children", "spares", "l2cache" };
	if (nvlist_lookup_string(nv, "devid", &s) == 0 && *n < 256)
		out[(*n)++] = s;
	for (k = 0; k < 3; k++)
		if (nvlist_lookup_nvlist_array(nv, keys[k], &c, &i) == 0)
			while (i-- > 0)
				tree_devids(c[i], out, n);
}

/* the live pool (other than self) using a disk of the tree; forget exported/destroyed ones if drop */
static pool_t *disk_user(nvlist_t *tree, pool_t *self, int drop)
{
	char *a[256], *b[256];
	int na = 0, nb, i, j;
	pool_t *p, *next;
	tree_devids(tree, a, &na);
	for (p = pools; p != NULL; p = next) {
		next = p->next;
		if (p == self)
			continue;
		nb = 0;
		tree_devids(p->tree, b, &nb);
		for (i = 0; i < na; i++)
			for (j = 0; j < nb; j++)
				if (strcmp(a[i], b[j]) == 0) {
					if (p->state == 0 || !drop)
						return p;
					goto forget;
				}
		continue;
forget:
		{
			pool_t **pp;
			for (pp = &pools; *pp != p; pp = &(*pp)->next)
				;
			*pp = p->next;
			nvlist_free(p->tree);
			nvlist_free(p->props);
			free(p);
		}
	}
	return NULL;
}

static void mount_ds(ds_t *d)
{
	char mp[256], *s;
	int src;
	if (d->type != T_FS || (nvlist_lookup_string(d->props, "canmount", &s) == 0 && strcmp(s, "off") == 0))
		return;
	mountpoint(d, mp, &src);
	if (mp[0] == '/') {
		char *q;
		for (q = mp + 1; (q = strchr(q, '/')) != NULL; q++) {
			*q = 0;
			mkdir(mp, 0755);
			*q = '/';
		}
		mkdir(mp, 0755);
		d->mounted = 1;
	}
}

static int pool_create(libzfs_handle_t *hdl, const char *name, nvlist_t *nvroot, nvlist_t *props, nvlist_t *fsprops)
{
	pool_t *p, *u;
	nvpair_t *pr = NULL;
	ds_t *d;
	LOCK;
	if (name == NULL || !*name || strpbrk(name, "/@ ") != NULL)
		RET(fail(hdl, EZFS_INVALIDNAME, "cannot create '%s': invalid pool name", name ? name : ""));
	if ((p = pool_find(name)) != NULL && p->state != 2)
		RET(fail(hdl, EZFS_EXISTS, "cannot create '%s': pool already exists", name));
	if ((u = disk_user(nvroot, p, 1)) != NULL)
		RET(fail(hdl, EZFS_BADDEV, "cannot create '%s': one or more vdevs refer to the same device, "
		    "or a device is in use by pool '%s'", name, u->name));
	if ((p = pool_find(name)) != NULL)
		disk_user(p->tree, NULL, 1);	/* the destroyed pool of that name is forgotten */
	p = calloc(1, sizeof (*p));
	snprintf(p->name, sizeof (p->name), "%s", name);
	snprintf(p->host, sizeof (p->host), "%s", myhost());
	p->guid = guid();
	p->version = 28;
	p->tree = nvlist_dup_(nvroot);
	stats_tree(p->tree, 1);
	nvlist_alloc(&p->props, NV_UNIQUE_NAME, 0);
	while ((pr = nvlist_next_nvpair(props, pr)) != NULL)
		if (pr->type == DATA_TYPE_STRING)
			nvlist_add_string(p->props, pr->name, pr->val);
	p->next = pools;
	pools = p;
	d = ds_add(name, T_FS);
	while ((pr = nvlist_next_nvpair(fsprops, pr)) != NULL)
		if (pr->type == DATA_TYPE_STRING)
			nvlist_add_string(d->props, pr->name, pr->val);
	RET(0);
}

int zpool_create(libzfs_handle_t *hdl, const char *name, nvlist_t *nvroot, nvlist_t *props, nvlist_t *fsprops)
{
	return announce_later(pool_create(hdl, name, nvroot, props, fsprops), name);
}

/* the array's system pool (on its boot disk, outside the disk list) with its system share, there from boot */
static void system_pool(void)
{
	nvlist_t *root, *disk, *props;
	char devid[128];
	nvlist_alloc(&disk, NV_UNIQUE_NAME, 0);
	nvlist_add_string(disk, "type", "disk");
	nvlist_add_string(disk, "path", "/dev/dsk/c1t0d0s0");
	snprintf(devid, sizeof (devid), "id1,sd@SYSTEM0-%s/a", myhost());	/* each host's own boot disk */
	nvlist_add_string(disk, "devid", devid);
	nvlist_add_uint64(disk, "whole_disk", 0);
	nvlist_add_uint64(disk, "asize", 100ULL << 30);
	nvlist_add_uint64(disk, "is_log", 0);
	nvlist_alloc(&root, NV_UNIQUE_NAME, 0);
	nvlist_add_string(root, "type", "root");
	nvlist_add_nvlist_array(root, "children", &disk, 1);
	nvlist_alloc(&props, NV_UNIQUE_NAME, 0);
	if (pool_create(NULL, "ZebiSystem", root, props, props) == 0) {
		ds_add("ZebiSystem/system", T_FS);
		mount_ds(ds_find("ZebiSystem"));	/* mounted at boot with its RRD store, as the program expects */
		mkdir("/ZebiSystem/rrdFileStore", 0755);
	}
	nvlist_free(root);
	nvlist_free(disk);
	nvlist_free(props);
}

static void drop_datasets(const char *pool)
{
	ds_t *d, *n;
	for (d = dss; d != NULL; d = n) {
		n = d->next;
		if (strcmp(d->name, pool) == 0 || is_under(d->name, pool))
			ds_remove(d);
	}
}

static void set_mounted(const char *top, int m)
{
	ds_t *d;
	for (d = dss; d != NULL; d = d->next)
		if (d->type == T_FS && (strcmp(d->name, top) == 0 || is_under(d->name, top))) {
			if (m)
				mount_ds(d);
			else
				d->mounted = 0;
		}
}

static int pool_destroy(zpool_handle_t *h)
{
	pool_t *p;
	LOCK;
	if ((p = pool_find(h->name)) == NULL || p->state != 0)
		RET(fail(h->hdl, EZFS_NOENT, "no such pool '%s'", h->name));
	drop_datasets(p->name);
	p->state = 2;
	RET(0);
}

static int pool_export(zpool_handle_t *h, int force)
{
	pool_t *p;
	(void) force;
	LOCK;
	if ((p = pool_find(h->name)) == NULL || p->state != 0)
		RET(fail(h->hdl, EZFS_NOENT, "no such pool '%s'", h->name));
	set_mounted(p->name, 0);
	p->state = 1;
	RET(0);
}

int zpool_destroy(zpool_handle_t *h)
{
	return announce(pool_destroy(h), "notifyPoolRemoved", h->name);
}

int zpool_export(zpool_handle_t *h, int force)
{
	return announce(pool_export(h, force), "notifyPoolRemoved", h->name);
}

int zpool_export_force(zpool_handle_t *h)
{
	return zpool_export(h, 1);
}

typedef struct {
	char **path;
	int paths;
	char *poolname;
	uint64_t guid;
	int ex_poolname_cnt, ex_guid_cnt;
	char **ex_poolname;
	uint64_t *ex_guid;
	char *cachefile;
	int flags;
} importargs_t;

nvlist_t *zpool_search_import(libzfs_handle_t *hdl, importargs_t *a)
{
	nvlist_t *r, *cfg;
	pool_t *p;
	int i, skip;
	(void) hdl;
	LOCK;
	nvlist_alloc(&r, 0, 0);
	for (p = pools; p != NULL; p = p->next) {
		skip = p->state == 0 || p->state == 3 || (a->poolname && strcmp(a->poolname, p->name)) || (a->guid && a->guid != p->guid);
		for (i = 0; i < a->ex_poolname_cnt; i++)
			skip |= strcmp(a->ex_poolname[i], p->name) == 0;
		for (i = 0; i < a->ex_guid_cnt; i++)
			skip |= a->ex_guid[i] == p->guid;
		if (skip)
			continue;
		cfg = pool_config(p);
		nvlist_add_nvlist(r, p->name, cfg);
		nvlist_free(cfg);
	}
	RET(r);
}

int zpool_import_status(nvlist_t *config, char **msgid)
{
	(void) config;
	if (msgid)
		*msgid = NULL;
	return 23;
}

static int pool_import(libzfs_handle_t *hdl, nvlist_t *config, const char *newname, const char *altroot)
{
	uint64_t g = 0;
	pool_t *p;
	ds_t *d;
	(void) altroot;
	LOCK;
	nvlist_lookup_uint64(config, "pool_guid", &g);
	for (p = pools; p != NULL && p->guid != g; p = p->next)
		;
	if (p == NULL || p->state == 0 || p->state == 3)
		RET(fail(hdl, EZFS_NOENT, "cannot import: no such pool available"));
	if (newname != NULL && *newname && strcmp(newname, p->name)) {
		if (pool_find(newname) != NULL)
			RET(fail(hdl, EZFS_EXISTS, "cannot import '%s': a pool with that name exists", newname));
		for (d = dss; d != NULL; d = d->next)
			if (strcmp(d->name, p->name) == 0 || is_under(d->name, p->name)) {
				char n[256];
				snprintf(n, sizeof (n), "%s%s", newname, d->name + strlen(p->name));
				strcpy(d->name, n);
			}
		snprintf(p->name, sizeof (p->name), "%s", newname);
	}
	p->state = 0;
	snprintf(p->host, sizeof (p->host), "%s", myhost());
	if (ds_find(p->name) == NULL)
		ds_add(p->name, T_FS);
	RET(0);
}

int zpool_import(libzfs_handle_t *hdl, nvlist_t *config, const char *newname, const char *altroot)
{
	char *name = NULL;
	nvlist_lookup_string(config, "name", &name);
	return announce_later(pool_import(hdl, config, newname, altroot),
	    newname != NULL && *newname ? newname : name ? name : "");
}

int zpool_enable_datasets(zpool_handle_t *h, const char *mntopts, int flags)
{
	(void) mntopts; (void) flags;
	LOCK;
	set_mounted(h->name, 1);
	RET(0);
}

int zpool_disable_datasets(zpool_handle_t *h, int force)
{
	(void) force;
	LOCK;
	set_mounted(h->name, 0);
	RET(0);
}

int zpool_scan(zpool_handle_t *h, int func)
{
	pool_t *p;
	LOCK;
	if ((p = pool_find(h->name)) == NULL)
		RET(fail(h->hdl, EZFS_NOENT, "no such pool '%s'", h->name));
	if (func == 0) {
		p->scan[1] = 3;	/* canceled */
	} else {
		memset(p->scan, 0, sizeof (p->scan));
		p->scan[0] = func;
		p->scan[1] = 2;	/* finished at once */
		p->scan[2] = p->scan[3] = p->scan[10] = time(NULL);
		p->scan[4] = p->scan[5] = p->scan[6] = p->scan[7] = p->scan[9] = pool_alloc(p);
	}
	RET(0);
}

int zpool_upgrade(zpool_handle_t *h, uint64_t v)
{
	pool_t *p;
	LOCK;
	if ((p = pool_find(h->name)) != NULL)
		p->version = v;
	RET(p ? 0 : -1);
}

/* ---------- vdevs ---------- */

static int leaf_is(nvlist_t *nv, const char *name)
{
	char *path, a[256], b[256];
	uint64_t whole = 0;
	size_t n;
	if (nvlist_lookup_string(nv, "path", &path) != 0 || name == NULL)
		return 0;
	nvlist_lookup_uint64(nv, "whole_disk", &whole);
	snprintf(a, sizeof (a), "%s", strncmp(path, "/dev/dsk/", 9) ? path : path + 9);
	snprintf(b, sizeof (b), "%s", strncmp(name, "/dev/dsk/", 9) ? name : name + 9);
	n = strlen(a);
	if (whole && n > 2 && strcmp(a + n - 2, "s0") == 0 && strcmp(a, b) != 0)
		a[n - 2] = 0;
	return strcmp(a, b) == 0;
}

static nvlist_t *find_leaf(nvlist_t *nv, const char *name)
{
	nvlist_t **c, *r;
	unsigned int n, k;
	const char *keys[] = { "children", "spares", "l2cache" };
	if (leaf_is(nv, name))
		return nv;
	for (k = 0; k < 3; k++)
		if (nvlist_lookup_nvlist_array(nv, keys[k], &c, &n) == 0)
			while (n-- > 0)
				if ((r = find_leaf(c[n], name)) != NULL)
					return r;
	return NULL;
}

static void set_array(nvlist_t *nv, const char *key, nvlist_t **a, int n)
{
	nvlist_t *c[n + 1];
	int i;
	for (i = 0; i < n; i++)
		c[i] = nvlist_dup_(a[i]);
	if (n > 0)
		nvlist_add_nvlist_array(nv, key, c, n);
	else
		nvlist_remove_all(nv, key);
	for (i = 0; i < n; i++)
		nvlist_free(c[i]);
}

/*
 * Removes leaf name below nv (only from a mirror when mirror_only); a mirror left with one disk
 * becomes that disk. Returns 1 when removed.
 */
static int remove_leaf(nvlist_t *nv, const char *name, int mirror_only)
{
	nvlist_t **c, *a[256];
	unsigned int n, i, k, m;
	const char *keys[] = { "children", "spares", "l2cache" };
	char *type = "";
	nvlist_lookup_string(nv, "type", &type);
	for (k = 0; k < 3; k++) {
		if (nvlist_lookup_nvlist_array(nv, keys[k], &c, &n) != 0)
			continue;
		for (i = 0; i < n; i++) {
			if (leaf_is(c[i], name) && (!mirror_only || strcmp(type, "mirror") == 0)) {
				for (m = 0; m < n; m++)
					a[m] = c[m];
				for (m = i; m + 1 < n; m++)
					a[m] = a[m + 1];
				set_array(nv, keys[k], a, n - 1);
				return 1;
			}
			if (remove_leaf(c[i], name, mirror_only)) {
				nvlist_t **cc;
				unsigned int nn;
				char *t = "";
				nvlist_lookup_string(c[i], "type", &t);
				if (strcmp(t, "mirror") == 0 && nvlist_lookup_nvlist_array(c[i], "children", &cc, &nn) == 0 &&
				    nn == 1) {
					nvlist_t *only = nvlist_dup_(cc[0]);
					uint64_t lg = 0, id = i;
					nvlist_lookup_uint64(c[i], "is_log", &lg);
					nvlist_lookup_uint64(c[i], "id", &id);
					nvlist_add_uint64(only, "is_log", lg);
					nvlist_add_uint64(only, "id", id);
					for (m = 0; m < n; m++)
						a[m] = c[m];
					a[i] = only;
					set_array(nv, keys[k], a, n);
					nvlist_free(only);
				}
				return 1;
			}
		}
	}
	return 0;
}

static pool_t *hpool(zpool_handle_t *h)
{
	pool_t *p = pool_find(h->name);
	if (p == NULL || p->state != 0) {
		fail(h->hdl, EZFS_NOENT, "no such pool '%s'", h->name);
		return NULL;
	}
	return p;
}

int zpool_clear(zpool_handle_t *h, const char *path, nvlist_t *rewind)
{
	pool_t *p;
	(void) rewind;
	LOCK;
	if ((p = hpool(h)) == NULL)
		RET(-1);
	if (path != NULL && find_leaf(p->tree, path) == NULL)
		RET(fail(h->hdl, EZFS_NODEVICE, "no such device in pool: %s", path));
	RET(0);
}

static void append(nvlist_t *dst, nvlist_t *src, const char *key)
{
	nvlist_t **a, **b, *all[512];
	unsigned int na = 0, nb = 0, i;
	if (nvlist_lookup_nvlist_array(src, key, &b, &nb) != 0 || nb == 0)
		return;
	nvlist_lookup_nvlist_array(dst, key, &a, &na);
	for (i = 0; i < na && i < 256; i++)
		all[i] = a[i];
	for (i = 0; i < nb && i < 256; i++)
		all[na + i] = b[i];
	set_array(dst, key, all, na + nb);
}

int zpool_add(zpool_handle_t *h, nvlist_t *nvroot)
{
	pool_t *p, *u;
	LOCK;
	if ((p = hpool(h)) == NULL)
		RET(-1);
	if ((u = disk_user(nvroot, NULL, 1)) != NULL)
		RET(fail(h->hdl, EZFS_BADDEV, "device is in use by pool '%s'", u->name));
	append(p->tree, nvroot, "children");
	append(p->tree, nvroot, "spares");
	append(p->tree, nvroot, "l2cache");
	stats_tree(p->tree, 1);
	RET(0);
}

static int set_state(zpool_handle_t *h, const char *path, uint64_t state)
{
	pool_t *p;
	nvlist_t *l;
	uint64_t *st;
	unsigned int n;
	LOCK;
	if ((p = hpool(h)) == NULL)
		RET(-1);
	if ((l = find_leaf(p->tree, path)) == NULL)
		RET(fail(h->hdl, EZFS_NODEVICE, "no such device in pool: %s", path));
	if (nvlist_lookup_uint64_array(l, "vdev_stats", &st, &n) == 0 && n > 1)
		st[1] = state;
	RET(0);
}

int zpool_vdev_online(zpool_handle_t *h, const char *path, int flags, int *newstate)
{
	(void) flags;
	if (newstate)
		*newstate = 7;
	return set_state(h, path, 7);
}

int zpool_vdev_offline(zpool_handle_t *h, const char *path, int istmp)
{
	(void) istmp;
	return set_state(h, path, 2);
}

int zpool_vdev_attach(zpool_handle_t *h, const char *old, const char *new_disk, nvlist_t *nvroot, int replacing)
{
	pool_t *p, *u;
	nvlist_t **c, *l, *nl;
	unsigned int n;
	char *v;
	uint64_t x;
	(void) new_disk;
	LOCK;
	if ((p = hpool(h)) == NULL)
		RET(-1);
	if (nvlist_lookup_nvlist_array(nvroot, "children", &c, &n) != 0 || n == 0)
		RET(fail(h->hdl, EZFS_BADDEV, "no new device given"));
	if ((l = find_leaf(p->tree, old)) == NULL)
		RET(fail(h->hdl, EZFS_NODEVICE, "no such device in pool: %s", old));
	if ((u = disk_user(nvroot, NULL, 1)) != NULL)
		RET(fail(h->hdl, EZFS_BADDEV, "device is in use by pool '%s'", u->name));
	nl = nvlist_dup_(c[0]);
	nvlist_remove_all(nl, "is_log");
	if (replacing) {
		nvlist_lookup_string(nl, "path", &v);
		nvlist_add_string(l, "path", v);
		if (nvlist_lookup_string(nl, "devid", &v) == 0)
			nvlist_add_string(l, "devid", v);
		if (nvlist_lookup_uint64(nl, "asize", &x) == 0)
			nvlist_add_uint64(l, "asize", x);
		if (nvlist_lookup_uint64(nl, "whole_disk", &x) == 0)
			nvlist_add_uint64(l, "whole_disk", x);
	} else {
		/* the leaf becomes a mirror of the old and the new disk (or the mirror grows) */
		nvlist_t *m, *pair[2];
		nvlist_t *parent = NULL, **pc;
		unsigned int pn, i;
		char *pt = "";
		/* find the parent of the leaf among the top-level vdevs */
		if (nvlist_lookup_nvlist_array(p->tree, "children", &pc, &pn) == 0)
			for (i = 0; i < pn && parent == NULL; i++)
				if (pc[i] != l && find_leaf(pc[i], old) == l)
					parent = pc[i];
		if (parent != NULL)
			nvlist_lookup_string(parent, "type", &pt);
		if (strcmp(pt, "mirror") == 0) {
			nvlist_t *one[1] = { nl };
			nvlist_t *tmp;
			nvlist_alloc(&tmp, NV_UNIQUE_NAME, 0);
			nvlist_add_nvlist_array(tmp, "children", one, 1);
			append(parent, tmp, "children");
			nvlist_free(tmp);
		} else {
			nvlist_alloc(&m, NV_UNIQUE_NAME, 0);
			nvlist_add_string(m, "type", "mirror");
			x = 0;
			nvlist_lookup_uint64(l, "is_log", &x);
			nvlist_add_uint64(m, "is_log", x);
			if (nvlist_lookup_uint64(l, "is_meta", &x) == 0)
				nvlist_add_uint64(m, "is_meta", x);
			pair[0] = nvlist_dup_(l);
			pair[1] = nl;
			nvlist_remove_all(pair[0], "is_log");
			nvlist_add_nvlist_array(m, "children", pair, 2);
			nvlist_free(pair[0]);
			/* the leaf's own list becomes the mirror: swap contents */
			{
				nvlist_t t = *l;
				*l = *m;
				*m = t;
			}
			nvlist_free(m);
		}
	}
	nvlist_free(nl);
	stats_tree(p->tree, 1);
	RET(0);
}

int zpool_vdev_detach(zpool_handle_t *h, const char *path)
{
	pool_t *p;
	LOCK;
	if ((p = hpool(h)) == NULL)
		RET(-1);
	if (!remove_leaf(p->tree, path, 1))
		RET(fail(h->hdl, EZFS_NODEVICE, "cannot detach %s: only applicable to mirror devices", path));
	RET(0);
}

int zpool_vdev_remove(zpool_handle_t *h, const char *path)
{
	pool_t *p;
	LOCK;
	if ((p = hpool(h)) == NULL)
		RET(-1);
	if (!remove_leaf(p->tree, path, 0))
		RET(fail(h->hdl, EZFS_NODEVICE, "no such device in pool: %s", path));
	RET(0);
}

char *zpool_vdev_name(libzfs_handle_t *hdl, zpool_handle_t *zhp, nvlist_t *nv, int verbose)
{
	char *path, *type = "", buf[300];
	uint64_t whole = 0, id = 0, par = 0;
	(void) hdl; (void) zhp; (void) verbose;
	if (nvlist_lookup_string(nv, "path", &path) == 0) {
		size_t n;
		nvlist_lookup_uint64(nv, "whole_disk", &whole);
		snprintf(buf, sizeof (buf), "%s", strncmp(path, "/dev/dsk/", 9) ? path : path + 9);
		n = strlen(buf);
		if (whole && n > 2 && strcmp(buf + n - 2, "s0") == 0)
			buf[n - 2] = 0;
		return strdup(buf);
	}
	nvlist_lookup_string(nv, "type", &type);
	nvlist_lookup_uint64(nv, "id", &id);
	if (nvlist_lookup_uint64(nv, "nparity", &par) == 0)
		snprintf(buf, sizeof (buf), "%s%llu-%llu", type, (unsigned long long) par, (unsigned long long) id);
	else if (strcmp(type, "root") == 0)
		snprintf(buf, sizeof (buf), "root");
	else
		snprintf(buf, sizeof (buf), "%s-%llu", type, (unsigned long long) id);
	return strdup(buf);
}

const char *zpool_state_to_name(int state, int aux)
{
	switch (state) {
	case 1: case 2: return "OFFLINE";
	case 3: return "REMOVED";
	case 4: return aux == 2 ? "FAULTED" : aux == 10 ? "AVAIL" : "UNAVAIL";
	case 5: return "FAULTED";
	case 6: return "DEGRADED";
	case 7: return "ONLINE";
	default: return "UNKNOWN";
	}
}

int zpool_clear_label_by_diskname(libzfs_handle_t *hdl, const char *disk, int force)
{
	pool_t *p, *next;
	(void) force;
	LOCK;
	for (p = pools; p != NULL; p = next) {
		next = p->next;
		if (p->state != 0 && find_leaf(p->tree, disk) != NULL)
			disk_user(p->tree, NULL, 1);
		else if (p->state == 0 && find_leaf(p->tree, disk) != NULL)
			RET(fail(hdl, EZFS_BUSY, "%s is part of active pool '%s'", disk, p->name));
	}
	RET(0);
}

int zfs_software_spa_version(void)
{
	return 28;
}

/* ---------- datasets ---------- */

static zfs_handle_t *ds_open(libzfs_handle_t *hdl, const char *name, int types)
{
	ds_t *d = ds_find(name);
	zfs_handle_t *h;
	if (d == NULL || !(d->type & types)) {
		fail(hdl, EZFS_NOENT, "cannot open '%s': dataset does not exist", name ? name : "");
		return NULL;
	}
	h = calloc(1, sizeof (*h));
	h->hdl = hdl;
	strcpy(h->name, d->name);
	h->type = d->type;
	return h;
}

zfs_handle_t *zfs_open(libzfs_handle_t *hdl, const char *path, int types)
{
	LOCK;
	RET(ds_open(hdl, path, types));
}

void zfs_close(zfs_handle_t *h)
{
	if (h == NULL)
		return;
	nvlist_free(h->uprops);
	free(h);
}

const char *zfs_get_name(zfs_handle_t *h)
{
	return h->name;
}

int zfs_get_type(zfs_handle_t *h)
{
	return h->type;
}

int zfs_dataset_exists(libzfs_handle_t *hdl, const char *path, int types)
{
	ds_t *d;
	(void) hdl;
	LOCK;
	d = ds_find(path);
	RET(d != NULL && (d->type & types) != 0);
}

/* walk: kind 1 filesystems/volumes, 2 snapshots, 3 both, 4 dependents (recursive, post-order: a
   dataset's children and snapshots, a snapshot's clones) */
static void collect(const char *top, int kind, char names[][256], int *n, int max)
{
	ds_t *d;
	char pn[256];
	for (d = dss; d != NULL && *n < max; d = d->next) {
		if (pool_of(d->name) == NULL || pool_of(d->name)->state != 0)
			continue;
		parent_name(d->name, pn);
		if (strcmp(kind == 4 && strchr(top, '@') ? d->origin : pn, top) != 0)
			continue;
		if (kind == 4) {
			collect(d->name, 4, names, n, max);
			if (*n < max)
				strcpy(names[(*n)++], d->name);
		} else if ((kind & 1 && d->type != T_SNAP) || (kind & 2 && d->type == T_SNAP)) {
			strcpy(names[(*n)++], d->name);
		}
	}
}

static int walk(zfs_handle_t *zhp, int kind, zfs_iter_f cb, void *arg)
{
	char (*names)[256] = malloc(4096 * 256);
	int n = 0, i, r = 0;
	LOCK;
	collect(zhp->name, kind, names, &n, 4096);
	UNLOCK;
	for (i = 0; i < n && r == 0; i++) {
		zfs_handle_t *h = zfs_open(zhp->hdl, names[i], 7);
		if (h != NULL)
			r = cb(h, arg);
	}
	free(names);
	return r;
}

int zfs_iter_root(libzfs_handle_t *hdl, zfs_iter_f cb, void *arg)
{
	char names[256][256];
	int n = 0, i, r = 0;
	pool_t *p;
	LOCK;
	for (p = pools; p != NULL && n < 256; p = p->next)
		if (p->state == 0)
			strcpy(names[n++], p->name);
	UNLOCK;
	for (i = 0; i < n && r == 0; i++) {
		zfs_handle_t *h = zfs_open(hdl, names[i], T_FS);
		if (h != NULL)
			r = cb(h, arg);
	}
	return r;
}

int zfs_iter_children(zfs_handle_t *h, zfs_iter_f cb, void *arg) { return walk(h, 3, cb, arg); }
int zfs_iter_filesystems(zfs_handle_t *h, zfs_iter_f cb, void *arg) { return walk(h, 1, cb, arg); }
int zfs_iter_filesystems_for_resumable(zfs_handle_t *h, zfs_iter_f cb, void *arg) { return walk(h, 1, cb, arg); }
int zfs_iter_snapshots(zfs_handle_t *h, zfs_iter_f cb, void *arg) { return walk(h, 2, cb, arg); }

int zfs_iter_dependents(zfs_handle_t *h, int allowrecursion, zfs_iter_f cb, void *arg)
{
	(void) allowrecursion;
	return walk(h, 4, cb, arg);
}

/* stores a property given by name; checks it as zfs set would */
static int set_prop(libzfs_handle_t *hdl, ds_t *d, const char *name, const char *value)
{
	int i = zprop_index(name);
	uint64_t v;
	char buf[32];
	if (strchr(name, ':') != NULL || strncmp(name, "userquota@", 10) == 0 || strncmp(name, "groupquota@", 11) == 0) {
		if (strchr(name, ':') == NULL && strcmp(value, "none") && parse_size(value, &v) != 0)
			return fail(hdl, EZFS_BADPROP, "bad quota value '%s'", value);
		return nvlist_add_string(d->user, name, value);
	}
	if (i < 0)
		return fail(hdl, EZFS_BADPROP, "invalid property '%s'", name);
	if (zprops[i].flags & RO)
		return fail(hdl, EZFS_PROPREADONLY, "cannot set property for '%s': '%s' is readonly", d->name, name);
	if (!(zprops[i].types & d->type))
		return fail(hdl, EZFS_BADPROP, "cannot set property for '%s': '%s' does not apply to datasets of this type",
		    d->name, name);
	if (zprops[i].flags & NUM) {
		if (parse_size(value, &v) != 0)
			return fail(hdl, EZFS_BADPROP, "bad numeric value '%s' for '%s'", value, name);
		snprintf(buf, sizeof (buf), "%llu", (unsigned long long) v);
		value = buf;
	}
	nvlist_add_string(d->props, name, value);
	if (strcmp(name, "mountpoint") == 0 && d->mounted)
		mount_ds(d);
	return 0;
}

static int apply_props(libzfs_handle_t *hdl, ds_t *d, nvlist_t *props)
{
	nvpair_t *p = NULL;
	while ((p = nvlist_next_nvpair(props, p)) != NULL)
		if (p->type == DATA_TYPE_STRING && set_prop(hdl, d, p->name, p->val) != 0)
			return -1;
	return 0;
}

static int check_new(libzfs_handle_t *hdl, const char *path, int type)
{
	char pn[256];
	ds_t *parent;
	if (path == NULL || !*path || strlen(path) > 255 || strpbrk(path, " \t") != NULL ||
	    (type == T_SNAP) != (strchr(path, '@') != NULL))
		return fail(hdl, EZFS_INVALIDNAME, "cannot create '%s': invalid dataset name", path ? path : "");
	if (ds_find(path) != NULL)
		return fail(hdl, EZFS_EXISTS, "cannot create '%s': dataset already exists", path);
	parent_name(path, pn);
	if (!*pn || (parent = ds_find(pn)) == NULL)
		return fail(hdl, EZFS_NOENT, "cannot create '%s': parent does not exist", path);
	if (parent->type != T_FS && type != T_SNAP)
		return fail(hdl, EZFS_BADTYPE, "cannot create '%s': parent is not a filesystem", path);
	return 0;
}

int zfs_create(libzfs_handle_t *hdl, const char *path, int type, nvlist_t *props)
{
	ds_t *d;
	char *v;
	LOCK;
	if (type != T_FS && type != T_VOL)
		RET(fail(hdl, EZFS_BADTYPE, "cannot create '%s': bad type", path));
	if (check_new(hdl, path, type) != 0)
		RET(-1);
	if (type == T_VOL && nvlist_lookup_string(props, "volsize", &v) != 0)
		RET(fail(hdl, EZFS_BADPROP, "cannot create '%s': volsize must be given", path));
	d = ds_add(path, type);
	if (apply_props(hdl, d, props) != 0) {
		ds_remove(d);
		RET(-1);
	}
	RET(0);
}

static int snapshot_one(libzfs_handle_t *hdl, const char *fs, const char *snap, nvlist_t *props)
{
	char n[512];
	ds_t *d;
	snprintf(n, sizeof (n), "%s@%s", fs, snap);
	if (check_new(hdl, n, T_SNAP) != 0)
		return -1;
	d = ds_add(n, T_SNAP);
	return apply_props(hdl, d, props);
}

int zfs_snapshot(libzfs_handle_t *hdl, const char *path, int recursive, nvlist_t *props)
{
	char fs[256], *at;
	ds_t *d;
	LOCK;
	snprintf(fs, sizeof (fs), "%s", path);
	if ((at = strchr(fs, '@')) == NULL)
		RET(fail(hdl, EZFS_INVALIDNAME, "cannot create snapshot '%s': missing '@'", path));
	*at++ = 0;
	if (snapshot_one(hdl, fs, at, props) != 0)
		RET(-1);
	if (recursive)
		for (d = dss; d != NULL; d = d->next)
			if (d->type != T_SNAP && is_under(d->name, fs) && snapshot_one(hdl, d->name, at, props) != 0)
				RET(-1);
	RET(0);
}

static ds_t *hds(zfs_handle_t *h)
{
	ds_t *d = ds_find(h->name);
	if (d == NULL)
		fail(h->hdl, EZFS_NOENT, "'%s': dataset does not exist", h->name);
	return d;
}

int zfs_destroy(zfs_handle_t *h, int defer)
{
	ds_t *d, *c;
	char pn[256];
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	for (c = dss; c != NULL; c = c->next) {
		parent_name(c->name, pn);
		if (strcmp(pn, d->name) == 0)
			RET(fail(h->hdl, EZFS_EXISTS, "cannot destroy '%s': filesystem has children", d->name));
		if (strcmp(c->origin, d->name) == 0) {
			if (defer) {
				nvlist_add_string(d->props, "defer_destroy", "on");
				RET(0);
			}
			RET(fail(h->hdl, EZFS_EXISTS, "cannot destroy '%s': snapshot has dependent clones", d->name));
		}
	}
	if (strchr(d->name, '/') == NULL && d->type != T_SNAP)
		RET(fail(h->hdl, EZFS_BUSY, "cannot destroy '%s': operation does not apply to pools", d->name));
	if (d->type == T_FS && d->mounted) {
		int src;
		mountpoint(d, pn, &src);
		rmdir(pn);	/* the mount folder goes with the filesystem */
	}
	ds_remove(d);
	RET(0);
}

/* renames every dataset named from or below it, and the origins that point at them */
static void rename_all(const char *from_, const char *to)
{
	ds_t *d;
	char n[512], from[256];
	size_t len = strlen(from_);
	snprintf(from, sizeof (from), "%s", from_);
	for (d = dss; d != NULL; d = d->next) {
		if (strcmp(d->name, from) == 0 || is_under(d->name, from)) {
			snprintf(n, sizeof (n), "%s%s", to, d->name + len);
			snprintf(d->name, sizeof (d->name), "%s", n);
		}
		if (strcmp(d->origin, from) == 0 || is_under(d->origin, from)) {
			snprintf(n, sizeof (n), "%s%s", to, d->origin + len);
			snprintf(d->origin, sizeof (d->origin), "%s", n);
		}
	}
}

int zfs_rename(zfs_handle_t *h, const char *target, int recursive)
{
	ds_t *d;
	char to[256];
	(void) recursive;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	if (d->type == T_SNAP && strchr(target, '@') == NULL) {
		snprintf(to, sizeof (to), "%.*s@%s", (int) (strchr(d->name, '@') - d->name), d->name, target);
		target = to;
	}
	if (pool_of(target) != pool_of(d->name))
		RET(fail(h->hdl, EZFS_BADTYPE, "cannot rename '%s': datasets must be within same pool", d->name));
	if (check_new(h->hdl, target, d->type) != 0)
		RET(-1);
	if (is_under(target, d->name))
		RET(fail(h->hdl, EZFS_INVALIDNAME, "cannot rename '%s' to a descendant of itself", d->name));
	if (d->type == T_FS && d->mounted) {
		char mp[256];
		int src;
		mountpoint(d, mp, &src);
		rmdir(mp);	/* remounted at its new place */
		rename_all(d->name, target);
		mount_ds(d);
	} else
		rename_all(d->name, target);
	snprintf(h->name, sizeof (h->name), "%s", target);
	RET(0);
}

int zfs_promote(zfs_handle_t *h)
{
	ds_t *d, *o, *s;
	char fs[256], n[512];
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	if (!d->origin[0] || (o = ds_find(d->origin)) == NULL)
		RET(fail(h->hdl, EZFS_BADTYPE, "cannot promote '%s': not a cloned filesystem", d->name));
	parent_name(o->name, fs);
	/* the origin's snapshots up to the origin move to the clone */
	for (s = dss; s != NULL; s = s->next)
		if (s->type == T_SNAP && is_under(s->name, fs) && strchr(s->name + strlen(fs), '/') == NULL &&
		    s->txg <= o->txg) {
			snprintf(n, sizeof (n), "%s%s", d->name, strchr(s->name, '@'));
			rename_all(s->name, n);
		}
	if ((s = ds_find(fs)) != NULL)
		snprintf(s->origin, sizeof (s->origin), "%s", d->origin);
	d->origin[0] = 0;
	RET(0);
}

/* removes the snapshots taken after the given one; forced, also their clones with the clones' dependents */
static int rollback(zfs_handle_t *h, zfs_handle_t *snap, int force)
{
	ds_t *d, *s, *c;
	char (*names)[256] = malloc(4096 * 256), mp[256];
	int n = 0, i, src;
	LOCK;
	if ((d = hds(h)) == NULL || (s = ds_find(snap->name)) == NULL) {
		free(names);
		RET(fail(h->hdl, EZFS_NOENT, "cannot rollback: no such snapshot"));
	}
	for (c = dss; c != NULL && n < 4096; c = c->next)
		if (c->type == T_SNAP && is_under(c->name, d->name) && !strchr(c->name + strlen(d->name), '/') &&
		    c->txg > s->txg) {
			i = n;
			collect(c->name, 4, names, &n, 4095);
			if (n > i && !force) {
				free(names);
				RET(fail(h->hdl, EZFS_EXISTS, "cannot rollback: '%s' has clones", c->name));
			}
			strcpy(names[n++], c->name);
		}
	for (i = 0; i < n; i++)
		if ((c = ds_find(names[i])) != NULL) {
			if (c->type == T_FS && c->mounted) {
				mountpoint(c, mp, &src);
				rmdir(mp);	/* the mount folder goes with the clone */
			}
			ds_remove(c);
		}
	free(names);
	RET(0);
}

int zfs_rollback(zfs_handle_t *h, zfs_handle_t *snap, int force) { return rollback(h, snap, force); }
int zfs_rollback_syncrep(zfs_handle_t *h, zfs_handle_t *snap, int force) { return rollback(h, snap, force); }

int zfs_fastcopy(zfs_handle_t *h, const char *target)
{
	ds_t *d, *c;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	if (check_new(h->hdl, target, d->type == T_SNAP ? T_FS : d->type) != 0)
		RET(-1);
	c = ds_add(target, d->type == T_SNAP ? T_FS : d->type);
	nvlist_free(c->props);
	c->props = nvlist_dup_(d->props);
	RET(0);
}

/* a clone of a snapshot, as the stand-in zfs command's "zfs clone" makes it */
int zfs_clone(zfs_handle_t *h, const char *target, nvlist_t *props)
{
	ds_t *d, *o, *c;
	char pn[256], *v;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	if (d->type != T_SNAP)
		RET(fail(h->hdl, EZFS_BADTYPE, "cannot clone '%s': not a snapshot", d->name));
	parent_name(d->name, pn);
	o = ds_find(pn);
	if (check_new(h->hdl, target, o ? o->type : T_FS) != 0)
		RET(-1);
	c = ds_add(target, o ? o->type : T_FS);
	snprintf(c->origin, sizeof (c->origin), "%s", d->name);
	if (o != NULL && nvlist_lookup_string(o->props, "volsize", &v) == 0)
		nvlist_add_string(c->props, "volsize", v);
	if (apply_props(h->hdl, c, props) != 0) {
		ds_remove(c);
		RET(-1);
	}
	mount_ds(c);
	RET(0);
}

/* copies a range of a volume or a volume's snapshot; a range from the volume's end on answers
   EZFS_NAMETOOLONG, by which the caller knows the copy is done */
int zfs_fastcopy_range(zfs_handle_t *h, const char *target, uint64_t off, uint64_t len)
{
	ds_t *v;
	char fs[256], *size = "0";
	(void) len;
	LOCK;
	if (hds(h) == NULL || ds_find(target) == NULL)
		RET(fail(h->hdl, EZFS_NOENT, "cannot copy: no such volume"));
	parent_name(h->name, fs);
	if ((v = ds_find(strchr(h->name, '@') ? fs : h->name)) != NULL)
		nvlist_lookup_string(v->props, "volsize", &size);
	if (off >= strtoull(size, NULL, 10))
		RET(fail(h->hdl, EZFS_NAMETOOLONG, "cannot copy '%s': offset past its end", h->name));
	RET(0);
}

int zfs_remove_checkpoint(zfs_handle_t *h) { (void) h; return 0; }
int zfs_is_inconsistent(zfs_handle_t *h) { (void) h; return 0; }
int zfs_is_ndmp_snapshot(zfs_handle_t *h) { (void) h; return 0; }

int zfs_release(zfs_handle_t *h, const char *snap, const char *tag, int recursive)
{
	(void) h; (void) snap; (void) tag; (void) recursive;
	return 0;
}

int zfs_prop_get(zfs_handle_t *h, int prop, char *buf, long len, int *src, char *statbuf, long statlen, int literal)
{
	ds_t *d;
	int s = 1, r;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	r = prop_str(d, prop, buf, len, &s, literal);
	if (src)
		*src = s;
	if (statbuf && statlen > 0)
		*statbuf = 0;
	RET(r);
}

uint64_t zfs_prop_get_int(zfs_handle_t *h, int prop)
{
	char buf[1024];
	ds_t *d;
	int s;
	LOCK;
	if ((d = hds(h)) == NULL || prop_str(d, prop, buf, sizeof (buf), &s, 1) != 0)
		RET((uint64_t) 0);
	if (strcmp(buf, "on") == 0 || strcmp(buf, "yes") == 0)
		RET((uint64_t) 1);
	RET((uint64_t) strtoull(buf, NULL, 10));
}

int zfs_prop_set(zfs_handle_t *h, const char *name, const char *value)
{
	ds_t *d;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	RET(set_prop(h->hdl, d, name, value));
}

int zfs_prop_inherit(zfs_handle_t *h, const char *name, int received)
{
	ds_t *d;
	int i = zprop_index(name);
	(void) received;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	if (i >= 0 && (zprops[i].flags & RO))
		RET(fail(h->hdl, EZFS_PROPREADONLY, "'%s' is readonly", name));
	nvlist_remove_all(i >= 0 ? d->props : d->user, name);
	RET(0);
}

int zfs_name_to_prop(const char *name)
{
	return zprop_index(name);
}

/* userquota@<user> / groupquota@<group> as set on the dataset; "none" when not set */
int zfs_prop_get_userquota(zfs_handle_t *h, const char *name, char *buf, int len, int literal)
{
	ds_t *d;
	char *v;
	uint64_t n;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	if (nvlist_lookup_string(d->user, name, &v) != 0 || parse_size(v, &n) != 0 || n == 0)
		snprintf(buf, len, "none");
	else if (literal)
		snprintf(buf, len, "%llu", (unsigned long long) n);
	else
		nicenum(n, buf, len);
	RET(0);
}

/*
 * The user (group != 0: group) quotas set on the dataset, for the stand-in zfs command's "zfs userspace":
 * cb(arg, name, quota in bytes) for each. (The OS's zfs_userspace names ids; this stand-in keeps names.)
 */
int zfs_userspace(zfs_handle_t *h, int group, int (*cb)(void *, const char *, uint64_t), void *arg)
{
	ds_t *d;
	nvpair_t *p;
	uint64_t n;
	const char *pre = group ? "groupquota@" : "userquota@";
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	for (p = d->user->head; p != NULL; p = p->next)
		if (strncmp(p->name, pre, strlen(pre)) == 0 && parse_size(p->val, &n) == 0 && n > 0)
			cb(arg, p->name + strlen(pre), n);
	RET(0);
}

nvlist_t *zfs_get_user_props(zfs_handle_t *h)
{
	ds_t *d, *a;
	char n[256];
	nvpair_t *p;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET((nvlist_t *) NULL);
	nvlist_free(h->uprops);
	nvlist_alloc(&h->uprops, NV_UNIQUE_NAME, 0);
	for (strcpy(n, d->name); *n; parent_name(n, n)) {
		if ((a = ds_find(n)) == NULL)
			continue;
		for (p = a->user->head; p != NULL; p = p->next) {
			nvlist_t *v;
			if (strchr(p->name, ':') == NULL || nv_find(h->uprops, p->name, 0) != NULL)
				continue;
			nvlist_alloc(&v, NV_UNIQUE_NAME, 0);
			nvlist_add_string(v, "value", p->val);
			nvlist_add_string(v, "source", a->name);
			nvlist_add_nvlist(h->uprops, p->name, v);
			nvlist_free(v);
		}
	}
	RET(h->uprops);
}

/* for the libstmf stand-in: the metadata of the LU on volume /dev/zvol/rdsk/<name>, kept with the volume
   (a name without ':', so no user property); sets it (meta) or reads it into buf */
int zfs_standin_lu_meta(const char *path, const char *meta, char *buf, size_t len)
{
	ds_t *d;
	char *v;
	LOCK;
	if (strncmp(path, "/dev/zvol/rdsk/", 15) != 0 || (d = ds_find(path + 15)) == NULL)
		RET(-1);
	if (meta != NULL)
		RET(nvlist_add_string(d->user, "stmf_lu", meta));
	if (nvlist_lookup_string(d->user, "stmf_lu", &v) != 0)
		RET(-1);
	snprintf(buf, len, "%s", v);
	RET(0);
}

int zfs_get_smb3svc_props(libzfs_handle_t *hdl, const char *ds, int svc, const char *name, void *cb, void *arg)
{
	(void) hdl; (void) ds; (void) svc; (void) name; (void) cb; (void) arg;
	return 0;
}

int zfs_is_mounted(zfs_handle_t *h, char **where)
{
	ds_t *d;
	char mp[256];
	int src;
	LOCK;
	if ((d = ds_find(h->name)) == NULL || !d->mounted)
		RET(0);
	if (where != NULL) {
		mountpoint(d, mp, &src);
		*where = strdup(mp);
	}
	RET(1);
}

int zfs_mount(zfs_handle_t *h, const char *options, int flags)
{
	ds_t *d;
	(void) options; (void) flags;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	mount_ds(d);
	RET(0);
}

int zfs_unmount(zfs_handle_t *h, const char *mp, int flags)
{
	ds_t *d;
	(void) mp; (void) flags;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	d->mounted = 0;
	RET(0);
}

int zfs_unmountall(zfs_handle_t *h, int flags)
{
	(void) flags;
	LOCK;
	set_mounted(h->name, 0);
	RET(0);
}

int zfs_is_shared(zfs_handle_t *h)
{
	ds_t *d;
	LOCK;
	d = ds_find(h->name);
	RET(d != NULL && d->shared);
}

static int share(zfs_handle_t *h, int on)
{
	ds_t *d;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	d->shared = on;
	RET(0);
}

int zfs_share(zfs_handle_t *h) { return share(h, 1); }
int zfs_unshare(zfs_handle_t *h) { return share(h, 0); }

int zvol_volsize_to_reservation(zpool_handle_t *zhp, uint64_t volsize, nvlist_t *props, uint64_t *resv)
{
	(void) zhp; (void) props;
	/* the volume's size and room for its metadata (about 1/64) */
	*resv = volsize + volsize / 64;
	return 0;
}

/* ---------- send and receive: a short stand-in stream naming type, size, snapshot (and properties) ---------- */

/*
 * a dry run (flag bit 6, the estimate) writes the size of the stream it would send instead; with the
 * props flag (bit 5, send -p) a line name=value follows for each local property (not the user quotas)
 */
static int send_stream(zfs_handle_t *h, const char *tosnap, const char *fpath, void *flags)
{
	ds_t *d;
	char buf[4096], *s;
	int fd, n, i, k;
	nvpair_t *p;
	const char *snap = tosnap && strchr(tosnap, '@') ? strchr(tosnap, '@') + 1 : tosnap;
	LOCK;
	if ((d = hds(h)) == NULL)
		RET(-1);
	n = snprintf(buf, sizeof (buf), "STANDIN-ZFS-STREAM %d %s %s\n", d->type,
	    nvlist_lookup_string(d->props, "volsize", &s) == 0 ? s : "0", snap ? snap : "-");
	for (i = 0; flags != NULL && (*(int *) flags & (1 << 5)) && i < 2; i++)
		for (p = (i ? d->user : d->props)->head; p != NULL; p = p->next)
			if ((!i || strchr(p->name, ':')) && (k = snprintf(buf + n, sizeof (buf) - n, "%s=%s\n",
			    p->name, (char *) p->val)) < (int) sizeof (buf) - n)
				n += k;
	if (flags != NULL && (*(int *) flags & (1 << 6)))
		n = snprintf(buf, sizeof (buf), "%d\n", n);
	UNLOCK;
	if ((fd = open(fpath, O_WRONLY)) < 0)
		return fail(h->hdl, EZFS_BADBACKUP, "cannot open '%s': %s", fpath, strerror(errno));
	n = write(fd, buf, n) == n ? 0 : -1;
	close(fd);
	return n;
}

int zfs_send_to_fpath(zfs_handle_t *h, const char *from, const char *to, void *flags, const char *fpath,
    void *filter, void *cbarg, void *debugnvp)
{
	(void) from; (void) filter; (void) cbarg; (void) debugnvp;
	return send_stream(h, to, fpath, flags);
}

int zfs_send_to_fpath_resumable(zfs_handle_t *h, const char *from, const char *to, void *flags,
    const char *fpath, void *filter, void *cbarg, void *debugnvp, const char *checkpoint)
{
	(void) from; (void) filter; (void) cbarg; (void) debugnvp; (void) checkpoint;
	return send_stream(h, to, fpath, flags);
}

int zfs_get_changed_files(zfs_handle_t *h, const char *from, const char *to, void *flags, const char *fpath,
    void *filter, void *cbarg, void *debugnvp)
{
	int fd = open(fpath, O_WRONLY);
	(void) h; (void) from; (void) to; (void) flags; (void) filter; (void) cbarg; (void) debugnvp;
	if (fd >= 0)
		close(fd);
	return fd >= 0 ? 0 : -1;
}

int zfs_receive_from_fpath(libzfs_handle_t *hdl, const char *tosnap, void *flags, const char *fpath, void *avl)
{
	char buf[4096] = "", fs[256], vs[64], snap[256], *at, *sp, *eq;
	int fd, type = 0, n;
	ds_t *d;
	(void) flags; (void) avl;
	if ((fd = open(fpath, O_RDONLY)) < 0)
		return fail(hdl, EZFS_BADSTREAM, "cannot open '%s': %s", fpath, strerror(errno));
	n = read(fd, buf, sizeof (buf) - 1);
	close(fd);
	if (n <= 0 || sscanf(buf, "STANDIN-ZFS-STREAM %d %63s %255s", &type, vs, snap) != 3)
		return fail(hdl, EZFS_BADSTREAM, "invalid stream");
	snprintf(fs, sizeof (fs), "%s", tosnap);
	if ((at = strchr(fs, '@')) != NULL) {
		snprintf(snap, sizeof (snap), "%s", at + 1);
		*at = 0;
	}
	LOCK;
	if ((d = ds_find(fs)) == NULL) {
		if (check_new(hdl, fs, type) != 0)
			RET(-1);
		d = ds_add(fs, type);
		if (type == T_VOL)
			nvlist_add_string(d->props, "volsize", vs);
	}
	/* the properties the stream carries (send -p) become the dataset's own */
	for (at = strtok_r(buf + strcspn(buf, "\n"), "\n", &sp); at != NULL; at = strtok_r(NULL, "\n", &sp))
		if ((eq = strchr(at, '=')) != NULL) {
			*eq = 0;
			set_prop(hdl, d, at, eq + 1);
		}
	RET(snapshot_one(hdl, fs, snap, NULL));
}

int zfs_receive_check_compatibility(libzfs_handle_t *hdl, const char *pool, void *drr_begin)
{
	(void) hdl; (void) pool; (void) drr_begin;
	return 1;
}
