#!/bin/sh
# Plain stand-in for the array's OS script misc.pl, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Answers the common sub-commands plainly;
# any other sub-command succeeds with no output. Service states and the SMB and NFS server settings are
# kept in $CMDSRV_STATE, and so are the NDMP settings (setNDMPParams) and the log of service state changes
# (svclog, which servicestatus.pl answers).
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
svc() { [ -f "$S/svc-off-$(echo "$1" | tr / _)" ] && echo disabled || echo online; }
case "$1" in
findServiceStatus) svc "$2" ;;
findAllServicesStatus) for s in smb/server nfs/server idmap iscsi/target fc-fabric; do echo "$s $(svc $s)"; done ;;
enableService) rm -f "$S/svc-off-$(echo "$2" | tr / _)"; echo "$(date '+%Y-%m-%d %H:%M:%S') $2 online" >> "$S/svclog" ;;
disableService) touch "$S/svc-off-$(echo "$2" | tr / _)"; echo "$(date '+%Y-%m-%d %H:%M:%S') $2 disabled" >> "$S/svclog" ;;
setNDMPParams) shift; printf 'user=%s\npassword=%s\nauth=%s\nport=%s\n' "$@" > "$S/ndmp" ;;
getUptimeDetails) uptime ;;
getIntelliFlashVersion) echo "Zebi Upgrade History: 1.0.0" ;;
getHostId) hostid ;;
getMountpoints) echo / ;;
checkMountpointExists) [ -e "$2" ] && echo true || echo false ;;
getSMBProtocol) cat "$S/smbproto" 2>/dev/null || echo SMB3 ;;
setSMBProtocol) echo "$2" > "$S/smbproto" ;;
getCIFSParams) cat "$S/cifs" 2>/dev/null || echo ;;
setCIFSParams) echo "$2" > "$S/cifs" ;;
getNFSServiceParams) [ -f "$S/nfs" ] && cat "$S/nfs" || echo "server_versmin=3#server_versmax=4#max_connections=-1#servers=1024#listen_backlog=32#lockd_servers=1024#lockd_listen_backlog=32#grace_period=90# # #server_versmin_minor=0#server_versmax_minor=1" ;;
setNFSParams) shift; printf 'server_versmin=%s#server_versmax=%s#max_connections=%s#servers=%s#listen_backlog=%s#lockd_servers=%s#lockd_listen_backlog=%s#grace_period=%s#%s# #server_versmin_minor=%s#server_versmax_minor=%s\n' "$@" > "$S/nfs" ;;
deleteFolderRecursively) shift; rm -rf -- "$@" ;;
unzip) unzip -oq "$2" -d "$3" ;;
cloneDataset) if [ "$4" = true ]; then ro="-o readonly=on"; fi; zfs clone $ro "$2" "$3" 2>&1 && printf success ;;
esac
