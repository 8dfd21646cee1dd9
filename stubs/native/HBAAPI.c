/*
 * Plain stand-in for the array OS library libHBAAPI, for running the server on a machine without it.
 * There are no Fibre Channel adapters: counts are 0 and adapter calls fail with HBA_STATUS_ERROR.
 */
typedef struct { unsigned char wwn[8]; } HBA_WWN;
#define ERR 1

int HBA_LoadLibrary(void) { return 0; }
int HBA_FreeLibrary(void) { return 0; }
int HBA_GetNumberOfAdapters(void) { return 0; }
int Sun_HBA_GetNumberOfTgtAdapters(void) { return 0; }
int HBA_GetAdapterName(int i, char *buf) { (void) i; (void) buf; return ERR; }
int Sun_HBA_GetTgtAdapterName(int i, char *buf) { (void) i; (void) buf; return ERR; }
int HBA_OpenAdapter(char *name) { (void) name; return 0; }
int Sun_HBA_OpenTgtAdapter(char *name) { (void) name; return 0; }
void HBA_CloseAdapter(int h) { (void) h; }
int HBA_GetAdapterAttributes(int h, void *a) { (void) h; (void) a; return ERR; }
int HBA_GetAdapterPortAttributes(int h, int p, void *a) { (void) h; (void) p; (void) a; return ERR; }
int HBA_GetDiscoveredPortAttributes(int h, int p, int d, void *a) { (void) h; (void) p; (void) d; (void) a; return ERR; }
int Sun_HBA_OpenTgtAdapterByWWN(int *h, HBA_WWN w) { (void) w; *h = 0; return ERR; }
int HBA_OpenAdapterByWWN(int *h, HBA_WWN w) { (void) w; *h = 0; return ERR; }
int Sun_HBA_ForceLip(int h, int *status) { (void) h; *status = 0; return ERR; }
int Sun_HBA_GetPortNPIVAttributes(int h, int p, void *a) { (void) h; (void) p; (void) a; return ERR; }
int Tgl_HBA_GetNPIVPortList(int h, int p, int n, void *l) { (void) h; (void) p; (void) n; (void) l; return ERR; }
