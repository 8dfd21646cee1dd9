/*
 * Plain stand-in for the array OS library libdiskencrypt (self-encrypting disks), for running the
 * server on a machine without it. The disks of the stand-in disk list (disks.conf, see disks.h)
 * marked sed "yes" support authorization. It keeps which disks have authorization enabled or are
 * locked, the authorization (master) key and the passcode as the OS does, outliving the server: in the
 * file diskencrypt.<host> beside the zfs stand-in's state (osstate.h), and answers from them.
 * Nothing locks a disk here (on the array, disks come up locked after a power cycle with a
 * passcode set); unlocking checks the passcode. libzbdsk reads the state through standin_disk_auth.
 */
#include <stdint.h>
#include <time.h>
#include "disks.h"
#define STATE_NAME "diskencrypt"
#include "osstate.h"

#define KEYFILE_SIZE 288

typedef void (*diskencrypt_op_failed)(const char *disk, int err);
int standin_disk_auth(const char *name, int *supported, int *en, int *lk);
int libdiskencrypt_disable_authorization(char **disks, int cnt, diskencrypt_op_failed cb);

static int enabled[64], locked[64];
static unsigned char key[KEYFILE_SIZE];
static int haskey;
static char passcode[256];
static int haspasscode;

static char *state_pack(size_t *len)
{
	char *b = NULL;
	*len = 0;
	b = state_put(state_put(b, len, enabled, sizeof (enabled)), len, locked, sizeof (locked));
	b = state_put(state_put(b, len, key, sizeof (key)), len, &haskey, sizeof (haskey));
	return state_put(state_put(b, len, passcode, sizeof (passcode)), len, &haspasscode, sizeof (haspasscode));
}

static void state_unpack(const char *at, size_t len)
{
	const char *end = at + len;
	state_get(&at, end, enabled, sizeof (enabled));
	state_get(&at, end, locked, sizeof (locked));
	state_get(&at, end, key, sizeof (key));
	state_get(&at, end, &haskey, sizeof (haskey));
	state_get(&at, end, passcode, sizeof (passcode));
	state_get(&at, end, &haspasscode, sizeof (haspasscode));
}

static int sed_index(const char *name)
{
	sdisk_t *d = sdisk_find(name);
	return d != NULL && strcmp(d->sed, "yes") == 0 ? (int) (d - sdisks) : -1;
}

/* a fresh authorization key, as enabling or changing keys makes */
static void new_key(void)
{
	static unsigned int seed;
	int i;
	if (seed == 0)
		seed = (unsigned int) time(NULL);
	for (i = 0; i < KEYFILE_SIZE; i++)
		key[i] = (unsigned char) (rand_r(&seed) >> 3);
	haskey = 1;
}

/* for libzbdsk: the authorization state of a disk of the list; -1 if it is not in the list */
static int standin_disk_auth_unlocked(const char *name, int *supported, int *en, int *lk)
{
	sdisk_t *d = sdisk_find(name);
	int i = sed_index(name);
	if (d == NULL)
		return -1;
	*supported = i >= 0;
	*en = i >= 0 && enabled[i];
	*lk = i >= 0 && locked[i];
	return 0;
}

int libdiskencrypt_is_authorization_module_initialized(void) { return 0; }

/* the arguments in the order the callers pass them: disk, supported, enabled, locked, certificate type */
int libdiskencrypt_get_authorization_status(const char *disk, int *supported, int *en, int *lk, int *cert)
{
	*cert = 0;
	return standin_disk_auth(disk, supported, en, lk);
}

int libdiskencrypt_get_supported_status(const char *disk, int *supported)
{
	int en, lk;
	return standin_disk_auth(disk, supported, &en, &lk);
}

