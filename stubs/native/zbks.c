/*
 * Plain stand-in for the array OS library libzbks (kernel statistics), for running the server on a
 * machine without it. The CPU, CPU information and memory records are this host's own figures, read
 * from /proc/stat, /proc/cpuinfo and /proc/meminfo at each call (CPU times in clock ticks, memory in
 * 4 KiB pages); the NIC records are this host's network interfaces (/proc/net/dev, speed and state
 * from /sys/class/net); the ARC record counts this host's page cache lookups (/proc/vmstat: pages
 * found in memory are hits, major faults misses; there is no second-level cache). The named "sd"
 * "disk" statistics (I/O counters) are those of the host's block device that holds "/", where the
 * stand-in pools keep their folders, under the kstat name libzbdsk gives each stand-in disk (sd1..,
 * disks.conf). The other record types and named statistics have no source here and report none.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <sys/stat.h>
#include <sys/sysmacros.h>
#include "disks.h"

#define KS_STR_LEN 31
typedef struct { int count; char type; } zbks_ctl_t;
typedef struct { void *znm_instances; int znm_ninstances; void *znm_stats; int znm_nstats; } zbks_named_matches_t;
typedef struct { char znf_name[KS_STR_LEN], znf_class[KS_STR_LEN], znf_module[KS_STR_LEN], znf_stat[KS_STR_LEN]; } zbks_named_filter_t;
typedef struct {
	char zni_name[KS_STR_LEN], zni_module[KS_STR_LEN];
	int zni_instance;
	int64_t zni_snaptime, zni_crtime;
	void *zni_stats;
	int zni_nstats;
} zbks_named_instance_t;
typedef struct { char zns_name[KS_STR_LEN]; char zns_type; int64_t zns_intvalue; char *zns_strvalue; } zbks_named_stat_t;

typedef struct { char name[32]; char module[32]; int64_t stime; int64_t ctime; } zbks_header_t;
typedef struct { zbks_header_t h; int64_t idle, user, kernel, wait, swap; } zbks_cpu_stat_t;
typedef struct { zbks_header_t h; int64_t freemem, pageslocked, pagestotal, pp_kernel; } zbks_mem_stat_t;
typedef struct { zbks_header_t h; int64_t idle, user, kernel, iowait, swap, xcal, intr, ithr, csw, icsw, migr, syscl; } zbks_cpu_xstat_t;
typedef struct { zbks_header_t h; char brand_name[64]; int64_t chip_id; } zbks_cpu_info_t;
typedef struct { zbks_header_t h; int64_t rbytes, wbytes, ifspeed, link_state; } zbks_nic_stat_t;
typedef struct { zbks_header_t h; int64_t hits, misses, l2_hits, l2_misses, l2_skip_meta; } zbks_arcstats_t;

enum { CPU_STAT = 0, MEM_STAT = 1, NIC_STAT = 6, ARC_STAT = 12, CPU_XSTAT = 13, CPU_INFO = 14 };

static int ncpus(void)
{
	char line[512];
	int n = 0;
	FILE *f = fopen("/proc/stat", "r");
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof (line), f) != NULL)
		if (strncmp(line, "cpu", 3) == 0 && line[3] >= '0' && line[3] <= '9')
			n++;
	fclose(f);
	return n;
}

static void header(zbks_header_t *h, const char *module, int instance)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	memset(h, 0, sizeof (*h));
	snprintf(h->name, sizeof (h->name), "%s%d", module, instance);
	snprintf(h->module, sizeof (h->module), "%s", module);
	h->stime = h->ctime = (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* the value of key in a /proc file of "key: value" (or "key value") lines */
static long long proc_value(const char *file, const char *key)
{
	char line[256];
	long long v = 0;
	size_t n = strlen(key);
	FILE *f = fopen(file, "r");
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof (line), f) != NULL)
		if (strncmp(line, key, n) == 0 && (line[n] == ':' || line[n] == ' ')) {
			v = atoll(line + n + 1);
			break;
		}
	fclose(f);
	return v;
}

static long long meminfo(const char *key)
{
	return proc_value("/proc/meminfo", key) / 4;	/* kB to 4 KiB pages */
}

/* this host's network interfaces, from /proc/net/dev: at most max, with their byte counters */
static int nics(char names[][32], long long *rx, long long *tx, int max)
{
	char line[512];
	int n = 0;
	FILE *f = fopen("/proc/net/dev", "r");
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof (line), f) != NULL && n < max) {
		char *c = strchr(line, ':');
		long long v[9];
		if (c == NULL || sscanf(c + 1, "%lld %lld %lld %lld %lld %lld %lld %lld %lld", &v[0], &v[1], &v[2], &v[3],
		    &v[4], &v[5], &v[6], &v[7], &v[8]) != 9)
			continue;
		*c = 0;
		snprintf(names[n], 32, "%s", line + strspn(line, " "));
		rx[n] = v[0];
		tx[n++] = v[8];
	}
	fclose(f);
	return n;
}

