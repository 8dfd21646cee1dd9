/*
 * Plain stand-in for the array OS library libHBAAPI, for running the server on a machine without it.
 * The target-mode Fibre Channel adapters and ports are those of the stand-in list fcports.conf (read
 * once at load time, $STANDIN_FCPORTS names another file), all online, with no remote ports and no
 * NPIV ports created; there are no initiator-mode adapters. The libstmf stand-in lists the ports as "qlt" targets through zb_standin_fc_targets.
 */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>

typedef struct { unsigned char wwn[8]; } HBA_WWN;
typedef struct { unsigned char bits[32]; } HBA_FC4TYPES;

/* the layouts of the Java structures (com.selsario.solaris.lib.stmf.hbaapi.jna) */
typedef struct {
	char Manufacturer[64], SerialNumber[64], Model[256], ModelDescription[256];
	HBA_WWN NodeWWN;
	char NodeSymbolicName[256], HardwareVersion[256], DriverVersion[256], OptionROMVersion[256], FirmwareVersion[256];
	int VendorSpecificID, NumberOfPorts;
	char DriverName[256];
} HBA_ADAPTERATTRIBUTES;

typedef struct {
	HBA_WWN NodeWWN, PortWWN;
	int PortFcId, PortType, PortState, PortSupportedClassofService;
	HBA_FC4TYPES PortSupportedFc4Types, PortActiveFc4Types;
	char PortSymbolicName[256], OSDeviceName[256];
	int PortSupportedSpeed, PortSpeed, PortMaxFrameSize;
	HBA_WWN FabricName;
	int NumberofDiscoveredPorts;
} HBA_PORTATTRIBUTES;

typedef struct {
	int npivflag;
	HBA_WWN NodeWWN, PortWWN;
	int MaxNumberOfNPIVPorts, NumberOfNPIVPorts;
	unsigned char FabricPortNPIVSupport;
} HBA_PORTNPIVATTRIBUTES;

#define OK 0
#define ERR 1
#define ILLEGAL_WWN 5
#define ILLEGAL_INDEX 6

typedef struct {
	char adapter[64], wwn[17], node[17], manufacturer[64], model[64];
	int type, speed, npivmax, fabricnpiv;
} fcport_t;

static fcport_t ports[32];
static int nports;
static char adapters[16][64];
static int nadapters;

__attribute__((constructor)) static void fcports_load(void)
{
	const char *path = getenv("STANDIN_FCPORTS");
	char line[512], speed[16];
	int i;
	FILE *f = fopen(path ? path : "stubs/native/fcports.conf", "r");
	if (f == NULL)
		return;
	while (fgets(line, sizeof (line), f) != NULL && nports < 32) {
		fcport_t *p = &ports[nports];
		if (line[0] == '#' || sscanf(line, "%63s %16s %16s %d %15s %d %d %63s %63s", p->adapter, p->wwn, p->node,
		    &p->type, speed, &p->npivmax, &p->fabricnpiv, p->manufacturer, p->model) != 9)
			continue;
		p->speed = (int) strtol(speed, NULL, 0);
		for (i = 0; i < nadapters && strcmp(adapters[i], p->adapter) != 0; i++)
			;
		if (i == nadapters && nadapters < 16)
			strcpy(adapters[nadapters++], p->adapter);
		nports++;
	}
	fclose(f);
}

static void to_wwn(const char *hex, HBA_WWN *w)
{
	int i;
	for (i = 0; i < 8; i++) {
		char b[3] = { hex[2 * i], hex[2 * i + 1], 0 };
		w->wwn[i] = (unsigned char) strtol(b, NULL, 16);
	}
}

/* the i-th port of adapter handle h (handles are adapter index + 1); NULL if none */
static fcport_t *port_of(int h, int i)
{
	int k, n = 0;
	if (h < 1 || h > nadapters)
		return NULL;
	for (k = 0; k < nports; k++)
		if (strcmp(ports[k].adapter, adapters[h - 1]) == 0 && n++ == i)
			return &ports[k];
	return NULL;
}

static int adapter_handle(const char *name)
{
	int i;
	for (i = 0; i < nadapters; i++)
		if (strcmp(adapters[i], name) == 0)
			return i + 1;
	return 0;
}

/* for the libstmf stand-in: the STMF names ("wwn." and the upper-case port WWN) of the FC target ports */
int zb_standin_fc_targets(char (*names)[256], int max)
{
	int i, n = 0;
	for (i = 0; i < nports && n < max; i++) {
		int k;
		snprintf(names[n], 256, "wwn.%s", ports[i].wwn);
		for (k = 4; names[n][k]; k++)
			names[n][k] = (char) toupper((unsigned char) names[n][k]);
		n++;
	}
	return n;
}

