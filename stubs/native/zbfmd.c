/*
 * Plain stand-in for the array OS library libzbfmd (fault manager log), for running the server on a
 * machine without it. The fault logs are empty.
 */
int zbfmd_log_iter(void *cb, void *last, int logIndex) { (void) cb; (void) last; (void) logIndex; return 0; }
