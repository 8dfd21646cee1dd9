#!/bin/sh
# Plain stand-in for the array's OS script cbconfig.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). It reports one management port, igb0 (the
# management port of appliance revision X), up on 127.0.0.1/8. DNS servers, time zone, time servers,
# the host table and the system's host and domain name (the OS's host name until one is set) are kept in
# $CMDSRV_STATE; other settings are accepted but not kept.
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
getIPInterfaceList) echo "igb0,127.0.0.1,8,1000843,1500,,1" ;;
setSystemFQDN) echo "$2 $3" > "$S/fqdn" ;;
getSystemFQDN) cat "$S/fqdn" 2>/dev/null || hostname ;;
getHostName) cut -d' ' -f1 "$S/fqdn" 2>/dev/null || hostname ;;
getTimeZone) cat "$S/tz" 2>/dev/null || echo UTC ;;
getMaxCapLinkSpeed) echo 1000 ;;
getDriveCertificationType) echo N/A ;;
esac
exit 0