static int libdiskencrypt_enable_authorization_unlocked(char **disks, int cnt, diskencrypt_op_failed cb)
{
	int i, r = 0;
	for (i = 0; i < cnt; i++) {
		int d = sed_index(disks[i]);
		if (d < 0) {
			cb(disks[i], -1);
			r = -1;
			continue;
		}
		if (!haskey)
			new_key();
		enabled[d] = 1;
	}
	return r;
}

static int libdiskencrypt_disable_authorization_unlocked(char **disks, int cnt, diskencrypt_op_failed cb)
{
	int i, r = 0;
	for (i = 0; i < cnt; i++) {
		int d = sed_index(disks[i]);
		if (d < 0 || locked[d]) {
			cb(disks[i], -1);
			r = -1;
			continue;
		}
		enabled[d] = 0;
	}
	return r;
}

/* secure erase: the disk's data key is revoked, so it comes back with authorization disabled */
int libdiskencrypt_sanitize_disks(char **disks, int cnt, diskencrypt_op_failed cb)
{
	return libdiskencrypt_disable_authorization(disks, cnt, cb);
}

/* new keys for every enabled disk; fails when no disk has authorization enabled */
static int libdiskencrypt_change_authorization_keys_unlocked(void)
{
	int i;
	for (i = 0; i < nsdisks; i++)
		if (enabled[i]) {
			new_key();
			return 0;
		}
	return -1;
}

static int libdiskencrypt_update_master_key_unlocked(void *kf, int kflen, const char *pass, int passlen, int cache)
{
	(void) cache;
	if (kflen != KEYFILE_SIZE || (haspasscode && (pass == NULL || passlen != (int) strlen(passcode)
	    || strcmp(pass, passcode) != 0)))
		return -1;
	memcpy(key, kf, KEYFILE_SIZE);
	haskey = 1;
	return 0;
}

/* the caller passes the passcode and its length as the first two arguments */
static int libdiskencrypt_get_master_key_unlocked(const char *pass, int passlen, void **kf, int *len)
{
	*kf = 0;
	*len = 0;
	if (!haskey || (haspasscode && (pass == NULL || passlen != (int) strlen(passcode) || strcmp(pass, passcode) != 0)))
		return -1;
	*kf = key;
	*len = KEYFILE_SIZE;
	return 0;
}

int libdiskencrypt_is_key_import_required(void) { return 0; }

/* 1 when the key is the disks' key and the passcode (if one is set) matches */
static int libdiskencrypt_is_master_key_valid_unlocked(char **cpd, int cnt, void *kf, int keylen, const char *pass, int passlen, int cache)
{
	(void) cpd; (void) cnt; (void) cache;
	return haskey && keylen == KEYFILE_SIZE && memcmp(kf, key, KEYFILE_SIZE) == 0
	    && (!haspasscode || (pass != NULL && passlen == (int) strlen(passcode) && strcmp(pass, passcode) == 0));
}

int libdiskencrypt_refresh_cachefile(void) { return 0; }

static int libdiskencrypt_get_passcode_status_unlocked(void) { return haspasscode; }

static int libdiskencrypt_enable_passcode_unlocked(const char *pass, int len)
{
	if (haspasscode || pass == NULL || len <= 0 || len >= (int) sizeof (passcode))
		return -1;
	snprintf(passcode, sizeof (passcode), "%s", pass);
	haspasscode = 1;
	return 0;
}

static int libdiskencrypt_disable_passcode_unlocked(const char *old, int len, int force)
{
	if (!haspasscode || (!force && (old == NULL || len != (int) strlen(passcode) || strcmp(old, passcode) != 0)))
		return -1;
	haspasscode = 0;
	passcode[0] = 0;
	return 0;
}

static int libdiskencrypt_change_passcode_unlocked(const char *o, int ol, const char *n, int nl)
{
	if (!haspasscode || o == NULL || ol != (int) strlen(passcode) || strcmp(o, passcode) != 0
	    || n == NULL || nl <= 0 || nl >= (int) sizeof (passcode))
		return -1;
	snprintf(passcode, sizeof (passcode), "%s", n);
	return 0;
}

