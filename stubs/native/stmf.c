/*
 * Plain stand-in for the array OS library libstmf, for running the server on a machine without it.
 * Keeps the logical units created (with their properties and views; a deleted LU's views stay under its GUID
 * until removed, as the views are kept apart from the LU), the host/target groups, the targets taken offline and
 * the ALUA setting as the OS does, outliving the server: in the file stmf.<host> beside the zfs stand-in's state
 * (osstate.h), and an LU's GUID and properties with its volume in the zfs stand-in, whence an import brings it back
 * (with the views kept under its GUID); the targets are the iSCSI targets of the libzbiscsit stand-in and the FC
 * ports of the libHBAAPI stand-in (provider "qlt"); there are no sessions. Other
 * calls succeed.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <stdint.h>
#include <time.h>
#include <pthread.h>
#include <dlfcn.h>
#define STATE_NAME "stmf"
#include "osstate.h"

#define OK 0
#define NOT_FOUND 0x8002
#define EXISTS 0x8008
#define NO_PROP 0x8014
#define NPROPS 26
#define MAXLU 256
#define MAXVE 32

typedef struct { unsigned char guid[16]; } stmfGuid;
typedef struct { uint8_t identLength; unsigned char ident[255]; } stmfDevid;
typedef struct { char name[256]; } stmfGroup;
typedef struct {
	int veIndexValid;
	uint32_t veIndex;
	int allHosts;
	char hostGroup[256];
	int allTargets;
	char targetGroup[256];
	int luNbrValid;
	unsigned char luNbr[8];
	int isReadOnly;
} stmfViewEntry;
typedef struct {
	char alias[256], vendor[8], product[16], revision[4];
	int status;
	char providerName[256];
	stmfGuid luid;
	int onlyActive;
} stmfLogicalUnitProperties;
typedef struct { int operationalState, configState; } stmfState;
typedef struct { short type; char props[NPROPS][256]; } luResource;

typedef struct { int used, online, nve; stmfGuid guid; char props[NPROPS][256]; stmfViewEntry ve[MAXVE]; } lu_t;
typedef struct { int used, host, n; char name[256]; stmfDevid m[64]; } group_t;

static lu_t lus[MAXLU];
static group_t groups[64];
static int alua, aluaNode;
#define MAXTGT 64
static char offline[MAXTGT][256];

/* the state file: ALUA, the targets offline, the groups and the LUs up to the last one in use */
static char *state_pack(size_t *len)
{
	char *b = NULL;
	int ng = 64, nl = MAXLU;
	while (ng > 0 && !groups[ng - 1].used)
		ng--;
	while (nl > 0 && !lus[nl - 1].used && !lus[nl - 1].nve)
		nl--;
	*len = 0;
	b = state_put(b, len, &alua, sizeof (alua));
	b = state_put(b, len, &aluaNode, sizeof (aluaNode));
	b = state_put(b, len, offline, sizeof (offline));
	b = state_put(b, len, &ng, sizeof (ng));
	b = state_put(b, len, groups, ng * sizeof (group_t));
	b = state_put(b, len, &nl, sizeof (nl));
	return state_put(b, len, lus, nl * sizeof (lu_t));
}

static void state_unpack(const char *at, size_t len)
{
	const char *end = at + len;
	int ng = 0, nl = 0;
	memset(groups, 0, sizeof (groups));
	memset(lus, 0, sizeof (lus));
	state_get(&at, end, &alua, sizeof (alua));
	state_get(&at, end, &aluaNode, sizeof (aluaNode));
	state_get(&at, end, offline, sizeof (offline));
	state_get(&at, end, &ng, sizeof (ng));
	state_get(&at, end, groups, (ng > 0 && ng <= 64 ? ng : 0) * sizeof (group_t));
	state_get(&at, end, &nl, sizeof (nl));
	state_get(&at, end, lus, (nl > 0 && nl <= MAXLU ? nl : 0) * sizeof (lu_t));
}

