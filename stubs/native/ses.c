/*
 * Plain stand-in for the array OS library libses (SCSI enclosure services), for running the server
 * on a machine without it. There are no enclosures: nothing opens.
 */
#include <stddef.h>

void *ses_open(int version, const char *path) { (void) version; (void) path; return NULL; }
void ses_close(void *t) { (void) t; }
void *ses_snap_hold(void *t) { (void) t; return NULL; }
void ses_snap_rele(void *s) { (void) s; }
int ses_walk(void *s, void *cb, void *arg) { (void) s; (void) cb; (void) arg; return 0; }
int ses_node_type(void *n) { (void) n; return 0; }
void *ses_node_props(void *n) { (void) n; return NULL; }