/* from the disks with authorization enabled: 0 none, 1 unlocked, 2 partially locked, 3 locked */
static int libdiskencrypt_get_pool_encryption_state_unlocked(const char *pool, const char *cachefile)
{
	int i, en = 0, lk = 0;
	(void) pool; (void) cachefile;
	for (i = 0; i < nsdisks; i++) {
		en += enabled[i];
		lk += enabled[i] && locked[i];
	}
	return en == 0 ? 0 : lk == 0 ? 1 : lk < en ? 2 : 3;
}

static int libdiskencrypt_unlock_disks_all_unlocked(const char *pass, int len)
{
	int i;
	if (!haspasscode || pass == NULL || len != (int) strlen(passcode) || strcmp(pass, passcode) != 0)
		return -1;
	for (i = 0; i < nsdisks; i++)
		locked[i] = 0;
	return 0;
}

/* each call that reads or changes the state, under the state file's lock */
int standin_disk_auth(const char *name, int *supported, int *en, int *lk) { int r; state_lock(); r = standin_disk_auth_unlocked(name, supported, en, lk); state_unlock(); return r; }
int libdiskencrypt_enable_authorization(char **disks, int cnt, diskencrypt_op_failed cb) { int r; state_lock(); r = libdiskencrypt_enable_authorization_unlocked(disks, cnt, cb); state_unlock(); return r; }
int libdiskencrypt_disable_authorization(char **disks, int cnt, diskencrypt_op_failed cb) { int r; state_lock(); r = libdiskencrypt_disable_authorization_unlocked(disks, cnt, cb); state_unlock(); return r; }
int libdiskencrypt_change_authorization_keys(void) { int r; state_lock(); r = libdiskencrypt_change_authorization_keys_unlocked(); state_unlock(); return r; }
int libdiskencrypt_update_master_key(void *kf, int kflen, const char *pass, int passlen, int cache) { int r; state_lock(); r = libdiskencrypt_update_master_key_unlocked(kf, kflen, pass, passlen, cache); state_unlock(); return r; }
int libdiskencrypt_get_master_key(const char *pass, int passlen, void **kf, int *len) { int r; state_lock(); r = libdiskencrypt_get_master_key_unlocked(pass, passlen, kf, len); state_unlock(); return r; }
int libdiskencrypt_is_master_key_valid(char **cpd, int cnt, void *kf, int keylen, const char *pass, int passlen, int cache) { int r; state_lock(); r = libdiskencrypt_is_master_key_valid_unlocked(cpd, cnt, kf, keylen, pass, passlen, cache); state_unlock(); return r; }
int libdiskencrypt_get_passcode_status(void) { int r; state_lock(); r = libdiskencrypt_get_passcode_status_unlocked(); state_unlock(); return r; }
int libdiskencrypt_enable_passcode(const char *pass, int len) { int r; state_lock(); r = libdiskencrypt_enable_passcode_unlocked(pass, len); state_unlock(); return r; }
int libdiskencrypt_disable_passcode(const char *old, int len, int force) { int r; state_lock(); r = libdiskencrypt_disable_passcode_unlocked(old, len, force); state_unlock(); return r; }
int libdiskencrypt_change_passcode(const char *o, int ol, const char *n, int nl) { int r; state_lock(); r = libdiskencrypt_change_passcode_unlocked(o, ol, n, nl); state_unlock(); return r; }
int libdiskencrypt_get_pool_encryption_state(const char *pool, const char *cachefile) { int r; state_lock(); r = libdiskencrypt_get_pool_encryption_state_unlocked(pool, cachefile); state_unlock(); return r; }
int libdiskencrypt_unlock_disks_all(const char *pass, int len) { int r; state_lock(); r = libdiskencrypt_unlock_disks_all_unlocked(pass, len); state_unlock(); return r; }
