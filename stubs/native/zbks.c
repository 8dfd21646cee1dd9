/*
 * Plain stand-in for the array OS library libzbks (kernel statistics), for running the server on a
 * machine without it. There are no statistics to report.
 */
#include <stdlib.h>

typedef struct { int count; char type; } zbks_ctl_t;
typedef struct { void *znm_instances; int znm_ninstances; void *znm_stats; int znm_nstats; } zbks_named_matches_t;

int zbks_get_count(zbks_ctl_t *ctl) { ctl->count = 0; return 0; }
int zbks_get_data(zbks_ctl_t *ctl, void *data, int size) { (void) ctl; (void) data; (void) size; return 0; }
zbks_named_matches_t *zbks_get_named_matches(void *filter, int amt) { (void) filter; (void) amt; return calloc(1, sizeof (zbks_named_matches_t)); }
void zbks_free_named_matches(zbks_named_matches_t *m) { free(m); }