static lu_t *lu_find(const stmfGuid *g)
{
	int i;
	for (i = 0; i < MAXLU; i++)
		if (lus[i].used && memcmp(lus[i].guid.guid, g->guid, 16) == 0)
			return &lus[i];
	return NULL;
}

/* an LU's views are kept apart from it: a deleted LU's views stay under its GUID until they are removed */
static lu_t *ve_find(const stmfGuid *g)
{
	int i;
	for (i = 0; i < MAXLU; i++)
		if ((lus[i].used || lus[i].nve) && memcmp(lus[i].guid.guid, g->guid, 16) == 0)
			return &lus[i];
	return NULL;
}

/* a list of n entries of size sz after a count aligned to al: what stmfFreeMemory releases */
static void *list(int n, size_t sz, size_t al, void **first)
{
	char *p = calloc(1, al + (n ? n : 1) * sz);
	*(uint32_t *) p = n;
	*first = p + al;
	return p;
}

int stmfGetState(stmfState *s) { s->operationalState = 9; s->configState = 1; return OK; }
void stmfFreeMemory(void *p) { free(p); }

int stmfCreateLuResource(short type, luResource **h)
{
	*h = calloc(1, sizeof (luResource));
	(*h)->type = type;
	return OK;
}

int stmfFreeLuResource(luResource *h) { free(h); return OK; }

int stmfSetLuProp(luResource *h, int id, const char *v)
{
	if (id < 1 || id > NPROPS)
		return 0x8020;
	snprintf(h->props[id - 1], 256, "%s", v ? v : "");
	return OK;
}

int stmfGetLuProp(luResource *h, int id, char *v, size_t *len)
{
	if (id < 1 || id > NPROPS || !h->props[id - 1][0])
		return NO_PROP;
	if (strlen(h->props[id - 1]) + 1 > *len)
		return 0x8007;
	strcpy(v, h->props[id - 1]);
	*len = strlen(v) + 1;
	return OK;
}

/* an LU's metadata (its GUID and properties) lives with its volume, in the zfs stand-in's state, as on the array */
static int lu_meta(const char *fname, const char *meta, char *buf, size_t len)
{
	int (*f)(const char *, const char *, char *, size_t) =
	    (int (*)(const char *, const char *, char *, size_t)) dlsym(RTLD_DEFAULT, "zfs_standin_lu_meta");
	return f != NULL ? f(fname, meta, buf, len) : -1;
}

static void lu_save(lu_t *l)
{
	char meta[NPROPS * 260] = "";
	int i;
	for (i = 0; i < NPROPS; i++)
		if (l->props[i][0])
			sprintf(meta + strlen(meta), "%d=%s\n", i, l->props[i]);
	lu_meta(l->props[3], meta, NULL, 0);
}

static int hex(char c)
{
	return c >= 'a' ? c - 'a' + 10 : c >= 'A' ? c - 'A' + 10 : c - '0';
}

