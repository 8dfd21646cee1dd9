/*
 * Plain stand-in for the array OS library libnvpair, for running the server on a machine without it.
 * A name/value list: typed pairs kept in insertion order, nested lists, arrays, pack/unpack into a
 * private byte format (read back only by this stand-in).
 */
#include <stdlib.h>
#include <string.h>
#include <stdint.h>
#include <errno.h>
#include "nvpair.h"

static size_t elsize(int t)
{
	switch (t) {
	case DATA_TYPE_BOOLEAN: return 0;
	case DATA_TYPE_BYTE: case DATA_TYPE_INT8: case DATA_TYPE_UINT8:
	case DATA_TYPE_BYTE_ARRAY: case DATA_TYPE_INT8_ARRAY: case DATA_TYPE_UINT8_ARRAY: return 1;
	case DATA_TYPE_INT16: case DATA_TYPE_UINT16: case DATA_TYPE_INT16_ARRAY: case DATA_TYPE_UINT16_ARRAY: return 2;
	case DATA_TYPE_INT32: case DATA_TYPE_UINT32: case DATA_TYPE_BOOLEAN_VALUE:
	case DATA_TYPE_INT32_ARRAY: case DATA_TYPE_UINT32_ARRAY: case DATA_TYPE_BOOLEAN_ARRAY: return 4;
	default: return 8;
	}
}

int nvlist_alloc(nvlist_t **nvlp, unsigned int flag, int kmflag)
{
	(void) kmflag;
	if (nvlp == NULL)
		return EINVAL;
	*nvlp = calloc(1, sizeof (nvlist_t));
	if (*nvlp == NULL)
		return ENOMEM;
	(*nvlp)->flag = flag;
	return 0;
}

static void pair_free(nvpair_t *p)
{
	uint32_t i;
	if (p->type == DATA_TYPE_STRING_ARRAY)
		for (i = 0; i < p->nelem; i++)
			free(((char **) p->val)[i]);
	else if (p->type == DATA_TYPE_NVLIST)
		nvlist_free(p->val), p->val = NULL;
	else if (p->type == DATA_TYPE_NVLIST_ARRAY)
		for (i = 0; i < p->nelem; i++)
			nvlist_free(((nvlist_t **) p->val)[i]);
	free(p->val);
	free(p->name);
	free(p);
}

void nvlist_free(nvlist_t *nvl)
{
	nvpair_t *p, *n;
	if (nvl == NULL)
		return;
	for (p = nvl->head; p != NULL; p = n) {
		n = p->next;
		pair_free(p);
	}
	free(nvl);
}

int nvlist_remove_all(nvlist_t *nvl, const char *name)
{
	nvpair_t **pp = &nvl->head, *p;
	int found = 0;
	while ((p = *pp) != NULL) {
		if (strcmp(p->name, name) == 0) {
			*pp = p->next;
			pair_free(p);
			found = 1;
		} else {
			pp = &p->next;
		}
	}
	nvl->tail = NULL;
	for (p = nvl->head; p != NULL; p = p->next)
		nvl->tail = p;
	return found ? 0 : ENOENT;
}

/* Adds a copy of the value; n is the element count of arrays (1 otherwise). */
int nv_add(nvlist_t *nvl, const char *name, int type, const void *data, uint32_t n)
{
	nvpair_t *p;
	uint32_t i;
	if (nvl == NULL || name == NULL)
		return EINVAL;
	if (nvl->flag & NV_UNIQUE_NAME)
		(void) nvlist_remove_all(nvl, name);
	p = calloc(1, sizeof (nvpair_t));
	p->name = strdup(name);
	p->type = type;
	p->nelem = n;
	switch (type) {
	case DATA_TYPE_STRING:
		p->val = strdup(data ? (const char *) data : "");
		break;
	case DATA_TYPE_STRING_ARRAY:
		p->val = calloc(n + 1, sizeof (char *));
		for (i = 0; i < n; i++)
			((char **) p->val)[i] = strdup(((char *const *) data)[i] ? ((char *const *) data)[i] : "");
		break;
	case DATA_TYPE_NVLIST:
		p->val = nvlist_dup_(data);
		break;
	case DATA_TYPE_NVLIST_ARRAY:
		p->val = calloc(n + 1, sizeof (nvlist_t *));
		for (i = 0; i < n; i++)
			((nvlist_t **) p->val)[i] = nvlist_dup_(((nvlist_t *const *) data)[i]);
		break;
	default:
		p->val = calloc(n + 1, elsize(type) ? elsize(type) : 1);
		if (data != NULL)
			memcpy(p->val, data, (size_t) n * elsize(type));
	}
	if (nvl->tail)
		nvl->tail->next = p;
	else
		nvl->head = p;
	nvl->tail = p;
	return 0;
}

