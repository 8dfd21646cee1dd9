#!/bin/sh
# Plain stand-in for the array's OS script servicestatus.pl, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). GET_SERVICE_STATUS answers the log of service state
# changes that misc.pl keeps in $CMDSRV_STATE/svclog, newest first, entries split by '|'; any other
# sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}
case "$1" in
GET_SERVICE_STATUS) [ -f "$S/svclog" ] && tac "$S/svclog" | paste -sd '|' | tr -d '\n' ;;
esac
exit 0