static long long sysnet(const char *nic, const char *what)
{
	char path[128], line[64] = "";
	FILE *f;
	snprintf(path, sizeof (path), "/sys/class/net/%s/%s", nic, what);
	if ((f = fopen(path, "r")) == NULL)
		return -1;
	if (fgets(line, sizeof (line), f) == NULL)
		line[0] = 0;
	fclose(f);
	return strncmp(line, "up", 2) == 0 || strncmp(line, "unknown", 7) == 0 ? 1 : atoll(line);
}

int zbks_get_count(zbks_ctl_t *ctl)
{
	char names[64][32];
	long long rx[64], tx[64];
	switch (ctl->type) {
	case CPU_STAT: case CPU_XSTAT: case CPU_INFO: ctl->count = ncpus(); break;
	case MEM_STAT: case ARC_STAT: ctl->count = 1; break;
	case NIC_STAT: ctl->count = nics(names, rx, tx, 64); break;
	default: ctl->count = 0;
	}
	return 0;
}

static int cpu_data(zbks_ctl_t *ctl, char *data, int size)
{
	char line[512];
	int i = 0;
	FILE *f = fopen("/proc/stat", "r");
	if (f == NULL)
		return -1;
	while (fgets(line, sizeof (line), f) != NULL && i < ctl->count) {
		long long user, nice, sys, idle, iowait = 0, irq = 0, softirq = 0;
		int cpu;
		if (sscanf(line, "cpu%d %lld %lld %lld %lld %lld %lld %lld", &cpu, &user, &nice, &sys, &idle,
		    &iowait, &irq, &softirq) < 5)
			continue;
		if (ctl->type == CPU_STAT && (i + 1) * (int) sizeof (zbks_cpu_stat_t) <= size) {
			zbks_cpu_stat_t *s = (zbks_cpu_stat_t *) data + i;
			header(&s->h, "cpu", cpu);
			s->idle = idle; s->user = user + nice; s->kernel = sys + irq + softirq; s->wait = iowait; s->swap = 0;
		} else if (ctl->type == CPU_XSTAT && (i + 1) * (int) sizeof (zbks_cpu_xstat_t) <= size) {
			zbks_cpu_xstat_t *s = (zbks_cpu_xstat_t *) data + i;
			memset(s, 0, sizeof (*s));
			header(&s->h, "cpu", cpu);
			s->idle = idle; s->user = user + nice; s->kernel = sys; s->iowait = iowait; s->intr = irq + softirq;
		}
		i++;
	}
	fclose(f);
	return 0;
}

static int cpu_info(zbks_ctl_t *ctl, char *data, int size)
{
	char line[512];
	int i = -1;
	FILE *f = fopen("/proc/cpuinfo", "r");
	if (f == NULL)
		return -1;
	while (fgets(line, sizeof (line), f) != NULL) {
		char *v = strchr(line, ':');
		if (v == NULL)
			continue;
		v++;
		v += strspn(v, " \t");
		v[strcspn(v, "\n")] = 0;
		if (strncmp(line, "processor", 9) == 0) {
			if (++i >= ctl->count || (i + 1) * (int) sizeof (zbks_cpu_info_t) > size)
				break;
			memset((zbks_cpu_info_t *) data + i, 0, sizeof (zbks_cpu_info_t));
			header(&((zbks_cpu_info_t *) data + i)->h, "cpu_info", i);
		} else if (i >= 0 && strncmp(line, "model name", 10) == 0) {
			snprintf(((zbks_cpu_info_t *) data + i)->brand_name, 64, "%s", v);
		} else if (i >= 0 && strncmp(line, "physical id", 11) == 0) {
			((zbks_cpu_info_t *) data + i)->chip_id = atoll(v);
		}
	}
	fclose(f);
	return 0;
}