int stmfCreateLu(luResource *h, stmfGuid *g)
{
	lu_t *l = NULL, *o;
	int i;
	char *gp = h->props[4];	/* STMF_LU_PROP_GUID */
	state_lock();
	for (i = 0; i < MAXLU && l == NULL; i++)
		if (!lus[i].used && !lus[i].nve)
			l = &lus[i];
	if (l == NULL) {
		state_unlock();
		return 0x8006;
	}
	memset(l, 0, sizeof (*l));
	if (strlen(gp) == 32) {
		for (i = 0; i < 16; i++)
			l->guid.guid[i] = hex(gp[2 * i]) << 4 | hex(gp[2 * i + 1]);
	} else {
		static const unsigned char pre[] = { 0x60, 0x01, 0x44, 0xf0 };
		static int seeded;
		if (!seeded++)	/* not the GUIDs of the LUs an earlier server made */
			srandom(time(NULL) ^ getpid());
		memcpy(l->guid.guid, pre, 4);
		for (i = 4; i < 16; i++)
			l->guid.guid[i] = random();
	}
	if (lu_find(&l->guid) != NULL) {
		state_unlock();
		return EXISTS;
	}
	if ((o = ve_find(&l->guid)) != NULL)	/* an LU back under its GUID has the views kept under it */
		memcpy(l->ve, o->ve, sizeof (l->ve)), l->nve = o->nve, o->nve = 0;
	memcpy(l->props, h->props, sizeof (l->props));
	if (!l->props[18][0])	/* STMF_LU_PROP_REMOTE_SYNC_MODE: a new LU is not synchronously replicated */
		strcpy(l->props[18], "DISABLE");
	for (i = 0; l->props[18][i]; i++)	/* kept by its name */
		l->props[18][i] = toupper((unsigned char) l->props[18][i]);
	if (!l->props[0][0])
		strcpy(l->props[0], l->props[3]);	/* alias: the file name */
	for (i = 0; i < 32; i++)
		sprintf(l->props[4] + i, "%X", i & 1 ? l->guid.guid[i / 2] & 15 : l->guid.guid[i / 2] >> 4);
	l->used = l->online = 1;
	*g = l->guid;
	lu_save(l);
	state_unlock();
	return OK;
}

/* the LU whose metadata the volume holds comes back: its GUID and properties */
int stmfImportLu(short prov, const char *fname, stmfGuid *g)
{
	luResource h;
	char meta[NPROPS * 260], *p, *e;
	memset(&h, 0, sizeof (h));
	h.type = prov;
	if (lu_meta(fname, NULL, meta, sizeof (meta)) == 0)
		for (p = meta; (e = strchr(p, '\n')) != NULL; p = e + 1)
			*e = 0, snprintf(h.props[atoi(p)], 256, "%s", strchr(p, '=') + 1);
	snprintf(h.props[3], 256, "%s", fname);
	return stmfCreateLu(&h, g);
}

int stmfGetLuResource(stmfGuid *g, luResource **h)
{
	lu_t *l;
	state_lock();
	if ((l = lu_find(g)) != NULL) {
		*h = calloc(1, sizeof (luResource));
		memcpy((*h)->props, l->props, sizeof (l->props));
	}
	state_unlock();
	return l ? OK : NOT_FOUND;
}

int stmfModifyLu(stmfGuid *g, int id, const char *v)
{
	lu_t *l;
	state_lock();
	if ((l = lu_find(g)) != NULL && id >= 1 && id <= NPROPS)
		snprintf(l->props[id - 1], 256, "%s", v), lu_save(l);
	state_unlock();
	return l ? OK : NOT_FOUND;
}

int stmfDeleteLu(stmfGuid *g)
{
	lu_t *l;
	state_lock();
	if ((l = lu_find(g)) != NULL)
		l->used = 0;
	state_unlock();
	return l ? OK : NOT_FOUND;
}

int stmfGetLogicalUnitList(void **out)
{
	int i, n = 0;
	stmfGuid *e;
	state_lock();
	for (i = 0; i < MAXLU; i++)
		n += lus[i].used;
	*out = list(n, sizeof (stmfGuid), 4, (void **) &e);
	for (i = 0; i < MAXLU; i++)
		if (lus[i].used)
			*e++ = lus[i].guid;
	state_unlock();
	return OK;
}

static int set_online(stmfGuid *g, int on)
{
	lu_t *l;
	state_lock();
	if ((l = lu_find(g)) != NULL)
		l->online = on;
	state_unlock();
	return l ? OK : NOT_FOUND;
}

int stmfOnlineLogicalUnit(stmfGuid *g) { return set_online(g, 1); }
int stmfOfflineLogicalUnit(stmfGuid *g) { return set_online(g, 0); }
int stmfLuStandby(stmfGuid *g) { return set_online(g, 1); }

