/*
 * Plain stand-in for the array OS C library call acl(2) (NFSv4 ACE lists of files), which the host C
 * library lacks. It is linked into the libzfs stand-in: JNA looks up the "c" library's functions in
 * the whole process, and finds this one there once libzfs is loaded. ACLs are kept in memory per
 * path; a path never set has the trivial ACL (owner@ full, group@ and everyone@ read and execute).
 */
#include <errno.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

typedef struct { int a_who; unsigned int a_access_mask; unsigned short a_flags; unsigned short a_type; } ace_t;

#define ACE_GETACL 4
#define ACE_SETACL 5
#define ACE_GETACLCNT 6

typedef struct acl_ent { char *path; int cnt; ace_t *aces; struct acl_ent *next; } acl_ent_t;

static acl_ent_t *acls;
static pthread_mutex_t acl_lock = PTHREAD_MUTEX_INITIALIZER;
static const ace_t trivial[] = {
	{ -1, 0x1f01ff, 0x1000, 0 },		/* owner@ */
	{ -1, 0x1200a9, 0x2040, 0 },		/* group@ */
	{ -1, 0x1200a9, 0x4000, 0 },		/* everyone@ */
};

static acl_ent_t *find(const char *path) {
	acl_ent_t *e;
	for (e = acls; e != NULL; e = e->next)
		if (strcmp(e->path, path) == 0)
			return e;
	return NULL;
}

int acl(const char *path, int cmd, int cnt, void *buf) {
	int ret = -1;
	acl_ent_t *e;
	if (path == NULL) { errno = EINVAL; return -1; }
	pthread_mutex_lock(&acl_lock);
	e = find(path);
	switch (cmd) {
	case ACE_GETACLCNT:
		ret = e != NULL ? e->cnt : 3;
		break;
	case ACE_GETACL:
		ret = e != NULL ? e->cnt : 3;
		if (cnt < ret) { errno = ENOSPC; ret = -1; break; }
		memcpy(buf, e != NULL ? e->aces : trivial, ret * sizeof (ace_t));
		break;
	case ACE_SETACL:
		if (cnt < 0 || (cnt > 0 && buf == NULL)) { errno = EINVAL; break; }
		if (e == NULL) {
			e = calloc(1, sizeof (acl_ent_t));
			e->path = strdup(path);
			e->next = acls;
			acls = e;
		}
		free(e->aces);
		e->aces = malloc(cnt * sizeof (ace_t) + 1);
		memcpy(e->aces, buf, cnt * sizeof (ace_t));
		e->cnt = cnt;
		ret = 0;
		break;
	default:
		errno = EINVAL;
	}
	pthread_mutex_unlock(&acl_lock);
	return ret;
}