nvlist_t *nvlist_dup_(const nvlist_t *src)
{
	nvlist_t *d;
	nvpair_t *p;
	if (src == NULL)
		return NULL;
	nvlist_alloc(&d, src->flag, 0);
	for (p = src->head; p != NULL; p = p->next)
		nv_add(d, p->name, p->type, p->val, p->nelem);
	return d;
}

int nvlist_dup(nvlist_t *nvl, nvlist_t **nvlp, int kmflag)
{
	(void) kmflag;
	*nvlp = nvlist_dup_(nvl);
	return *nvlp ? 0 : EINVAL;
}

nvpair_t *nvlist_next_nvpair(nvlist_t *nvl, nvpair_t *p)
{
	if (nvl == NULL)
		return NULL;
	return p == NULL ? nvl->head : p->next;
}

nvpair_t *nv_find(nvlist_t *nvl, const char *name, int type)
{
	nvpair_t *p, *r = NULL;
	if (nvl == NULL || name == NULL)
		return NULL;
	for (p = nvl->head; p != NULL; p = p->next)
		if (strcmp(p->name, name) == 0 && (type == 0 || p->type == type))
			r = p;
	return r;
}

int nvlist_lookup_nvpair(nvlist_t *nvl, const char *name, nvpair_t **ret)
{
	*ret = nv_find(nvl, name, 0);
	return *ret ? 0 : ENOENT;
}

int nvlist_lookup_string(nvlist_t *nvl, const char *name, char **val)
{
	nvpair_t *p = nv_find(nvl, name, DATA_TYPE_STRING);
	if (p == NULL)
		return ENOENT;
	*val = p->val;
	return 0;
}

int nvlist_lookup_nvlist(nvlist_t *nvl, const char *name, nvlist_t **val)
{
	nvpair_t *p = nv_find(nvl, name, DATA_TYPE_NVLIST);
	if (p == NULL)
		return ENOENT;
	*val = p->val;
	return 0;
}

int nvlist_lookup_uint64(nvlist_t *nvl, const char *name, uint64_t *val)
{
	nvpair_t *p = nv_find(nvl, name, DATA_TYPE_UINT64);
	if (p == NULL)
		return ENOENT;
	*val = *(uint64_t *) p->val;
	return 0;
}

static int lookup_array(nvlist_t *nvl, const char *name, int type, void **val, unsigned int *n)
{
	nvpair_t *p = nv_find(nvl, name, type);
	if (p == NULL)
		return ENOENT;
	*val = p->val;
	*n = p->nelem;
	return 0;
}

int nvlist_lookup_string_array(nvlist_t *nvl, const char *name, char ***v, unsigned int *n)
{
	return lookup_array(nvl, name, DATA_TYPE_STRING_ARRAY, (void **) v, n);
}

int nvlist_lookup_nvlist_array(nvlist_t *nvl, const char *name, nvlist_t ***v, unsigned int *n)
{
	return lookup_array(nvl, name, DATA_TYPE_NVLIST_ARRAY, (void **) v, n);
}

int nvlist_lookup_byte_array(nvlist_t *nvl, const char *name, unsigned char **v, unsigned int *n)
{
	return lookup_array(nvl, name, DATA_TYPE_BYTE_ARRAY, (void **) v, n);
}

int nvlist_lookup_uint8_array(nvlist_t *nvl, const char *name, uint8_t **v, unsigned int *n)
{
	return lookup_array(nvl, name, DATA_TYPE_UINT8_ARRAY, (void **) v, n);
}

int nvlist_lookup_uint64_array(nvlist_t *nvl, const char *name, uint64_t **v, unsigned int *n)
{
	return lookup_array(nvl, name, DATA_TYPE_UINT64_ARRAY, (void **) v, n);
}

int nvlist_add_string(nvlist_t *nvl, const char *name, const char *v)
{
	return nv_add(nvl, name, DATA_TYPE_STRING, v, 1);
}

