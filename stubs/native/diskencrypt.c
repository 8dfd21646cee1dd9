/*
 * Plain stand-in for the array OS library libdiskencrypt (self-encrypting disks), for running the
 * server on a machine without it. No disk supports authorization; there is no master key.
 */
int libdiskencrypt_is_authorization_module_initialized(void) { return 0; }
int libdiskencrypt_get_authorization_status(const char *pool, int *enabled, int *locked, int *supported, int *status)
{ (void) pool; *enabled = *locked = *supported = *status = 0; return 0; }
int libdiskencrypt_enable_authorization(char **disks, int cnt, void *cb) { (void) disks; (void) cnt; (void) cb; return 0; }
int libdiskencrypt_change_authorization_keys(void) { return 0; }
int libdiskencrypt_update_master_key(void *kf, int kflen, const char *pass, int passlen, int cache)
{ (void) kf; (void) kflen; (void) pass; (void) passlen; (void) cache; return 0; }
int libdiskencrypt_get_master_key(const char *pool, int flags, void **key, int *len) { (void) pool; (void) flags; *key = 0; *len = 0; return -1; }
int libdiskencrypt_disable_authorization(char **cpd, int cnt, void *cb) { (void) cpd; (void) cnt; (void) cb; return 0; }
int libdiskencrypt_sanitize_disks(char **cpd, int cnt, void *cb) { (void) cpd; (void) cnt; (void) cb; return 0; }
int libdiskencrypt_get_supported_status(const char *pool, int *supported) { (void) pool; *supported = 0; return 0; }
int libdiskencrypt_is_key_import_required(void) { return 0; }
int libdiskencrypt_is_master_key_valid(char **cpd, int cnt, void *kf, int keylen, const char *pass, int passlen, int cache)
{ (void) cpd; (void) cnt; (void) kf; (void) keylen; (void) pass; (void) passlen; (void) cache; return 0; }
int libdiskencrypt_refresh_cachefile(void) { return 0; }
int libdiskencrypt_get_passcode_status(void) { return 0; }
int libdiskencrypt_enable_passcode(const char *pass, int len) { (void) pass; (void) len; return 0; }
int libdiskencrypt_disable_passcode(const char *old, int len, int force) { (void) old; (void) len; (void) force; return 0; }
int libdiskencrypt_change_passcode(const char *o, int ol, const char *n, int nl) { (void) o; (void) ol; (void) n; (void) nl; return 0; }
int libdiskencrypt_get_pool_encryption_state(const char *pool, const char *disk) { (void) pool; (void) disk; return 0; }
int libdiskencrypt_unlock_disks_all(const char *pass, int len) { (void) pass; (void) len; return 0; }
