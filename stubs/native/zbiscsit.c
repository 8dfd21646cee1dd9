/*
 * Plain stand-in for the array OS library libzbiscsit, for running the server on a machine without
 * it. Keeps the iSCSI target configuration (targets, target portal groups, initiators, defaults) in
 * the nvlist layout zb_list_iscsi_config reports, as the OS does, outliving the server: in the file
 * iscsit.<host> beside the zfs stand-in's state (osstate.h). A target portal group's portals listen
 * (the target port accepts connections and closes them) where their address is this host's: from
 * their creation, or from the first call of a server that finds them in the state.
 */
#include <stdio.h>
#include <string.h>
#include <stdint.h>
#include <stdlib.h>
#include <unistd.h>
#include <pthread.h>
#include <arpa/inet.h>
#include "nvpair.h"
#define STATE_NAME "iscsit"
#include "osstate.h"

typedef struct { char error_msg[512]; } zb_iscsit_error_t;

static nvlist_t *cfg;
static zb_iscsit_error_t lasterr;
static uint64_t generation = 1;
static void listen_on(const char *portal);
int nvlist_pack(nvlist_t *, char **, size_t *, int, int);
int nvlist_unpack(char *, size_t, nvlist_t **, int);

/* the state file: the generation and the packed configuration */
static char *state_pack(size_t *len)
{
	char *p = NULL, *b = NULL;
	size_t n = 0;
	*len = 0;
	b = state_put(b, len, &generation, sizeof (generation));
	if (cfg != NULL && nvlist_pack(cfg, &p, &n, 0, 0) == 0)
		b = state_put(b, len, p, n);
	free(p);
	return b;
}

static void state_unpack(const char *at, size_t len)
{
	nvlist_t *m;
	nvpair_t *x;
	char **portals;
	unsigned int n, i;
	int first = state_last == NULL;
	state_get(&at, at + len, &generation, sizeof (generation));
	if (len <= sizeof (generation) || nvlist_unpack((char *) at, len - sizeof (generation), &m, 0) != 0)
		return;
	nvlist_free(cfg);
	cfg = m;
	if (first && nvlist_lookup_nvlist(cfg, "tpgList", &m) == 0)	/* this server's first call: the portals listen */
		for (x = m->head; x != NULL; x = x->next)
			if (nvlist_lookup_string_array((nvlist_t *) x->val, "portalList", &portals, &n) == 0)
				for (i = 0; i < n; i++)
					listen_on(portals[i]);
}

static nvlist_t *section(const char *name)
{
	nvlist_t *l;
	if (cfg == NULL)
		nvlist_alloc(&cfg, NV_UNIQUE_NAME, 0);
	if (nvlist_lookup_nvlist(cfg, name, &l) != 0) {
		nvlist_t *e;
		nvlist_alloc(&e, NV_UNIQUE_NAME, 0);
		nvlist_add_nvlist(cfg, name, e);
		nvlist_free(e);
		nvlist_lookup_nvlist(cfg, name, &l);
	}
	return l;
}

/* a target's "tpg-tag" and "rtpids" properties, as its tpgtList: {tpg: {tag, generation, rtpid}} */
static void tpgt_list(nvlist_t *e, nvlist_t *p)
{
	char **tags;
	unsigned int n, i;
	nvlist_t *l, *t;
	nvpair_t *r = nv_find(p, "rtpids", DATA_TYPE_UINT32_ARRAY);
	if (nvlist_lookup_string_array(p, "tpg-tag", &tags, &n) != 0)
		return;
	nvlist_alloc(&l, NV_UNIQUE_NAME, 0);
	for (i = 0; i < n; i++) {
		nvlist_alloc(&t, NV_UNIQUE_NAME, 0);
		nvlist_add_uint64(t, "tag", i + 2);
		nvlist_add_uint64(t, "generation", generation);
		if (r != NULL && i < r->nelem)
			nvlist_add_uint64(t, "rtpid", ((uint32_t *) r->val)[i]);
		nvlist_add_nvlist(l, tags[i], t);
		nvlist_free(t);
	}
	nvlist_add_nvlist(e, "tpgtList", l);
	nvlist_free(l);
}

/* entry name of a section: {generation, properties: props merged into the old ones} */
static void put(const char *sec, const char *name, nvlist_t *props, const char *extra, char **tpgs, int n)
{
	nvlist_t *s, *old, *e, *p;
	state_lock();
	s = section(sec);
	nvlist_alloc(&e, NV_UNIQUE_NAME, 0);
	nvlist_add_uint64(e, "generation", generation++);
	if (nvlist_lookup_nvlist(s, name, &old) == 0 && nvlist_lookup_nvlist(old, "properties", &p) == 0)
		p = nvlist_dup_(p);
	else
		nvlist_alloc(&p, NV_UNIQUE_NAME, 0);
	if (props != NULL) {
		nvpair_t *x;
		for (x = props->head; x != NULL; x = x->next)
			nv_add(p, x->name, x->type, x->val, x->nelem);
	}
	nvlist_add_nvlist(e, "properties", p);
	if (strcmp(sec, "targetList") == 0)
		tpgt_list(e, p);
	if (extra != NULL)
		nvlist_add_string_array(e, extra, tpgs, n);
	nvlist_add_nvlist(s, name, e);
	nvlist_free(p);
	nvlist_free(e);
	state_unlock();
}

