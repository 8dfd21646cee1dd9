/*
 * Plain stand-in for the array OS library libzbks (kernel statistics), for running the server on a
 * machine without it. The CPU, CPU information and memory records are this host's own figures, read
 * from /proc/stat, /proc/cpuinfo and /proc/meminfo at each call (CPU times in clock ticks, memory in
 * 4 KiB pages); the other record types and named statistics have no source here and report none.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { int count; char type; } zbks_ctl_t;
typedef struct { void *znm_instances; int znm_ninstances; void *znm_stats; int znm_nstats; } zbks_named_matches_t;

typedef struct { char name[32]; char module[32]; int64_t stime; int64_t ctime; } zbks_header_t;
typedef struct { zbks_header_t h; int64_t idle, user, kernel, wait, swap; } zbks_cpu_stat_t;
typedef struct { zbks_header_t h; int64_t freemem, pageslocked, pagestotal, pp_kernel; } zbks_mem_stat_t;
typedef struct { zbks_header_t h; int64_t idle, user, kernel, iowait, swap, xcal, intr, ithr, csw, icsw, migr, syscl; } zbks_cpu_xstat_t;
typedef struct { zbks_header_t h; char brand_name[64]; int64_t chip_id; } zbks_cpu_info_t;

enum { CPU_STAT = 0, MEM_STAT = 1, CPU_XSTAT = 13, CPU_INFO = 14 };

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

static long long meminfo(const char *key)
{
	char line[256];
	long long v = 0;
	size_t n = strlen(key);
	FILE *f = fopen("/proc/meminfo", "r");
	if (f == NULL)
		return 0;
	while (fgets(line, sizeof (line), f) != NULL)
		if (strncmp(line, key, n) == 0 && line[n] == ':') {
			v = atoll(line + n + 1);
			break;
		}
	fclose(f);
	return v / 4;	/* kB to 4 KiB pages */
}

int zbks_get_count(zbks_ctl_t *ctl)
{
	switch (ctl->type) {
	case CPU_STAT: case CPU_XSTAT: case CPU_INFO: ctl->count = ncpus(); break;
	case MEM_STAT: ctl->count = 1; break;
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
	}
	return 0;
}

zbks_named_matches_t *zbks_get_named_matches(void *filter, int amt) { (void) filter; (void) amt; return calloc(1, sizeof (zbks_named_matches_t)); }
void zbks_free_named_matches(zbks_named_matches_t *m) { free(m); }
