#!/bin/sh
# Plain stand-in for the array's OS script adclient.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Every sub-command succeeds with no output; the
# domain and domain controller of a DOMAIN join are kept in $CMDSRV_STATE/ad (for nfsldapclient.sh), a
# workgroup or an unjoin drops them.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
[ "$1" = DOMAIN ] && echo "$3 $6" > "$S/ad" || rm -f "$S/ad"
exit 0
