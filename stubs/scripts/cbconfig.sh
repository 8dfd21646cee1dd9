#!/bin/sh
# Plain stand-in for the array's OS script cbconfig.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). It reports one management port, igb0 (the
# management port of appliance revision X), up on $CMDSRV_HOST/8 (the instance's own loopback address). DNS servers, time zone, time servers
# and the host table are kept in $CMDSRV_STATE; other settings are accepted but not kept.
# Any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
case "$1" in
setDNSServers) shift; echo "$*" > "$S/dns" ;;
getDNSServers) cat "$S/dns" 2>/dev/null ;;
setTimeZone) echo "$2" > "$S/tz" ;;
setTimeServers) echo "$3" | tr , ' ' > "$S/ntp" ;;
getTimeServers) cat "$S/ntp" 2>/dev/null ;;
setHostListByFile) cp "$2" "$S/hosts" ;;
getHostList) cat "$S/hosts" 2>/dev/null ;;
getPhysicalLinkList) echo "igb0:Ethernet:up:1000:full:igb0:0:0:0:0:0:0" ;;
getBaseLinkList) echo "igb0:phys:1500:up:--:--" ;;
getIPInterfaceList) echo "igb0,${CMDSRV_HOST:-127.0.0.1},8,1000843,1500,,1" ;;
getSystemFQDN|getHostName) hostname ;;
getTimeZone) cat "$S/tz" 2>/dev/null || echo UTC ;;
getMaxCapLinkSpeed) echo 1000 ;;
getDriveCertificationType) echo N/A ;;
esac
exit 0
