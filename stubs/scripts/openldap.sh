#!/bin/sh
# Plain stand-in for the array's OS script openldap.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Keeps the LDAP client settings
# ("server#secured#bindSearch#bindEntry#userSearch#groupSearch") in $CMDSRV_STATE; any other sub-command
# succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
case "$1" in
OpenldapConfigured) [ -f "$S/openldap" ] && echo true || echo false ;;
setOpenLdapConfig) printf '%s#%s#%s#%s#%s#%s\n' "$2" "$3" "$4" "$5" "$7" "$8" > "$S/openldap" ;;
getOpenLdapConfig) cat "$S/openldap" 2>/dev/null || exit 1 ;;
unInitOpenldap) rm -f "$S/openldap" ;;
esac
exit 0
