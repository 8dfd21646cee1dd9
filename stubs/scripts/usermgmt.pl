#!/bin/sh
# Plain stand-in for the array's OS script usermgmt.pl, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Local users and groups are kept in
# $CMDSRV_STATE/passwd ("name:group:uid:gid") and $CMDSRV_STATE/group ("name:gid"); exit codes are
# the ones LocalUserService maps to messages. User and group quotas are the ones set on the dataset, read
# through the zfs command stand-in (stubs/native/zfscmd.c). Any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"; P=$S/passwd; G=$S/group
[ -f "$G" ] || printf 'other:1\nstaff:10\n' > "$G"; touch "$P"
field() { awk -F: -v k="$2" -v n="$3" '$1 == k { print $n }' "$1"; }
free() { awk -F: -v n="$2" 'BEGIN { m = 999 } $n > m { m = $n } END { print m + 1 }' "$1"; }
copy() { t=$(mktemp); cp "$1" "$t"; echo "$t"; }
drop() { awk -F: -v k="$2" '$1 != k' "$1" > "$1.new" && mv "$1.new" "$1"; }
case "$1" in
userAdd)
	[ -n "$(field "$P" "$2" 1)" ] && exit 7
	gid=$(field "$G" "$4" 2); [ -n "$gid" ] || exit 10
	uid=$3; [ "$uid" = 0 ] && uid=$(free "$P" 3)
	awk -F: -v u="$uid" '$3 == u { f = 1 } END { exit f }' "$P" || exit 6
	echo "$2:$4:$uid:$gid" >> "$P" ;;
userDelete) [ -n "$(field "$P" "$2" 1)" ] || exit 8; drop "$P" "$2" ;;
groupAdd)
	[ -n "$(field "$G" "$2" 1)" ] && exit 9
	gid=$3; [ "$gid" = 0 ] && gid=$(free "$G" 2)
	awk -F: -v g="$gid" '$2 == g { f = 1 } END { exit f }' "$G" || exit 4
	echo "$2:$gid" >> "$G" ;;
groupDelete) drop "$G" "$2" ;;
userDetailListing) copy "$P" ;;
groupListing) copy "$G" ;;
checkUser) [ -n "$(field "$P" "$2" 1)" ] ;;
checkGroup) [ -n "$(field "$G" "$2" 1)" ] ;;
list) echo "$(field "$P" "$2" 3) $(field "$G" "$3" 2)" ;;
getUserQuota) echo "$(zfs userspace -H "$2" | tr '\n' '#')" ;;
getGroupQuota) echo "$(zfs groupspace -H "$2" | tr '\n' '#')" ;;
esac
