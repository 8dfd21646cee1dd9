#!/bin/sh
# Plain stand-in for the array's OS script cbconfig.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). It reports one management port, igb0 (the
# management port of appliance revision A), up on $CMDSRV_HOST/8 (the instance's own loopback address). DNS servers, time zone, time servers,
# the host table (with peer hosts), the system host name and domain (the OS's host name until one is set; in an HA pair
# the controller's name that the pair's /etc/hosts gives its address), static routes, IP interfaces, IPMP
# groups (a link joins the group its IP interface names), VLANs and aggregations are kept in
# $CMDSRV_STATE; other settings are accepted but not kept. The floating addresses that ha.sh's HA-pair mode keeps
# ($STANDIN_HA_STATE/res) are listed as logical interfaces igb0:N of the node holding them.
# Any other sub-command succeeds with no output.
S=${CMDSRV_STATE:-/tmp/cmdsrv-state}; mkdir -p "$S"
hn() { { [ -n "$STANDIN_HA_STATE" ] && awk -v a="$CMDSRV_HOST" '$1 == a { print $2; f = 1; exit } END { exit !f }' /etc/hosts; } || hostname; }
case "$1" in
setDNSServers) shift; echo "$*" > "$S/dns" ;;
getDNSServers) cat "$S/dns" 2>/dev/null ;;
setTimeZone) echo "$2" > "$S/tz" ;;
setTimeServers) echo "$3" | tr , ' ' > "$S/ntp" ;;
getTimeServers) cat "$S/ntp" 2>/dev/null ;;
setHostListByFile) cp "$2" "$S/hosts" ;;
getHostList) cat "$S/hosts" 2>/dev/null ;;
getPhysicalLinkList) echo "igb0:Ethernet:up:1000:full:igb0:0:0:0:0:0:0" ;;
getBaseLinkList) { echo "igb0:phys:1500:up:--:--"; awk -F: '{print $1":vlan:"$4":up:--:"$3}' "$S/vlan"
	awk -F: '{print $1":aggr:"$3":up:--:"$2}' "$S/aggr"; sed 's/:.*/:ipmp:1500:up:--:--/' "$S/ipmp"; } 2>/dev/null | paste -sd# ;;
getIPInterfaceList) [ -f "$S/ipif" ] || echo "igb0,${CMDSRV_HOST:-127.0.0.1},8,1000843,1500,,1" > "$S/ipif"
	# with the HA stand-in (ha.sh), a floating address (LogicalHostname resource) is up on the node that holds it
	{ cat "$S/ipif"; [ -z "$STANDIN_HA_STATE" ] || awk -v me="$(cat "$STANDIN_HA_NODE/name" 2>/dev/null)" '$2 == "LogicalHostname" && $6 == me {
		b = 0; if (split($5, m, ".") == 4) { for (i = 1; i <= 4; i++) for (v = m[i]; v > 0; v = v * 2 % 256) b++ } else b = $5
		print "igb0:" ++k "," $4 "," b ",1000843,1500,,1" }' "$STANDIN_HA_STATE/res" 2>/dev/null; } | paste -sd# ;;
setIPInterfaceList|removeIPInterfaceList|setSystemAddress)
	[ -f "$S/ipif" ] || echo "igb0,${CMDSRV_HOST:-127.0.0.1},8,1000843,1500,,1" > "$S/ipif"
	[ "$1" = setSystemAddress ] && set -- "$1" "$2,$3,$4,,1500,1#"
	echo "$2" | tr '#' '\n' | awk -F, -v op="$1" -v st="$S/ipif" 'NF { n[$1] = 1; if (op != "removeIPInterfaceList") add[++k] = $1","$2","$3",1000843,"$5","$4","$6 }
		END { while ((getline l < st) > 0) { split(l, f, ","); if (!(f[1] in n)) print l } for (i = 1; i <= k; i++) print add[i] }' > "$S/ipif.new"
	mv "$S/ipif.new" "$S/ipif"
	[ "$1" = removeIPInterfaceList ] && for g in $(echo "$2" | tr '#' ' ' | sed 's/,[^ ]*//g'); do sed -i "/^$g:/d" "$S/ipmp" 2>/dev/null; done ;;
setIpmpGroupList) for r in $(echo "$2" | tr '#' ' '); do g=${r%%:*}; grep -q "^$g:" "$S/ipmp" 2>/dev/null || echo "$g:ok:10000:" >> "$S/ipmp"
	a=${r#*:}; [ -n "${a%%:*}" ] && sh "$0" setIPInterfaceList "$g,${a%%:*},$(echo "$a" | cut -d: -f2),,1500,1"; done ;;
getIpmpGroupList) paste -sd# "$S/ipmp" 2>/dev/null ;;
getIpmpInterfaceList) awk -F, '$6 != "" && $6 != "null" && $6 != $1 && $1 !~ /:/ {print $6":"$1":yes:ok:disabled:up"}' "$S/ipif" 2>/dev/null | paste -sd# ;;
setVlanLinkList|setAggregatedLinkList|removeVlanLinkList|removeAggregatedLinkList)
	case "$1" in *Vlan*) F=$S/vlan ;; *) F=$S/aggr ;; esac; touch "$F"
	echo "$2" | tr '#' '\n' | awk -F: -v op="$1" -v st="$F" 'NF { n[$1] = 1; if (op ~ /^set/) add[++k] = op ~ /Vlan/ ? $0 : $1":"$2":"$3":"$4":"$5":"$6 }
		END { while ((getline l < st) > 0) { split(l, f, ":"); if (!(f[1] in n)) print l } for (i = 1; i <= k; i++) print add[i] }' > "$F.new"; mv "$F.new" "$F" ;;
getVlanLinkList) awk -F: '{print $1":"$2":"$3":--"}' "$S/vlan" 2>/dev/null | paste -sd# ;;
getAggregatedLinkList) awk -F: '{print $1":"$4":L4:"$5":"$6":--"}' "$S/aggr" 2>/dev/null | paste -sd# ;;
setPermRoutes) shift; a="$*"; r=$(cat "$S/routes" 2>/dev/null); for x in ${a%%#*}; do r=$(echo " $r " | sed "s| $x | |"); done
	echo $r ${a#*#} > "$S/routes" ;;
getPermRoutes) cat "$S/routes" 2>/dev/null ;;
setSystemFQDN) echo "$2 $3" > "$S/fqdn" ;;
setHostName) { read h d < "$S/fqdn"; } 2>/dev/null; echo "$2 $d" > "$S/fqdn" ;;
getSystemFQDN) cat "$S/fqdn" 2>/dev/null || hn ;;
getHostName) { read h d < "$S/fqdn" && echo "$h"; } 2>/dev/null || hn ;;
addPeerHost) sed -i "s/:$3 $2:/:/; s/^$3 $2:\$//" "$S/hosts" 2>/dev/null; printf '%s %s:' "$3" "$2" >> "$S/hosts" ;;
removePeerHost) [ -f "$S/hosts" ] && tr : '\n' < "$S/hosts" | grep -v " $2\$" | tr '\n' : > "$S/hosts.new" && mv "$S/hosts.new" "$S/hosts" ;;
getTimeZone) cat "$S/tz" 2>/dev/null || echo UTC ;;
getMaxCapLinkSpeed) echo 1000 ;;
getDriveCertificationType) echo N/A ;;
esac
exit 0