int stmfGetLogicalUnitProperties(stmfGuid *g, stmfLogicalUnitProperties *p)
{
	lu_t *l;
	state_lock();
	if ((l = lu_find(g)) != NULL) {
		memset(p, 0, sizeof (*p));
		snprintf(p->alias, sizeof (p->alias), "%s", l->props[0]);
		memcpy(p->vendor, l->props[11][0] ? l->props[11] : "STANDIN ", 8);
		memcpy(p->product, l->props[12][0] ? l->props[12] : "COMSTAR         ", 16);
		memcpy(p->revision, "1.0 ", 4);
		p->status = l->online ? 2 : 0;
		strcpy(p->providerName, "sbd");
		p->luid = l->guid;
		p->onlyActive = strcmp(l->props[17], "true") == 0;
	}
	state_unlock();
	return l ? OK : NOT_FOUND;
}

/* ---------- views ---------- */

int stmfValidateView(stmfViewEntry *ve) { (void) ve; return OK; }

/* a GUID with no views (an LU without any, or deleted with its views) has an empty list */
int stmfGetViewEntryList(stmfGuid *g, void **out)
{
	lu_t *l;
	stmfViewEntry *e;
	state_lock();
	l = ve_find(g);
	*out = list(l ? l->nve : 0, sizeof (stmfViewEntry), 4, (void **) &e);
	if (l != NULL)
		memcpy(e, l->ve, l->nve * sizeof (stmfViewEntry));
	state_unlock();
	return OK;
}

int stmfAddViewEntry(stmfGuid *g, stmfViewEntry *ve)
{
	lu_t *l;
	int i, r = OK;
	uint32_t idx = 0, lun = 0;
	state_lock();
	if ((l = lu_find(g)) == NULL || l->nve >= MAXVE) {
		state_unlock();
		return l ? 0x8006 : NOT_FOUND;
	}
	for (i = 0; i < l->nve; i++)
		if (l->ve[i].veIndex >= idx)
			idx = l->ve[i].veIndex + 1;
	if (!ve->luNbrValid) {
		/* the lowest LU number no other view of the same host group uses */
		int j, used;
		for (lun = 0;; lun++) {
			used = 0;
			for (j = 0; j < MAXLU; j++)
				for (i = 0; lus[j].used && i < lus[j].nve; i++)
					used |= lus[j].ve[i].luNbr[1] == lun && strcmp(lus[j].ve[i].hostGroup, ve->hostGroup) == 0;
			if (!used)
				break;
		}
		memset(ve->luNbr, 0, 8);
		ve->luNbr[1] = lun;
		ve->luNbrValid = 1;
	}
	if (!ve->veIndexValid) {
		ve->veIndex = idx;
		ve->veIndexValid = 1;
	}
	l->ve[l->nve++] = *ve;
	state_unlock();
	return r;
}

/* as LibStmf.modifyView calls it: sets one attribute (1: access qualifier, read-only) of view ve->veIndex */
int stmfModifyViewEntry(stmfGuid *g, stmfViewEntry *ve, int attr, int *value)
{
	lu_t *l;
	int i, r = NOT_FOUND;
	state_lock();
	if ((l = lu_find(g)) != NULL)
		for (i = 0; i < l->nve; i++)
			if (l->ve[i].veIndex == ve->veIndex && attr == 1)
				l->ve[i].isReadOnly = *value != 0, r = OK;
	state_unlock();
	return r;
}

int stmfRemoveViewEntry(stmfGuid *g, int idx)
{
	lu_t *l;
	int i, r = NOT_FOUND;
	state_lock();
	if ((l = ve_find(g)) != NULL)
		for (i = 0; i < l->nve; i++)
			if ((int) l->ve[i].veIndex == idx) {
				l->ve[i] = l->ve[--l->nve];
				r = OK;
				break;
			}
	state_unlock();
	return r;
}

int stmfRemovePSView(stmfGuid *g)
{
	lu_t *l;
	state_lock();
	if ((l = lu_find(g)) != NULL)
		l->nve = 0;
	state_unlock();
	return OK;
}

