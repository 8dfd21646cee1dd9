#!/bin/sh
# Plain stand-in for the array's OS script intIscsi.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). The internal iSCSI initiator's name is the host's, told
# apart per instance by the command server's address ($CMDSRV_HOST); the remote internal targets set for it
# ("<target>#<address:port> <local addresses>" a line) are kept in $CMDSRV_STATE/intiscsi, and a LU scanned
# through them is the disk named after it. Other sub-commands succeed with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"; S=$S/intiscsi
case "$1" in
getInitiatorName) echo "iqn.1986-03.com.sun:01:$(hostid 2>/dev/null || echo 0)${CMDSRV_HOST:+.$CMDSRV_HOST}" ;;
setTarget) grep -v "^$2 " "$S" 2>/dev/null > "$S.new"; echo "$2 $3" >> "$S.new"; mv "$S.new" "$S" ;;
cleanup) grep -v "^$(echo "$2" | tr , '#') " "$S" 2>/dev/null > "$S.new"; mv "$S.new" "$S" ;;
getTargetList) cut -d'#' -f1 "$S" 2>/dev/null | sort -u | paste -sd# ;;
scan) [ -s "$S" ] || exit 1; echo "/dev/rdsk/c0t${2}d0s2" ;;
esac
exit 0
