#!/bin/sh
# Plain stand-in for the array's OS script ipmiInfo.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). There is no IPMI address; any other sub-command succeeds with no output.
case "$1" in
getip) echo ;;
esac
exit 0
