/*
 * Plain stand-in for where the array OS keeps the state of a library (used by the stand-ins of libstmf,
 * libzbiscsit, libsrgm, libdiskencrypt, libzbses and libsmb): it outlives the server, so each keeps it in the
 * file STATE_NAME.<host> of the zfs stand-in's folder $STANDIN_ZFS_STATE (default /tmp/standin-zfs), the host
 * being $STANDIN_HOSTID (default "standin"). Each call takes the file's lock (state_lock), reading the state
 * again (state_unpack) when another process changed it, and lets it go (state_unlock), writing the state back
 * (state_pack) when the call changed it. The file is read and written whole, as the library packs it.
 */
#ifndef STANDIN_OSSTATE_H
#define STANDIN_OSSTATE_H
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>
#include <pthread.h>
#include <sys/stat.h>
#include <sys/file.h>

static void state_unpack(const char *buf, size_t len);
static char *state_pack(size_t *len);

static pthread_mutex_t state_mu = PTHREAD_MUTEX_INITIALIZER;
static int state_fd = -1;
static char *state_last;	/* the file's content as last read or written */
static size_t state_lastlen;

static void state_lock(void)
{
	struct stat st;
	char *buf;
	pthread_mutex_lock(&state_mu);
	if (state_fd >= 0 && fstat(state_fd, &st) == 0 && st.st_nlink == 0) {
		close(state_fd);	/* the state file was removed: start from a new one */
		state_fd = -1;
	}
	if (state_fd < 0) {
		const char *dir = getenv("STANDIN_ZFS_STATE"), *host = getenv("STANDIN_HOSTID");
		char path[512];
		if (dir == NULL || !*dir)
			dir = "/tmp/standin-zfs";
		mkdir(dir, 0755);
		snprintf(path, sizeof (path), "%s/%s.%s", dir, STATE_NAME, host && *host ? host : "standin");
		if ((state_fd = open(path, O_RDWR | O_CREAT | O_CLOEXEC, 0644)) < 0)
			return;
	}
	flock(state_fd, LOCK_EX);
	if (fstat(state_fd, &st) != 0 || st.st_size == 0)
		return;
	buf = malloc(st.st_size);
	if (pread(state_fd, buf, st.st_size, 0) != st.st_size
	    || (state_last != NULL && state_lastlen == (size_t) st.st_size && memcmp(state_last, buf, state_lastlen) == 0)) {
		free(buf);
		return;
	}
	state_unpack(buf, st.st_size);
	free(state_last);
	state_last = buf;
	state_lastlen = st.st_size;
}

static void state_unlock(void)
{
	size_t len = 0;
	char *buf;
	if (state_fd >= 0) {
		buf = state_pack(&len);
		if ((state_last == NULL || len != state_lastlen || memcmp(buf, state_last, len) != 0)
		    && ftruncate(state_fd, 0) == 0 && pwrite(state_fd, buf, len, 0) == (ssize_t) len) {
			free(state_last);
			state_last = buf;
			state_lastlen = len;
			buf = NULL;
		}
		free(buf);
		flock(state_fd, LOCK_UN);
	}
	pthread_mutex_unlock(&state_mu);
}

/* for state_pack and state_unpack: appends n bytes of p to the buffer b of length *len; takes them from *at */
static char *state_put(char *b, size_t *len, const void *p, size_t n)
{
	b = realloc(b, *len + n + 1);
	memcpy(b + *len, p, n);
	*len += n;
	return b;
}

static void state_get(const char **at, const char *end, void *p, size_t n)
{
	if (*at + n <= end)
		memcpy(p, *at, n);
	*at += n;
}
#endif
