#!/bin/sh
# Plain stand-in for the array's OS script sacl_audit_config.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Keeps the NAS audit switch and each pool's audit
# settings ("quotaGB#used#mountpoint#dataset#retentionDays") in $CMDSRV_STATE; any other sub-command succeeds
# with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
case "$1" in
isAuditEnabled) [ -f "$S/audit-on" ] && echo Yes || echo No ;;
enableAuditHA) touch "$S/audit-on" ;;
disableAuditHA) rm -f "$S/audit-on" ;;
initAuditConfig) zfs list "$2/Audit" >/dev/null 2>&1 || zfs create "$2/Audit" || exit 1; [ -f "$S/audit-$2" ] || echo "0#0#/$2/Audit#$2/Audit#30" > "$S/audit-$2" ;;
setAuditConfig) echo "$(($3 / 1073741824))#0#/$2/Audit#$2/Audit#$4" > "$S/audit-$2" ;;
getAuditConfig) cat "$S/audit-$2" 2>/dev/null || exit 1 ;;
esac
exit 0
