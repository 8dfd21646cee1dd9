/*
 * Plain stand-in for the array OS library libnvpair (see nvpair.c): the types and calls the other
 * stand-ins use.
 */
#ifndef STANDIN_NVPAIR_H
#define STANDIN_NVPAIR_H
#include <stdint.h>
#include <stddef.h>

enum {
	DATA_TYPE_BOOLEAN = 1, DATA_TYPE_BYTE, DATA_TYPE_INT16, DATA_TYPE_UINT16, DATA_TYPE_INT32,
	DATA_TYPE_UINT32, DATA_TYPE_INT64, DATA_TYPE_UINT64, DATA_TYPE_STRING, DATA_TYPE_BYTE_ARRAY,
	DATA_TYPE_INT16_ARRAY, DATA_TYPE_UINT16_ARRAY, DATA_TYPE_INT32_ARRAY, DATA_TYPE_UINT32_ARRAY,
	DATA_TYPE_INT64_ARRAY, DATA_TYPE_UINT64_ARRAY, DATA_TYPE_STRING_ARRAY, DATA_TYPE_HRTIME,
	DATA_TYPE_NVLIST, DATA_TYPE_NVLIST_ARRAY, DATA_TYPE_BOOLEAN_VALUE, DATA_TYPE_INT8,
	DATA_TYPE_UINT8, DATA_TYPE_BOOLEAN_ARRAY, DATA_TYPE_INT8_ARRAY, DATA_TYPE_UINT8_ARRAY
};
#define NV_UNIQUE_NAME 0x1

typedef struct nvpair {
	struct nvpair *next;
	char *name;
	int type;
	uint32_t nelem;
	void *val;	/* scalar or array data, char *, char **, nvlist_t * or nvlist_t ** */
} nvpair_t;

typedef struct nvlist {
	uint32_t flag;
	nvpair_t *head, *tail;
} nvlist_t;

int nvlist_alloc(nvlist_t **, unsigned int, int);
void nvlist_free(nvlist_t *);
int nvlist_remove_all(nvlist_t *, const char *);
int nv_add(nvlist_t *, const char *, int, const void *, uint32_t);
nvpair_t *nv_find(nvlist_t *, const char *, int);
nvlist_t *nvlist_dup_(const nvlist_t *);
nvpair_t *nvlist_next_nvpair(nvlist_t *, nvpair_t *);
int nvlist_lookup_string(nvlist_t *, const char *, char **);
int nvlist_lookup_nvlist(nvlist_t *, const char *, nvlist_t **);
int nvlist_lookup_uint64(nvlist_t *, const char *, uint64_t *);
int nvlist_lookup_string_array(nvlist_t *, const char *, char ***, unsigned int *);
int nvlist_lookup_nvlist_array(nvlist_t *, const char *, nvlist_t ***, unsigned int *);
int nvlist_lookup_uint64_array(nvlist_t *, const char *, uint64_t **, unsigned int *);
int nvlist_add_string(nvlist_t *, const char *, const char *);
int nvlist_add_string_array(nvlist_t *, const char *, char *const *, unsigned int);
int nvlist_add_boolean_value(nvlist_t *, const char *, int);
int nvlist_add_uint64(nvlist_t *, const char *, uint64_t);
int nvlist_add_uint64_array(nvlist_t *, const char *, uint64_t *, unsigned int);
int nvlist_add_nvlist(nvlist_t *, const char *, nvlist_t *);
int nvlist_add_nvlist_array(nvlist_t *, const char *, nvlist_t **, unsigned int);
#endif