int zbks_get_data(zbks_ctl_t *ctl, void *data, int size)
{
	switch (ctl->type) {
	case CPU_STAT: case CPU_XSTAT: return cpu_data(ctl, data, size);
	case CPU_INFO: return cpu_info(ctl, data, size);
	case MEM_STAT:
		if (size >= (int) sizeof (zbks_mem_stat_t)) {
			zbks_mem_stat_t *m = data;
			header(&m->h, "memory", 0);
			m->pagestotal = meminfo("MemTotal");
			m->freemem = meminfo("MemAvailable");
			m->pp_kernel = meminfo("Slab") + meminfo("KernelStack") + meminfo("PageTables");
			m->pageslocked = m->pp_kernel + meminfo("Mlocked");
		}
		return 0;
	case ARC_STAT:
		if (size >= (int) sizeof (zbks_arcstats_t)) {
			zbks_arcstats_t *a = data;
			memset(a, 0, sizeof (*a));
			header(&a->h, "arcstats", 0);
			a->misses = proc_value("/proc/vmstat", "pgmajfault");
			a->hits = proc_value("/proc/vmstat", "pgfault") - a->misses;
		}
		return 0;
	case NIC_STAT: {
		char names[64][32];
		long long rx[64], tx[64];
		int i, n = nics(names, rx, tx, 64);
		for (i = 0; i < n && i < ctl->count && (i + 1) * (int) sizeof (zbks_nic_stat_t) <= size; i++) {
			zbks_nic_stat_t *s = (zbks_nic_stat_t *) data + i;
			long long speed = sysnet(names[i], "speed");
			header(&s->h, "link", 0);
			snprintf(s->h.name, sizeof (s->h.name), "%s", names[i]);
			s->rbytes = rx[i];
			s->wbytes = tx[i];
			s->ifspeed = speed > 0 ? speed * 1000000 : 0;
			s->link_state = sysnet(names[i], "operstate") == 1;
		}
		return 0;
	}
	}
	return 0;
}

/* the I/O counters of the block device that holds "/", from /proc/diskstats (sectors of 512 bytes, times in ms) */
static int root_device_io(long long v[11])
{
	char line[512];
	struct stat st;
	int found = 0;
	FILE *f;
	if (stat("/", &st) != 0 || (f = fopen("/proc/diskstats", "r")) == NULL)
		return 0;
	while (!found && fgets(line, sizeof (line), f) != NULL) {
		unsigned int ma, mi;
		found = sscanf(line, "%u %u %*s %lld %lld %lld %lld %lld %lld %lld %lld %lld %lld %lld", &ma, &mi, &v[0], &v[1],
		    &v[2], &v[3], &v[4], &v[5], &v[6], &v[7], &v[8], &v[9], &v[10]) == 13 &&
		    ma == major(st.st_dev) && mi == minor(st.st_dev);
	}
	fclose(f);
	return found;
}

static int filter_wants(zbks_named_filter_t *filter, int amt, const char *module, const char *class)
{
	int i;
	for (i = 0; i < amt; i++)
		if (strcmp(filter[i].znf_module, module) == 0 && (!filter[i].znf_class[0] || strcmp(filter[i].znf_class, class) == 0))
			return 1;
	return 0;
}

zbks_named_matches_t *zbks_get_named_matches(zbks_named_filter_t *filter, int amt)
{
	static const char *names[] = { "nread", "nwritten", "reads", "writes", "wtime", "wlentime", "rtime", "rlentime" };
	zbks_named_matches_t *m = calloc(1, sizeof (zbks_named_matches_t));
	zbks_named_instance_t *in;
	zbks_named_stat_t *st;
	long long v[11];
	int i, j;
	if (!filter_wants(filter, amt, "sd", "disk") || nsdisks == 0 || !root_device_io(v))
		return m;
	int64_t value[8] = { v[2] * 512, v[6] * 512, v[0], v[4], 0, 0, v[9] * 1000000, v[10] * 1000000 };
	m->znm_instances = in = calloc(nsdisks, sizeof (*in));
	m->znm_stats = st = calloc(nsdisks * 8, sizeof (*st));
	m->znm_ninstances = nsdisks;
	m->znm_nstats = nsdisks * 8;
	for (i = 0; i < nsdisks; i++) {
		zbks_header_t h;
		header(&h, "sd", i + 1);
		snprintf(in[i].zni_name, KS_STR_LEN, "%s", h.name);
		snprintf(in[i].zni_module, KS_STR_LEN, "sd");
		in[i].zni_instance = i + 1;
		in[i].zni_snaptime = in[i].zni_crtime = h.stime;
		in[i].zni_stats = st + i * 8;
		in[i].zni_nstats = 8;
		for (j = 0; j < 8; j++) {
			snprintf(st[i * 8 + j].zns_name, KS_STR_LEN, "%s", names[j]);
			st[i * 8 + j].zns_type = 4;	/* KSTAT_DATA_UINT64 */
			st[i * 8 + j].zns_intvalue = value[j];
		}
	}
	return m;
}

void zbks_free_named_matches(zbks_named_matches_t *m)
{
	free(m->znm_instances);
	free(m->znm_stats);
	free(m);
}