int nvlist_add_string_array(nvlist_t *nvl, const char *name, char *const *v, unsigned int n)
{
	return nv_add(nvl, name, DATA_TYPE_STRING_ARRAY, v, n);
}

int nvlist_add_boolean_value(nvlist_t *nvl, const char *name, int v)
{
	v = v != 0;
	return nv_add(nvl, name, DATA_TYPE_BOOLEAN_VALUE, &v, 1);
}

int nvlist_add_byte(nvlist_t *nvl, const char *name, unsigned char v)
{
	return nv_add(nvl, name, DATA_TYPE_BYTE, &v, 1);
}

int nvlist_add_uint32(nvlist_t *nvl, const char *name, uint32_t v)
{
	return nv_add(nvl, name, DATA_TYPE_UINT32, &v, 1);
}

int nvlist_add_uint32_array(nvlist_t *nvl, const char *name, uint32_t *v, unsigned int n)
{
	return nv_add(nvl, name, DATA_TYPE_UINT32_ARRAY, v, n);
}

int nvlist_add_uint64(nvlist_t *nvl, const char *name, uint64_t v)
{
	return nv_add(nvl, name, DATA_TYPE_UINT64, &v, 1);
}

int nvlist_add_uint64_array(nvlist_t *nvl, const char *name, uint64_t *v, unsigned int n)
{
	return nv_add(nvl, name, DATA_TYPE_UINT64_ARRAY, v, n);
}

int nvlist_add_nvlist(nvlist_t *nvl, const char *name, nvlist_t *v)
{
	return v == NULL ? EINVAL : nv_add(nvl, name, DATA_TYPE_NVLIST, v, 1);
}

int nvlist_add_nvlist_array(nvlist_t *nvl, const char *name, nvlist_t **v, unsigned int n)
{
	return nv_add(nvl, name, DATA_TYPE_NVLIST_ARRAY, v, n);
}

char *nvpair_name(nvpair_t *p)
{
	return p->name;
}

int nvpair_type(nvpair_t *p)
{
	return p->type;
}

int nvpair_value_nvlist(nvpair_t *p, nvlist_t **v)
{
	if (p == NULL || p->type != DATA_TYPE_NVLIST)
		return EINVAL;
	*v = p->val;
	return 0;
}

int nvpair_value_string(nvpair_t *p, char **v)
{
	if (p == NULL || p->type != DATA_TYPE_STRING)
		return EINVAL;
	*v = p->val;
	return 0;
}

static int value(nvpair_t *p, int type, void *v)
{
	if (p == NULL || p->type != type)
		return EINVAL;
	memcpy(v, p->val, elsize(type));
	return 0;
}

int nvpair_value_boolean_value(nvpair_t *p, int *v) { return value(p, DATA_TYPE_BOOLEAN_VALUE, v); }
int nvpair_value_byte(nvpair_t *p, unsigned char *v) { return value(p, DATA_TYPE_BYTE, v); }
int nvpair_value_int8(nvpair_t *p, int8_t *v) { return value(p, DATA_TYPE_INT8, v); }
int nvpair_value_uint8(nvpair_t *p, uint8_t *v) { return value(p, DATA_TYPE_UINT8, v); }
int nvpair_value_int16(nvpair_t *p, int16_t *v) { return value(p, DATA_TYPE_INT16, v); }
int nvpair_value_uint16(nvpair_t *p, uint16_t *v) { return value(p, DATA_TYPE_UINT16, v); }
int nvpair_value_int32(nvpair_t *p, int32_t *v) { return value(p, DATA_TYPE_INT32, v); }
int nvpair_value_uint32(nvpair_t *p, uint32_t *v) { return value(p, DATA_TYPE_UINT32, v); }
int nvpair_value_int64(nvpair_t *p, int64_t *v) { return value(p, DATA_TYPE_INT64, v); }
int nvpair_value_uint64(nvpair_t *p, uint64_t *v) { return value(p, DATA_TYPE_UINT64, v); }
int nvpair_value_hrtime(nvpair_t *p, int64_t *v) { return value(p, DATA_TYPE_HRTIME, v); }

/* pack: per pair u32 type, u32 nelem, name\0, value; a list ends with type 0 */
typedef struct { char *b; size_t len, cap; } buf_t;

