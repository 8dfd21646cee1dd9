/*
 * Plain stand-in for the array OS library libdladm (data links), for running the server on a machine
 * without it. The handle opens; there are no data links.
 */
#include <stdlib.h>

int dladm_open(void **h) { *h = malloc(8); return 0; }
void dladm_close(void *h) { free(h); }
int dladm_walk_datalink_id(void *fn, void *h, void *arg, int cls, long media, int flags)
{ (void) fn; (void) h; (void) arg; (void) cls; (void) media; (void) flags; return 0; }
int dladm_datalink_id2info(void *h, int id, int *attr, int *media, int *flags, char *buf, int len)
{ (void) h; (void) id; (void) attr; (void) media; (void) flags; (void) buf; (void) len; return 5; }
