#!/bin/sh
# Plain stand-in for the array's OS script intIscsi.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Any sub-command but getInitiatorName succeeds with no output.
# The initiator name is the host's, told apart per instance by the command server's address ($CMDSRV_HOST).
case "$1" in
getInitiatorName) echo "iqn.1986-03.com.sun:01:$(hostid 2>/dev/null || echo 0)${CMDSRV_HOST:+.$CMDSRV_HOST}" ;;
esac
exit 0