static void put(buf_t *b, const void *d, size_t n)
{
	if (b->len + n > b->cap) {
		b->cap = (b->len + n) * 2 + 64;
		b->b = realloc(b->b, b->cap);
	}
	memcpy(b->b + b->len, d, n);
	b->len += n;
}

static void pack_list(buf_t *b, nvlist_t *nvl)
{
	nvpair_t *p;
	uint32_t i, z = 0;
	put(b, &nvl->flag, 4);
	for (p = nvl->head; p != NULL; p = p->next) {
		put(b, &p->type, 4);
		put(b, &p->nelem, 4);
		put(b, p->name, strlen(p->name) + 1);
		if (p->type == DATA_TYPE_STRING)
			put(b, p->val, strlen(p->val) + 1);
		else if (p->type == DATA_TYPE_STRING_ARRAY)
			for (i = 0; i < p->nelem; i++)
				put(b, ((char **) p->val)[i], strlen(((char **) p->val)[i]) + 1);
		else if (p->type == DATA_TYPE_NVLIST)
			pack_list(b, p->val);
		else if (p->type == DATA_TYPE_NVLIST_ARRAY)
			for (i = 0; i < p->nelem; i++)
				pack_list(b, ((nvlist_t **) p->val)[i]);
		else
			put(b, p->val, (size_t) p->nelem * elsize(p->type));
	}
	put(b, &z, 4);
}

int nvlist_pack(nvlist_t *nvl, char **bufp, size_t *buflen, int encoding, int kmflag)
{
	buf_t b = { NULL, 0, 0 };
	(void) encoding; (void) kmflag;
	if (nvl == NULL || bufp == NULL || buflen == NULL)
		return EINVAL;
	pack_list(&b, nvl);
	*bufp = b.b;
	*buflen = b.len;
	return 0;
}

typedef struct { const char *p, *end; int bad; } rd_t;

static const void *take(rd_t *r, size_t n)
{
	const char *s = r->p;
	if (r->bad || (size_t) (r->end - r->p) < n) {
		r->bad = 1;
		return NULL;
	}
	r->p += n;
	return s;
}

static const char *take_str(rd_t *r)
{
	const char *s = r->p;
	const char *e = r->bad ? NULL : memchr(s, 0, r->end - s);
	if (e == NULL) {
		r->bad = 1;
		return "";
	}
	r->p = e + 1;
	return s;
}

static nvlist_t *unpack_list(rd_t *r)
{
	nvlist_t *l;
	uint32_t type, n, i;
	const uint32_t *f = take(r, 4);
	if (f == NULL)
		return NULL;
	nvlist_alloc(&l, 0, 0);
	for (;;) {
		const void *t = take(r, 4);
		const char *name;
		if (t == NULL || (memcpy(&type, t, 4), type == 0))
			break;
		if ((t = take(r, 4)) == NULL)
			break;
		memcpy(&n, t, 4);
		name = take_str(r);
		if (type == DATA_TYPE_STRING) {
			nv_add(l, name, type, take_str(r), 1);
		} else if (type == DATA_TYPE_STRING_ARRAY || type == DATA_TYPE_NVLIST_ARRAY) {
			void **a = calloc(n + 1, sizeof (void *));
			for (i = 0; i < n && !r->bad; i++)
				a[i] = type == DATA_TYPE_STRING_ARRAY ? (void *) take_str(r) : (void *) unpack_list(r);
			nv_add(l, name, type, a, r->bad ? 0 : n);
			if (type == DATA_TYPE_NVLIST_ARRAY)
				for (i = 0; i < n; i++)
					nvlist_free(a[i]);
			free(a);
		} else if (type == DATA_TYPE_NVLIST) {
			nvlist_t *c = unpack_list(r);
			if (c != NULL)
				nv_add(l, name, type, c, 1);
			nvlist_free(c);
		} else {
			const void *d = take(r, (size_t) n * elsize(type));
			if (d != NULL)
				nv_add(l, name, type, d, n);
		}
		if (r->bad)
			break;
	}
	l->flag = *f;
	return l;
}

int nvlist_unpack(char *buf, size_t buflen, nvlist_t **nvlp, int kmflag)
{
	rd_t r = { buf, buf + buflen, 0 };
	(void) kmflag;
	*nvlp = unpack_list(&r);
	if (r.bad) {
		nvlist_free(*nvlp);
		*nvlp = NULL;
		return EFAULT;
	}
	return *nvlp ? 0 : EINVAL;
}