/* for the libstmf stand-in: the alias of an FC target as the qlt driver names it ("qlt<port>,<adapter>"); -1 if none */
int zb_standin_fc_alias(const char *ident, char *alias)
{
	int i;
	for (i = 0; i < nports; i++)
		if (strncasecmp(ident, "wwn.", 4) == 0 && strcasecmp(ident + 4, ports[i].wwn) == 0) {
			snprintf(alias, 256, "qlt%d,%s", i, ports[i].adapter);
			return 0;
		}
	return -1;
}

int HBA_LoadLibrary(void) { return OK; }
int HBA_FreeLibrary(void) { return OK; }
int HBA_GetNumberOfAdapters(void) { return 0; }
int Sun_HBA_GetNumberOfTgtAdapters(void) { return nadapters; }
int HBA_GetAdapterName(int i, char *buf) { (void) i; (void) buf; return ILLEGAL_INDEX; }

int Sun_HBA_GetTgtAdapterName(int i, char *buf)
{
	if (i < 0 || i >= nadapters)
		return ILLEGAL_INDEX;
	strcpy(buf, adapters[i]);
	return OK;
}

int HBA_OpenAdapter(char *name) { (void) name; return 0; }
int Sun_HBA_OpenTgtAdapter(char *name) { return adapter_handle(name); }
void HBA_CloseAdapter(int h) { (void) h; }

int HBA_GetAdapterAttributes(int h, HBA_ADAPTERATTRIBUTES *a)
{
	fcport_t *p = port_of(h, 0);
	int n = 0;
	if (p == NULL)
		return ERR;
	while (port_of(h, n) != NULL)
		n++;
	memset(a, 0, sizeof (*a));
	snprintf(a->Manufacturer, sizeof (a->Manufacturer), "%s", p->manufacturer);
	snprintf(a->SerialNumber, sizeof (a->SerialNumber), "%s", p->node);
	snprintf(a->Model, sizeof (a->Model), "%s", p->model);
	to_wwn(p->node, &a->NodeWWN);
	snprintf(a->DriverName, sizeof (a->DriverName), "%s", "qlt");
	a->NumberOfPorts = n;
	return OK;
}

int HBA_GetAdapterPortAttributes(int h, int i, HBA_PORTATTRIBUTES *a)
{
	fcport_t *p = port_of(h, i);
	if (p == NULL)
		return ILLEGAL_INDEX;
	memset(a, 0, sizeof (*a));
	to_wwn(p->node, &a->NodeWWN);
	to_wwn(p->wwn, &a->PortWWN);
	a->PortFcId = 0x010100 + (int) (p - ports);
	a->PortType = p->type;
	a->PortState = 2;	/* online */
	a->PortSupportedSpeed = a->PortSpeed = p->speed;
	a->PortMaxFrameSize = 2048;
	snprintf(a->OSDeviceName, sizeof (a->OSDeviceName), "/dev/cfg/%s", p->adapter);
	return OK;
}

int HBA_GetDiscoveredPortAttributes(int h, int p, int d, void *a) { (void) h; (void) p; (void) d; (void) a; return ILLEGAL_INDEX; }

int Sun_HBA_GetPortNPIVAttributes(int h, int i, HBA_PORTNPIVATTRIBUTES *a)
{
	fcport_t *p = port_of(h, i);
	if (p == NULL)
		return ILLEGAL_INDEX;
	memset(a, 0, sizeof (*a));
	a->npivflag = p->npivmax > 0;
	to_wwn(p->node, &a->NodeWWN);
	to_wwn(p->wwn, &a->PortWWN);
	a->MaxNumberOfNPIVPorts = p->npivmax;
	a->FabricPortNPIVSupport = (unsigned char) p->fabricnpiv;
	return OK;
}

/* no NPIV port is created here */
int Tgl_HBA_GetNPIVPortList(int h, int p, int n, void *l) { (void) h; (void) p; (void) n; (void) l; return ERR; }

static int open_by_wwn(int *h, HBA_WWN w)
{
	int i;
	for (i = 0; i < nports; i++) {
		HBA_WWN pw;
		to_wwn(ports[i].wwn, &pw);
		if (memcmp(pw.wwn, w.wwn, 8) == 0) {
			*h = adapter_handle(ports[i].adapter);
			return OK;
		}
	}
	*h = 0;
	return ILLEGAL_WWN;
}

int Sun_HBA_OpenTgtAdapterByWWN(int *h, HBA_WWN w) { return open_by_wwn(h, w); }
int HBA_OpenAdapterByWWN(int *h, HBA_WWN w) { (void) w; *h = 0; return ILLEGAL_WWN; }

/* a link reset (LIP) of the adapter's ports: nothing to do here */
int Sun_HBA_ForceLip(int h, int *status)
{
	*status = 0;
	return port_of(h, 0) != NULL ? OK : ERR;
}
