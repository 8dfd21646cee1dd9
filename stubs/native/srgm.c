/*
 * Plain stand-in for the array OS library libsrgm (synchronous replication group heartbeats), for
 * running the server on a machine without it. It keeps the registered groups (id and remote
 * addresses) as the OS does, outliving the server: in the file srgm.<host> beside the zfs stand-in's
 * state (osstate.h). A group's heartbeat is up while it is registered and one of its remote
 * addresses answers on this machine's network: a TCP connection to the iSCSI port (the heartbeat's
 * transport) is accepted or refused within a second, instead of timing out or finding no route.
 * A group that is not registered reports its heartbeat down.
 */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>
#define STATE_NAME "srgm"
#include "osstate.h"

#define SRG_ID_SIZE 128
#define MAX_SRGS 256

typedef struct { unsigned char srgID[SRG_ID_SIZE]; } srgUniqueID;
typedef struct { srgUniqueID srgID; int transportType; char *localIPs, *remoteIPs; } srgHeartBeat;

static struct { srgUniqueID id; char *remoteIPs; } srgs[MAX_SRGS];
static int nsrgs;

/* the state file: per group its id, the length of its remote addresses and them */
static char *state_pack(size_t *len) {
	char *b = NULL;
	*len = 0;
	for (int i = 0; i < nsrgs; i++) {
		size_t n = strlen(srgs[i].remoteIPs);
		b = state_put(state_put(state_put(b, len, &srgs[i].id, sizeof (srgUniqueID)), len, &n, sizeof (n)), len, srgs[i].remoteIPs, n);
	}
	return b;
}

static void state_unpack(const char *at, size_t len) {
	const char *end = at + len;
	size_t n;
	while (nsrgs > 0)
		free(srgs[--nsrgs].remoteIPs);
	while (at + sizeof (srgUniqueID) + sizeof (n) <= end && nsrgs < MAX_SRGS) {
		state_get(&at, end, &srgs[nsrgs].id, sizeof (srgUniqueID));
		state_get(&at, end, &n, sizeof (n));
		srgs[nsrgs++].remoteIPs = strndup(at, at + n <= end ? n : 0);
		at += n;
	}
}

static int find(const srgUniqueID *id) {
	for (int i = 0; i < nsrgs; i++)
		if (memcmp(srgs[i].id.srgID, id->srgID, SRG_ID_SIZE) == 0)
			return i;
	return -1;
}

static void drop(int i) {
	free(srgs[i].remoteIPs);
	srgs[i] = srgs[--nsrgs];
}

int srgm_register_srg_hb(srgHeartBeat *hb) {
	state_lock();
	int i = find(&hb->srgID);
	if (i >= 0)
		drop(i);
	int err = nsrgs == MAX_SRGS ? ENOSPC : 0;
	if (!err) {
		srgs[nsrgs].id = hb->srgID;
		srgs[nsrgs++].remoteIPs = strdup(hb->remoteIPs ? hb->remoteIPs : "");
	}
	state_unlock();
	return err;
}

int srgm_modify_registered_srg_hb(srgHeartBeat *hb) { return srgm_register_srg_hb(hb); }

int srgm_deregister_srg_hb(srgUniqueID *id) {
	state_lock();
	int i = find(id);
	if (i >= 0)
		drop(i);
	state_unlock();
	return 0;
}

/* the address answers: a connection to its iSCSI port is accepted or refused within a second */
static int answers(const char *ip) {
	struct addrinfo hints = { .ai_flags = AI_NUMERICHOST, .ai_socktype = SOCK_STREAM }, *ai;
	if (getaddrinfo(ip, "3260", &hints, &ai) != 0)
		return 0;
	int up = 0, s = socket(ai->ai_family, SOCK_STREAM, 0);
	if (s >= 0) {
		fcntl(s, F_SETFL, O_NONBLOCK);
		if (connect(s, ai->ai_addr, ai->ai_addrlen) == 0 || errno == ECONNREFUSED) {
			up = 1;
		} else if (errno == EINPROGRESS) {
			struct pollfd p = { .fd = s, .events = POLLOUT };
			int e = 0;
			socklen_t l = sizeof e;
			if (poll(&p, 1, 1000) == 1 && getsockopt(s, SOL_SOCKET, SO_ERROR, &e, &l) == 0)
				up = e == 0 || e == ECONNREFUSED;
		}
		close(s);
	}
	freeaddrinfo(ai);
	return up;
}

int srgm_get_srg_hb_status(srgUniqueID *id, int *up) {
	state_lock();
	int i = find(id);
	char *ips = i >= 0 ? strdup(srgs[i].remoteIPs) : NULL;
	state_unlock();
	*up = 0;
	for (char *save = NULL, *ip = ips ? strtok_r(ips, ", ", &save) : NULL; ip && !*up; ip = strtok_r(NULL, ", ", &save))
		*up = answers(ip);
	free(ips);
	return 0;
}
