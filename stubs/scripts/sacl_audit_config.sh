#!/bin/sh
# Plain stand-in for the array's OS script sacl_audit_config.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). NAS audit is off; any other sub-command succeeds with no output.
case "$1" in
isAuditEnabled) echo No ;;
esac
exit 0