static int drop(const char *sec, const char *name)
{
	int r;
	state_lock();
	r = nvlist_remove_all(section(sec), name);
	if (r != 0)
		snprintf(lasterr.error_msg, sizeof (lasterr.error_msg), "%s not found", name);
	state_unlock();
	return r;
}

/* for the libstmf stand-in: the target names, which it reports as its local ports */
int zb_standin_target_names(char (*names)[256], int max)
{
	nvpair_t *x;
	int n = 0;
	state_lock();
	for (x = section("targetList")->head; x != NULL && n < max; x = x->next)
		snprintf(names[n++], 256, "%s", x->name);
	state_unlock();
	return n;
}

int zb_list_iscsi_config(nvlist_t **nvl)
{
	state_lock();
	section("targetList");
	section("tpgList");
	section("iniList");
	section("globalProperties");
	*nvl = nvlist_dup_(cfg);
	state_unlock();
	return 0;
}

int zb_create_target(const char *name, nvlist_t *nvl)
{
	nvlist_t *t;
	int found;
	state_lock();
	found = nvlist_lookup_nvlist(section("targetList"), name, &t) == 0;
	state_unlock();
	if (found) {
		snprintf(lasterr.error_msg, sizeof (lasterr.error_msg), "target %s already exists", name);
		return 17;
	}
	put("targetList", name, nvl, NULL, NULL, 0);
	return 0;
}

int zb_modify_target(const char *name, const char *key, nvlist_t *nvl)
{
	(void) key;
	put("targetList", name, nvl, NULL, NULL, 0);
	return 0;
}

int zb_delete_target(const char *name, int force) { (void) force; return drop("targetList", name); }

static void *serve(void *s)
{
	for (;;)
		close(accept((int) (intptr_t) s, NULL, NULL));
	return NULL;
}

/* a portal "address[:port]" listens (port 3260 by default), once per host */
static void listen_on(const char *portal)
{
	char ip[64], *port;
	struct sockaddr_in a = { .sin_family = AF_INET, .sin_port = htons(3260) };
	pthread_t t;
	int s;
	snprintf(ip, sizeof (ip), "%s", portal);
	if ((port = strchr(ip, ':')) != NULL) {
		*port++ = 0;
		a.sin_port = htons(atoi(port));
	}
	if (inet_pton(AF_INET, ip, &a.sin_addr) != 1 || (s = socket(AF_INET, SOCK_STREAM, 0)) < 0)
		return;
	if (bind(s, (struct sockaddr *) &a, sizeof (a)) != 0 || listen(s, 16) != 0 || pthread_create(&t, NULL, serve, (void *) (intptr_t) s) != 0)
		close(s);
}

int zb_create_tpg(const char *name, int count, char **portals)
{
	int i;
	for (i = 0; i < count; i++)
		listen_on(portals[i]);
	put("tpgList", name, NULL, "portalList", portals, count);
	return 0;
}

/* without force, a tpg that a target uses is busy (16) and stays */
int zb_delete_tpg(const char *tpg, int force)
{
	nvpair_t *x;
	nvlist_t *l;
	int busy = 0;
	state_lock();
	for (x = section("targetList")->head; !force && x != NULL; x = x->next)
		busy |= nvlist_lookup_nvlist((nvlist_t *) x->val, "tpgtList", &l) == 0 && nv_find(l, tpg, 0) != NULL;
	state_unlock();
	return busy ? 16 : drop("tpgList", tpg);
}
int zb_modify_initiator(const char *ini, nvlist_t *nvl, int flag) { (void) flag; put("iniList", ini, nvl, NULL, NULL, 0); return 0; }
int zb_delete_initiator(const char *ini) { return drop("iniList", ini); }

int zb_modify_defaults(nvlist_t *nvl)
{
	nvpair_t *x;
	nvlist_t *g;
	state_lock();
	g = section("globalProperties");
	for (x = nvl ? nvl->head : NULL; x != NULL; x = x->next)
		nv_add(g, x->name, x->type, x->val, x->nelem);
	state_unlock();
	return 0;
}

zb_iscsit_error_t *zb_iscsit_get_error(void) { return &lasterr; }
int zb_iscsit_fill_rtpid(void) { return 0; }

int zb_iscsit_get_rtpid(const char *tpg, const char *portal, int *rtpid)
{
	(void) tpg; (void) portal;
	*rtpid = 1;
	return 0;
}

int zb_iscsit_free_rtpid(int rtpid) { (void) rtpid; return 0; }
