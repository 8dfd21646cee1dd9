#!/bin/sh
# Plain stand-in for the array's OS script smb_security.pl, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Keeps the restrict-anonymous and restrict-guest
# switches in $CMDSRV_STATE; any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
case "$1" in
ENABLE_RESTRICT_ANONYMOUS) touch "$S/smb-anonymous" ;;
DISABLE_RESTRICT_ANONYMOUS) rm -f "$S/smb-anonymous" ;;
ENABLE_RESTRICT_GUEST) touch "$S/smb-guest" ;;
DISABLE_RESTRICT_GUEST) rm -f "$S/smb-guest" ;;
GET_RESTRICT_ANONYMOUS) [ -f "$S/smb-anonymous" ] && printf TRUE || printf FALSE ;;
GET_RESTRICT_GUEST) [ -f "$S/smb-guest" ] && printf TRUE || printf FALSE ;;
esac
exit 0
