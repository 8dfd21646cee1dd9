#!/bin/sh
# Plain stand-in for the array's OS script healthcheck_launch.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). "-m launch -j JOB -t TYPE [-r RG] [-g CATEGORY]" runs
# the checks that /etc/health_check.conf (or $HC_CONF) names for the category (HC_<CATEGORY>_METHODS; every category's
# without -g; without the file the checks below) and writes the report where HealthCheckService reads it:
# $ZEBI_DATA_DIR/healthcheck/status_report_JOB_ddMMyyyy.csv (first as .tmp), one "check|type|status|message"
# a line, status 0 ok, 1 info, 2 warning, 3 error. The stand-in host can check the system pool's space, the
# uptime and the management link's interface group; other checks report that this host has nothing to check.
# "-m kill -j JOB" drops an unfinished report. Any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; D=${ZEBI_DATA_DIR:-/tmp/zebi}/healthcheck; C=${HC_CONF:-/etc/health_check.conf}
while getopts m:j:t:r:g: o; do eval "opt_$o=\$OPTARG"; done
R=$D/status_report_${opt_j}_$(date +%d%m%Y).csv
check() {
	case "$1" in
	HC_ZEBISYSTEM_SPACE_CHECK) u=$(df -P /ZebiSystem 2>/dev/null | awk 'NR == 2 {print $5 + 0}')
		[ -z "$u" ] && echo "3|System pool ZebiSystem is not mounted." && return
		[ "$u" -lt 80 ] && s=0 || { [ "$u" -lt 90 ] && s=2 || s=3; }; echo "$s|System pool ZebiSystem is $u% full." ;;
	HC_UPTIME_CHECK) echo "0|Up $(awk '{printf "%d", $1 / 86400}' /proc/uptime) days." ;;
	HC_MGMT_INTERFACE_CHECK|HC_IPMP_STATUS_CHECK) [ -s "$S/ipif" ] && st=$(cut -d, -f1,2 "$S/ipif" | paste -sd' ') || st="igb0,127.0.0.1"
		echo "0|Interfaces up: $st." ;;
	*) echo "1|Nothing to check on this host." ;;
	esac
}
case "$opt_m" in
launch) mkdir -p "$D"
	if [ -f "$C" ]; then
		cats=${opt_g:-$(sed -n 's/^HC_CATEGORY=//p' "$C" | tr , ' ')}
		methods=$(for c in $cats; do sed -n "s/^HC_$(echo "$c" | tr a-z A-Z)_METHODS=//p" "$C"; done | tr , ' ')
	else
		methods="HC_ZEBISYSTEM_SPACE_CHECK HC_UPTIME_CHECK HC_MGMT_INTERFACE_CHECK"
	fi
	for m in $methods; do r=$(check "$m"); echo "$m|$opt_t|$r"; done > "$R.tmp"
	mv "$R.tmp" "$R" ;;
kill) rm -f "$D"/status_report_"${opt_j}"_*.tmp ;;
esac
exit 0
