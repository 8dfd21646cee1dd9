/*
 * Plain stand-in for the array OS library libsmb, for running the server on a machine without it.
 * Keeps the SMB forbidden IP list as the OS does, outliving the server: in the file smb.<host> beside the
 * zfs stand-in's state (osstate.h); encrypt/decrypt are a plain base64 round trip.
 */
#include <stdio.h>
#include <pthread.h>
#include "b64.h"
#define STATE_NAME "smb"
#include "osstate.h"

static char ips[8192];	/* "ip;ip;" */

static char *state_pack(size_t *len)
{
	*len = 0;
	return state_put(NULL, len, ips, strlen(ips));
}

static void state_unpack(const char *buf, size_t len) { snprintf(ips, sizeof (ips), "%.*s", (int) len, buf); }

int smb_config_get_forbiddenips(char *buf, int *len)
{
	int need, r = 1;
	state_lock();
	need = strlen(ips) + 1;
	if (need <= *len) {
		strcpy(buf, ips);
		r = 0;
	}
	*len = need;
	state_unlock();
	return r;
}

static char *find(const char *ip)
{
	char key[300], *p;
	snprintf(key, sizeof (key), "%s;", ip);
	for (p = ips; (p = strstr(p, key)) != NULL; p++)
		if (p == ips || p[-1] == ';')
			return p;
	return NULL;
}

int smb_config_set_forbiddenips(const char *val)
{
	int r = 0;
	state_lock();
	if (find(val) == NULL) {
		if (strlen(ips) + strlen(val) + 2 < sizeof (ips))
			strcat(strcat(ips, val), ";");
		else
			r = 1;
	}
	state_unlock();
	return r;
}

int smb_config_delete_forbiddenip(const char *key)
{
	char *p;
	state_lock();
	if ((p = find(key)) != NULL)
		memmove(p, p + strlen(key) + 1, strlen(p + strlen(key) + 1) + 1);
	state_unlock();
	return p ? 0 : 1;
}

char *smb_encrypt_data(const char *val) { return b64_encode(val); }
char *smb_decrypt_data(const char *val) { return b64_decode(val); }
