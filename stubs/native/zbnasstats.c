/*
 * Plain stand-in for the array OS library libzbnasstats, for running the server on a machine without
 * it. Every share or file asked about reports zero counters.
 */
#include <stdint.h>
#include <time.h>

typedef struct {
	char nsd_file[1024];
	uint64_t nsd_error, nsd_snaptime, rdbytes, wrbytes, rdops, wrops, rdlat, wrlat, rdfslat, wrfslat, wroutstand;
} nas_stats_data;
typedef struct { uint64_t nsl_magic, nsl_type, nsl_count; nas_stats_data nsl_path; } nas_stats_list;

int zb_nas_stats(int proto, nas_stats_list *l, nas_stats_data *d)
{
	uint64_t i;
	struct timespec ts;
	(void) proto;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	for (i = 0; d != 0 && i < l->nsl_count; i++) {
		nas_stats_data *x = &d[i];
		x->nsd_error = x->rdbytes = x->wrbytes = x->rdops = x->wrops = 0;
		x->rdlat = x->wrlat = x->rdfslat = x->wrfslat = x->wroutstand = 0;
		x->nsd_snaptime = (uint64_t) ts.tv_sec * 1000000000ULL + ts.tv_nsec;
	}
	return 0;
}

int zb_smb3_vmstat_get_count(void) { return 0; }
int zb_smb3_vmstat_get_data(void *d, int count) { (void) d; (void) count; return 0; }