/* ---------- targets: the iSCSI targets of the libzbiscsit stand-in, online until taken offline; no sessions ---------- */

typedef struct { char providerName[256], alias[256]; uint16_t status; int protocol; stmfDevid devid; int isVirtual, isRemote, isInternal; } stmfTargetProperties;

static int target_names(char (*names)[256])
{
	int (*f)(char (*)[256], int) = (int (*)(char (*)[256], int)) dlsym(RTLD_DEFAULT, "zb_standin_target_names");
	int (*fc)(char (*)[256], int) = (int (*)(char (*)[256], int)) dlsym(RTLD_DEFAULT, "zb_standin_fc_targets");
	int n = f != NULL ? f(names, MAXTGT) : 0;
	return n + (fc != NULL ? fc(names + n, MAXTGT - n) : 0);
}

/* index in offline[] (or a free one) of a known target, -1 if there is no such target */
static int target_find(stmfDevid *d)
{
	char names[MAXTGT][256], id[256];
	int i, n = target_names(names), found = 0, slot = -1;
	snprintf(id, sizeof (id), "%.*s", d->identLength, d->ident);
	for (i = 0; i < n; i++)
		found |= strcmp(names[i], id) == 0;
	for (i = 0; found && i < MAXTGT; i++)
		if (strcmp(offline[i], id) == 0 || (slot < 0 && offline[i][0] == 0))
			slot = i;
	return slot;
}

int stmfGetTargetList(void **out)
{
	char names[MAXTGT][256];
	int i, n = target_names(names);
	stmfDevid *e;
	*out = list(n, sizeof (stmfDevid), 4, (void **) &e);
	for (i = 0; i < n; i++) {
		e[i].identLength = strlen(names[i]);
		memcpy(e[i].ident, names[i], e[i].identLength);
	}
	return OK;
}

int stmfGetTargetProperties(stmfDevid *d, stmfTargetProperties *p)
{
	int (*fc_alias)(const char *, char *) = (int (*)(const char *, char *)) dlsym(RTLD_DEFAULT, "zb_standin_fc_alias");
	int i;
	char id[256];
	state_lock();
	i = target_find(d);
	state_unlock();
	if (i < 0)
		return NOT_FOUND;
	snprintf(id, sizeof (id), "%.*s", d->identLength, d->ident);
	memset(p, 0, sizeof (*p));
	strcpy(p->providerName, "iscsit");
	p->status = strcmp(offline[i], id) == 0 ? 5 : 7;
	p->protocol = 5;
	if (fc_alias != NULL && fc_alias(id, p->alias) == 0) {
		strcpy(p->providerName, "qlt");
		p->protocol = 0;
	}
	p->devid = *d;
	return OK;
}

static int target_state(stmfDevid *d, int on)
{
	int i;
	state_lock();
	if ((i = target_find(d)) >= 0)
		snprintf(offline[i], 256, "%.*s", on ? 0 : d->identLength, d->ident);
	state_unlock();
	return i < 0 ? NOT_FOUND : OK;
}

int stmfOnlineTarget(stmfDevid *d) { return target_state(d, 1); }
int stmfOfflineTarget(stmfDevid *d) { return target_state(d, 0); }
int stmfGetSessionList(stmfDevid *d, void **out) { void *e; (void) d; *out = list(0, 520, 8, &e); return OK; }

/* ---------- host and target groups ---------- */

static group_t *group_find(const char *name, int host)
{
	int i;
	for (i = 0; i < 64; i++)
		if (groups[i].used && groups[i].host == host && strcmp(groups[i].name, name) == 0)
			return &groups[i];
	return NULL;
}

static int group_create(stmfGroup *g, int host)
{
	int i, r = 0x8006;
	state_lock();
	if (group_find(g->name, host) != NULL)
		r = EXISTS;
	else
		for (i = 0; i < 64; i++)
			if (!groups[i].used) {
				memset(&groups[i], 0, sizeof (group_t));
				groups[i].used = 1;
				groups[i].host = host;
				snprintf(groups[i].name, 256, "%s", g->name);
				r = OK;
				break;
			}
	state_unlock();
	return r;
}

