/*
 * Plain stand-in for the array OS library libsrgm (synchronous replication group heartbeats), for
 * running the server on a machine without it. Registrations succeed; no heartbeat is up.
 */
typedef struct { unsigned char srgID[128]; } srgUniqueID;
typedef struct { srgUniqueID srgID; int transportType; char *localIPs, *remoteIPs; } srgHeartBeat;

int srgm_register_srg_hb(srgHeartBeat *hb) { (void) hb; return 0; }
int srgm_deregister_srg_hb(srgUniqueID *id) { (void) id; return 0; }
int srgm_modify_registered_srg_hb(srgHeartBeat *hb) { (void) hb; return 0; }
int srgm_get_srg_hb_status(srgUniqueID *id, int *up) { (void) id; *up = 0; return 0; }
