#!/bin/sh
# Plain stand-in for the array's OS script supportHelper.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). It keeps the remote support shell (IntelliShell)
# settings in $CMDSRV_STATE: enabled flag, token, "<expiry hours>#<alert email>". No support server is
# there, so no session URL is given and no session is ever active. Other sub-commands succeed with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"; F=$S/intellishell
[ -f "$F.set" ] || echo "0#" > "$F.set"
case "$1" in
enableIntellishell) touch "$F.on"; [ -f "$F.token" ] || date +%s%N > "$F.token" ;;
disableIntellishell) rm -f "$F.on" ;;
newIntellishellToken) date +%s%N > "$F.token" ;;
setIntellishellConfig) echo "$2" > "$F.set" ;;
getIntellishellConfig)
	IFS='#' read h e < "$F.set"
	printf 'enabled:%s#session_url:#auth_token:%s#alert_email:%s#exit_reason:#expiry_seconds:%s\n' \
		"$([ -f "$F.on" ] && echo true || echo false)" "$(cat "$F.token" 2>/dev/null)" "$e" "$(awk "BEGIN{print $h*3600}")" ;;
getIntellishellStatus) echo "active:false#duration_seconds:0" ;;
esac
exit 0