static int group_delete(stmfGroup *g, int host)
{
	group_t *p;
	state_lock();
	if ((p = group_find(g->name, host)) != NULL)
		p->used = 0;
	state_unlock();
	return p ? OK : 0x8004;
}

static int member(stmfGroup *g, stmfDevid *d, int host, int add)
{
	group_t *p;
	int i, r = 0x8003;
	state_lock();
	if ((p = group_find(g->name, host)) == NULL) {
		state_unlock();
		return 0x8004;
	}
	for (i = 0; i < p->n; i++)
		if (p->m[i].identLength == d->identLength && memcmp(p->m[i].ident, d->ident, d->identLength) == 0)
			break;
	if (add && i < p->n)
		r = EXISTS;
	else if (add && p->n < 64)
		p->m[p->n++] = *d, r = OK;
	else if (!add && i < p->n)
		p->m[i] = p->m[--p->n], r = OK;
	state_unlock();
	return r;
}

static int group_list(void **out, int host)
{
	int i, n = 0;
	stmfGroup *e;
	state_lock();
	for (i = 0; i < 64; i++)
		n += groups[i].used && groups[i].host == host;
	*out = list(n, sizeof (stmfGroup), 4, (void **) &e);
	for (i = 0; i < 64; i++)
		if (groups[i].used && groups[i].host == host)
			strcpy((e++)->name, groups[i].name);
	state_unlock();
	return OK;
}

static int group_members(stmfGroup *g, void **out, int host)
{
	group_t *p;
	stmfDevid *e;
	state_lock();
	if ((p = group_find(g->name, host)) != NULL) {
		*out = list(p->n, sizeof (stmfDevid), 4, (void **) &e);
		memcpy(e, p->m, p->n * sizeof (stmfDevid));
	}
	state_unlock();
	return p ? OK : 0x8004;
}

int stmfCreateTargetGroup(stmfGroup *g, stmfGroup *rg) { (void) rg; return group_create(g, 0); }
int stmfDeleteTargetGroup(stmfGroup *g) { return group_delete(g, 0); }
int stmfAddToTargetGroup(stmfGroup *g, stmfDevid *d) { return member(g, d, 0, 1); }
int stmfRemoveFromTargetGroup(stmfGroup *g, stmfDevid *d) { return member(g, d, 0, 0); }
int stmfGetTargetGroupList(void **out) { return group_list(out, 0); }
int stmfGetTargetGroupMembers(stmfGroup *g, void **out) { return group_members(g, out, 0); }
int stmfCreateHostGroup(stmfGroup *g) { return group_create(g, 1); }
int stmfDeleteHostGroup(stmfGroup *g) { return group_delete(g, 1); }
int stmfAddToHostGroup(stmfGroup *g, stmfDevid *d) { return member(g, d, 1, 1); }
int stmfRemoveFromHostGroup(stmfGroup *g, stmfDevid *d) { return member(g, d, 1, 0); }
int stmfGetHostGroupList(void **out) { return group_list(out, 1); }
int stmfGetHostGroupMembers(stmfGroup *g, void **out) { return group_members(g, out, 1); }
int stmfAddRgToTg(stmfGroup *tg, stmfGroup *rg) { (void) tg; (void) rg; return OK; }
int stmfListRgOfTg(stmfGroup *tg, stmfGroup *rg) { (void) tg; rg->name[0] = 0; return OK; }

/* ---------- ALUA, array info, target port groups ---------- */

