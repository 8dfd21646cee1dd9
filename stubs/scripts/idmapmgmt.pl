#!/bin/sh
# Plain stand-in for the array's OS script idmapmgmt.pl, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). There are no id mappings; any other sub-command succeeds with no output.
case "$1" in
LIST) echo noIdMapUsers ;;
esac
exit 0
