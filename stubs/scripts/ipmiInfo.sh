#!/bin/sh
# Plain stand-in for the array's OS script ipmiInfo.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). The BMC network settings set with set_all are kept in
# $CMDSRV_STATE (none at first: no IPMI address); any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"; F=$S/ipmi
[ -f "$F" ] || echo "0.0.0.0 0.0.0.0 0.0.0.0 DHCP 0" > "$F"
read ip mask gw mode vlan < "$F"
case "$1" in
getip) [ "$ip" = 0.0.0.0 ] && echo || echo "$ip" ;;
get_all) printf '%s\n%s\n%s\n%s\n%s\n' "$ip" "$mask" "$gw" "$mode" "$vlan" ;;
set_all) echo "$3 $4 $5 $2 $6" > "$F" ;;
esac
exit 0