int stmfGetAluaState(int *enabled, int *node) { state_lock(); *enabled = alua; *node = aluaNode; state_unlock(); return OK; }
int stmfSetAluaState(int enabled, int node) { state_lock(); alua = enabled; aluaNode = node; state_unlock(); return OK; }
int stmfCreateArrayInfo(stmfGroup *info, int type) { (void) info; (void) type; return OK; }
int stmf_ps_mutex_lock(void) { return OK; }
int stmf_ps_mutex_unlock(void) { return OK; }
int stmfAssignTPGid(const char *t, int id) { (void) t; (void) id; return OK; }
int stmfGetTPGid(const char *t, int *id) { (void) t; *id = 0; return NOT_FOUND; }
int stmfFreeTPGid(const char *t) { (void) t; return OK; }

/* ---------- migration and synchronous replication of LUs: their migration state and remote sync role ---------- */

/* a migration or sync step sets the LU's STMF_LU_PROP_MIG_STATE (if it is in state from) and, where given, its remote sync role */
static int mig(stmfGuid *g, const char *from, const char *to, const char *mode)
{
	lu_t *l;
	state_lock();
	if ((l = lu_find(g)) != NULL && (from == NULL || strcmp(l->props[21], from) == 0)) {
		snprintf(l->props[21], 256, "%s", to);
		if (mode != NULL)
			strcpy(l->props[18], mode);
	}
	state_unlock();
	return l ? OK : NOT_FOUND;
}
int stmfLuMigStartSend(stmfGuid *g, void *s, void *t) { (void) s; (void) t; return mig(g, NULL, "Sync in progress", NULL); }
int stmfLuMigStartRecv(stmfGuid *g, int64_t n) { (void) n; return mig(g, NULL, "Recv in progress", NULL); }
int stmfLuMigSyncDone(stmfGuid *g) { mig(g, "Sync in progress", "Giveover Ready", NULL); return mig(g, "Recv in progress", "Takeover Ready", NULL); }
int stmfLuMigFinish(stmfGuid *g) { mig(g, "Giveover Ready", "Presync", "TARGET"); return mig(g, "Takeover Ready", "Presync", "SOURCE"); }
int stmfLuMigReset(stmfGuid *g) { return mig(g, NULL, "Presync", NULL); }
int stmfLuSyncTakeSnap(stmfGuid *g, void *s) { (void) g; (void) s; return OK; }
/* synchronous replication: the active LU (SOURCE) sends, the standby (TARGET) receives; in sync they are Giveover Ready and
 * Takeover Ready; giveover and takeover swap the roles; out of sync passes through TRANSITION, which a forced takeover
 * ends as the active LU and a bring-down as the standby, both Presync until the next sync */
int stmfLuSyncStartSend(stmfGuid *g, void *s, void *t) { (void) s; (void) t; return mig(g, NULL, "Sync in progress", NULL); }
int stmfLuSyncStartRecv(stmfGuid *g, int64_t n) { (void) n; return mig(g, NULL, "Recv in progress", NULL); }
int stmfLuSyncSendDone(stmfGuid *g) { return mig(g, "Sync in progress", "Giveover Ready", NULL); }
int stmfLuSyncRecvDone(stmfGuid *g) { return mig(g, "Recv in progress", "Takeover Ready", NULL); }
int stmfLuSyncGiveOverStart(stmfGuid *g) { return mig(g, "Giveover Ready", "Giveover Ready", "TRANSITION"); }
int stmfLuSyncGiveOverDone(stmfGuid *g) { return mig(g, NULL, "Takeover Ready", "TARGET"); }
int stmfLuSyncTakeOver(stmfGuid *g) { return mig(g, "Takeover Ready", "Giveover Ready", "SOURCE"); }
int stmfLuSyncOutOfSyncStart(stmfGuid *g) { return mig(g, NULL, "Presync", "TRANSITION"); }
int stmfLuSyncForceTakeOver(stmfGuid *g) { return mig(g, NULL, "Presync", "SOURCE"); }
int stmfLuSyncBringDown(stmfGuid *g) { return mig(g, NULL, "Presync", "TARGET"); }
int stmfLuSyncReset(stmfGuid *g) { return mig(g, NULL, "Presync", NULL); }
