#!/bin/sh
# Plain stand-in for the array's OS script nfsldapclient.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Kerberos/LDAP for NFS is not configured; any other sub-command succeeds with no output.
case "$1" in
ldapConfigured) echo false ;;
esac
exit 0
