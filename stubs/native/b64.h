/*
 * Base64 for the libsmb and libndmp stand-ins (plain stand-ins for array OS libraries).
 * Both return malloc'd strings the caller frees.
 */
#ifndef STANDIN_B64_H
#define STANDIN_B64_H
#include <stdlib.h>
#include <string.h>

static const char b64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *b64_encode(const char *in)
{
	size_t n = in ? strlen(in) : 0, i, o = 0;
	char *r = malloc(n / 3 * 4 + 5);
	const unsigned char *s = (const unsigned char *) in;
	for (i = 0; i < n; i += 3) {
		unsigned v = s[i] << 16 | (i + 1 < n ? s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
		r[o++] = b64[v >> 18 & 63];
		r[o++] = b64[v >> 12 & 63];
		r[o++] = i + 1 < n ? b64[v >> 6 & 63] : '=';
		r[o++] = i + 2 < n ? b64[v & 63] : '=';
	}
	r[o] = 0;
	return r;
}

static char *b64_decode(const char *in)
{
	size_t n = in ? strlen(in) : 0, i, o = 0;
	char *r = malloc(n / 4 * 3 + 4);
	unsigned v = 0, bits = 0;
	for (i = 0; i < n; i++) {
		const char *p = strchr(b64, in[i]);
		if (in[i] == '=' || p == NULL || !in[i])
			continue;
		v = v << 6 | (unsigned) (p - b64);
		if ((bits += 6) >= 8) {
			bits -= 8;
			r[o++] = v >> bits & 255;
		}
	}
	r[o] = 0;
	return r;
}
#endif
