#!/bin/sh
# Plain stand-in for the array's OS script nfsldapclient.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). setLdapConfig configures the LDAP client for
# Kerberized NFS against the AD domain that adclient.sh joined ($CMDSRV_STATE/ad): domain, search base and
# domain controller are kept in $CMDSRV_STATE/krb, answered by getLdapConfig ("domain#base#dc") and
# ldapConfigured, and dropped by unInit. Any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
case "$1" in
setLdapConfig) [ -s "$S/ad" ] || { echo "The system is not joined to an Active Directory domain."; exit 1; }
	read d kdc < "$S/ad"; echo "$d#dc=$(echo "$d" | sed 's/\./,dc=/g')#$kdc" > "$S/krb" ;;
getLdapConfig) cat "$S/krb" 2>/dev/null || exit 1 ;;
ldapConfigured) [ -f "$S/krb" ] && echo true || echo false ;;
unInit) rm -f "$S/krb" ;;
esac
exit 0
