/*
 * Plain stand-in for the array OS library libndmp, for running the server on a machine without it.
 * No NDMP sessions, zero statistics; the password coding is base64. The service state is the one the
 * stand-in command server's misc.pl keeps (file svc-off-ndmpd in $CMDSRV_STATE, by default
 * /tmp/cmdsrv-state-4560): 0 enabled, 1 disabled.
 */
#include <stdio.h>
#include <stdlib.h>
#include <time.h>
#include <unistd.h>
#include "b64.h"
#include "nvpair.h"

int ndmp_get_status(void)
{
	char path[4096];
	const char *state = getenv("CMDSRV_STATE");
	snprintf(path, sizeof (path), "%s/svc-off-ndmpd", state != NULL ? state : "/tmp/cmdsrv-state-4560");
	return access(path, F_OK) == 0 ? 1 : 0;
}

nvlist_t *ndmp_list_sessions(void)
{
	nvlist_t *l;
	nvlist_alloc(&l, NV_UNIQUE_NAME, 0);
	return l;
}

nvlist_t *ndmp_fetch_stats(void)
{
	nvlist_t *l;
	uint64_t z = 0;
	uint32_t zi = 0;
	nvlist_alloc(&l, NV_UNIQUE_NAME, 0);
	nvlist_add_uint64(l, "timestamp", (uint64_t) time(NULL));
	nv_add(l, "read_iops", DATA_TYPE_UINT32, &zi, 1);
	nv_add(l, "write_iops", DATA_TYPE_UINT32, &zi, 1);
	nvlist_add_uint64(l, "read_thru_in_bytes", z);
	nvlist_add_uint64(l, "write_thru_in_bytes", z);
	return l;
}

char *ndmp_base64_encode(const char *in) { return b64_encode(in); }
char *ndmp_base64_decode(const char *in) { return b64_decode(in); }
