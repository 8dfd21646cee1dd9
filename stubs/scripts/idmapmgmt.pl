#!/bin/sh
# Plain stand-in for the array's OS script idmapmgmt.pl, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). The id mappings added are kept in $CMDSRV_STATE
# (one "User|Group:winname:unixname:DOMAIN" a line) and listed with LIST; any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"; F=$S/idmap; touch "$F"
case "$1" in
USERIDMAPADD|GROUPIDMAPADD)
	[ "$1" = USERIDMAPADD ] && t=User || t=Group
	win=${2#*:}; unix=${3#*:}
	grep -v "^$t:${win%@*}:[^:]*:${win##*@}\$" "$F" > "$F.new"; mv "$F.new" "$F"
	echo "$t:${win%@*}:$unix:${win##*@}" >> "$F" ;;
DEL)
	case "$2" in winuser:*) t=User ;; *) t=Group ;; esac
	win=${2#*:}
	grep -v "^$t:${win%@*}:[^:]*:${win##*@}\$" "$F" > "$F.new"; mv "$F.new" "$F" ;;
LIST) [ -s "$F" ] && tr '\n' '#' < "$F" | sed 's/#$//' || printf noIdMapUsers ;;
esac
exit 0
