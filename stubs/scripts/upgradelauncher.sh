#!/bin/sh
# Plain stand-in for the array's OS script upgradelauncher.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver).
# "-m upgrade_untar -p PKG.tar.gz|PKG.tar.bz2" unpacks the package into the folder PKG, where the server then
# reads upgrade.conf. "-m upgrade_launch -p DIR -j JOB -c true" does the OS's side of the pre-check: it runs the
# checks that the package's health_check.conf names (healthcheck_launch.sh, type UPGRADE, report written where
# HealthCheckService reads it) and records the result in the job's upgrade event record of the server's
# database ($ZEBI_DB_NAME on 127.0.0.1): UPGPRECHECK_DONE, UPGPRECHECK_DONE_WITH_WARNINGS, or END when a check
# failed. Installing an upgrade ("-c false") and any other sub-command succeed with no output.
while getopts m:p:j:c:v: o; do eval "opt_$o=\$OPTARG"; done
case "$opt_m" in
upgrade_untar) d=${opt_p%.tar.*}; mkdir -p "$d" && tar -xf "$opt_p" -C "$d" || exit 1
	n=${d##*/}; [ ! -f "$d/upgrade.conf" ] && [ -d "$d/$n" ] && mv "$d/$n"/* "$d/" && rmdir "$d/$n"; exit 0 ;;
upgrade_launch) [ "$opt_c" = true ] || exit 0
	HC_CONF=$opt_p/health_check.conf sh "$(dirname "$0")/healthcheck_launch.sh" -m launch -j "$opt_j" -t UPGRADE || exit 1
	worst=$(cut -d'|' -f3 "${ZEBI_DATA_DIR:-/tmp/zebi}/healthcheck/status_report_${opt_j}_$(date +%d%m%Y).csv" | sort -n | tail -1)
	case "$worst" in 3) s=END ;; 2) s=UPGPRECHECK_DONE_WITH_WARNINGS ;; *) s=UPGPRECHECK_DONE ;; esac
	echo "UPDATE system_event_log_if SET sub_state = :'s', extra_info = concat_ws('|', nullif(extra_info, ''), :'s')
		WHERE id = (SELECT max(id) FROM system_event_log_if WHERE job_id = :'j' AND record_type = 'IntelliFlash Upgrade');" |
	psql -q -h 127.0.0.1 -U "${ZEBI_DB_USER:-postgres}" -d "${ZEBI_DB_NAME:-zebi}" -v ON_ERROR_STOP=1 -v s="$s" -v j="$opt_j" -f - >/dev/null || exit 1 ;;
esac
exit 0
