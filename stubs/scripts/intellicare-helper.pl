#!/bin/sh
# Plain stand-in for the array's OS script intellicare-helper.pl, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). "triggerLightSupportLogsCollection DIR USER PASSWORD"
# collects the light support logs of this host (system, disks, network, processes, the stand-in command
# server's kept state) into DIR/light-support-logs and then marks DIR/light-support-logs-complete;
# "cancelLightSupportLogsCollection DIR" drops an unfinished collection. Any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}
case "$1" in
triggerLightSupportLogsCollection) L=$2/light-support-logs; mkdir -p "$L" || exit 1
	{ uname -a; uptime; cat /proc/meminfo; } > "$L/system.txt" 2>&1
	df -P > "$L/df.txt" 2>&1
	{ cat /proc/net/dev; ip addr 2>/dev/null; } > "$L/network.txt"
	ps -eo pid,ppid,etime,args > "$L/processes.txt" 2>&1
	[ -d "$S" ] && tar -cf "$L/os-state.tar" -C "$S" . 2>/dev/null
	touch "$2/light-support-logs-complete" ;;
cancelLightSupportLogsCollection) rm -rf "$2/light-support-logs" "$2/light-support-logs-complete" ;;
esac
exit 0
