/*
 * Plain stand-in for the array OS library libzbdsk, for running the server on a machine without it.
 * Reports the disks of the stand-in disk list (disks.conf, see disks.h), with their enclosure and bay,
 * the identify LED kept by the libzbses stand-in (as a zbses_led_color_t: -1 off, 0 red when on) and
 * the authorization state kept by the libdiskencrypt stand-in.
 */
#include <stdint.h>
#include <strings.h>
#include "disks.h"

typedef struct {
	char path[256], name[128], ctrlr_name[128], vendor_id[64], product_id[64], alias[64];
	char kstat_name[64], serial[64];
	uint64_t blk_count;
	int blk_size, error, status, drv_type, soft_errors, hard_errors, transport_errors, dsk_bay;
	char dsk_chassis[128];
	int dsk_led_status;
	char dsk_revision_id[5];
	int dsk_rpm, dsk_is_nvme, dsk_nvme_single_port, dsk_auth_supported, dsk_auth_enabled;
	int dsk_auth_locked, dsk_cert_type;
} zb_dsk_info_t;

typedef int (*zb_disk_f)(zb_dsk_info_t *);

int standin_disk_led(const char *d);
int standin_disk_auth(const char *name, int *supported, int *en, int *lk);

int zb_disk_iter(zb_disk_f cb)
{
	int i, r = 0;
	for (i = 0; i < nsdisks && r == 0; i++) {
		sdisk_t *d = &sdisks[i];
		zb_dsk_info_t di;
		memset(&di, 0, sizeof (di));
		snprintf(di.path, sizeof (di.path), "/dev/rdsk/%ss2", d->alias);
		snprintf(di.name, sizeof (di.name), "/scsi_vhci/disk@%s", d->devid);
		strcpy(di.ctrlr_name, "scsi_vhci");
		snprintf(di.vendor_id, sizeof (di.vendor_id), "%s", d->vendor);
		snprintf(di.product_id, sizeof (di.product_id), "%s", d->product);
		snprintf(di.alias, sizeof (di.alias), "%s", d->alias);
		snprintf(di.kstat_name, sizeof (di.kstat_name), "sd%d", i + 1);
		snprintf(di.serial, sizeof (di.serial), "%s", d->serial);
		di.blk_size = 512;
		di.blk_count = d->size / 512;
		di.status = 1;
		di.drv_type = strcmp(d->type, "SSD") == 0 ? 2 : 1;
		di.dsk_bay = d->bay;
		snprintf(di.dsk_chassis, sizeof (di.dsk_chassis), "%s", d->enclosure);
		di.dsk_led_status = standin_disk_led(d->alias) ? 0 : -1;	/* zbses_led_color_t: red (identify) or off */
		standin_disk_auth(d->alias, &di.dsk_auth_supported, &di.dsk_auth_enabled, &di.dsk_auth_locked);
		strcpy(di.dsk_revision_id, "0001");
		di.dsk_rpm = di.drv_type == 2 ? 0 : 7200;
		r = cb(&di);
	}
	return 0;
}

/* the device path of a disk, by its SAS address (hex, as SesDisk asks) or its name */
int zb_dsk_lookup_fspath(const char *dsk_name, char *fspath)
{
	sdisk_t *d = sdisk_find(dsk_name);
	int i;
	for (i = 0; d == NULL && i < nsdisks; i++)
		if (strcasecmp(sdisks[i].devid + 1, dsk_name) == 0)
			d = &sdisks[i];
	if (d == NULL)
		return -1;
	snprintf(fspath, 128, "/scsi_vhci/disk@%s", d->devid);
	return 0;
}

int zb_dsk_lookup_nvme_fspath(int ctlr, int port, int nsid, char *fspath)
{
	(void) ctlr; (void) port; (void) nsid; (void) fspath;
	return -1;
}
