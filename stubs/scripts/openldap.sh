#!/bin/sh
# Plain stand-in for the array's OS script openldap.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). OpenLDAP is not configured; any other sub-command succeeds with no output.
case "$1" in
OpenldapConfigured) echo false ;;
esac
exit 0
