#!/bin/sh
# Plain stand-in for the array's OS script nfsadconfig.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). The service IPs Kerberos is enabled for (enableKRB,
# which answers their host names '#'-separated, and disableKRB) are kept in $CMDSRV_STATE/krbips and answered
# by getConfigIPs. Any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"; F=$S/krbips; touch "$F"
case "$1" in
enableKRB) [ -f "$S/krb" ] || { echo "Kerberos is not configured."; exit 1; }
	shift 3; for ip; do grep -qx "$ip" "$F" || echo "$ip" >> "$F"; getent hosts "$ip" | awk '{print $2}'; done | paste -sd# ;;
disableKRB) shift 3; for ip; do grep -vx "$ip" "$F" > "$F.new"; mv "$F.new" "$F"; done ;;
getConfigIPs) paste -sd# "$F" ;;
esac
exit 0
