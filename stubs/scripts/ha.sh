#!/bin/sh
# Plain stand-in for the array's OS script ha.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). It answers as a standalone, non-clustered
# node: no cluster properties, nodes, resource groups, resources, quorum devices or DIDs.
# When $STANDIN_HA_STATE names a folder that the two nodes of an HA pair share (the cluster's
# configuration repository) it answers as one node of that pair: the node ids, cluster properties,
# resource groups (the default ones made when the second node joins), quorum devices and CCR data
# are kept there ($H/ccr, a cluster node's /etc/cluster/ccr/global); this node's /etc/cluster/nodeid marks it
# configured, and its own folder $STANDIN_HA_NODE holds its stmf proxy setting and the pid of its server, which
# a reboot stops (the start runs the server again when $STANDIN_HA_NODE/reboot is there). DIDs are the disks of
# the stand-in disk list. Pool and floating-address resources are kept in the shared state ($H/res: name,
# type, group, pool or address, pool id or netmask, the node holding it, description; cbconfig.sh lists a floating
# address on the node holding it); a pool resource lays its pool's cache file in the CCR ($H/ccr/<pool>.cachefile)
# and is imported on the node its group is online on and moves with it, as the cluster's storage agent does: the
# old node's server releases the pool (releasePoolResource to its command service), the zfs command stand-in
# exports it there and imports it as the new node ($H/host.<node>: its STANDIN_HOSTID and command service); a
# removed pool resource's pool is exported on the node holding it. CCR data updated on one node is imported by the
# other node's server.
H=$STANDIN_HA_STATE
if [ -z "$H" ]; then
case "$1" in
getClusterMode) exit 1 ;;
# this node's SCSI-3 reservation key ('#'-separated list, one key on a standalone node): its host id
getNodeKeys) printf '%016X' "0x$(hostid)" ;;
esac
exit 0
fi
N=$STANDIN_HA_NODE; mkdir -p "$H/ccr" "$N"; exec 9> "$H/lock"; flock 9
me=$(cat "$N/name" 2>/dev/null)
dids() { grep -v '^#' "${STANDIN_DISKS:-stubs/native/disks.conf}" | awk 'NF { print "d" ++n " /dev/rdsk/" $1 }'; }
zp() { r=$4; set -- "$1" "$2" "$3" $(cat "$H/host.$1" 2>/dev/null)
	[ "$2" = export ] && [ -z "$r" ] && echo "releasePoolResource##$3" | socat -t60 - "TCP:${5:-127.0.0.1}:${STANDIN_SKCE_PORT:-4561}" > /dev/null 2>&1
	STANDIN_HOSTID=$4 STANDIN_SKCE_HOST=$5 zfs "$2" "$3" < /dev/null > /dev/null 2>&1; }
place() { touch "$H/res"; while read -r n t g p i o d; do w=$(awk -v g="$g" '$1 == g { print $4 == "Online" ? $3 : "-" }' "$H/rg")
	if [ "$t" = HAStoragePlus ] && [ "$w" != "$o" ]; then [ "$o" = - ] || zp "$o" export "$p"; [ "$w" = - ] || zp "$w" import "$p"; fi
	[ "$t" = LogicalHostname ] && [ "$w" != "$o" ] && up "$p" "$w"
	echo "$n $t $g $p $i ${w:--} $d"; done < "$H/res" > "$H/res.new"; mv "$H/res.new" "$H/res"; }
# a floating address is up on the node holding it: all nodes here share one network namespace, so its replication
# ports (1300, 1301) and its iSCSI port (3260) are forwarded to the holder's address ($H/up.<address>: the forwarders' pids)
up() { [ -f "$H/up.$1" ] && kill $(cat "$H/up.$1") 2>/dev/null; rm -f "$H/up.$1"; [ "$2" = - ] && return; a=$(cut -d' ' -f2 "$H/host.$2")
	for port in 1300 1301 3260; do socat "TCP-LISTEN:$port,bind=$1,fork,reuseaddr" "TCP:$a:$port" < /dev/null > /dev/null 2>&1 9>&- & echo $! >> "$H/up.$1"; done; }
rg() { awk -v g="$1" -v f="$2" -v v="$3" '$1 == g || g == "+" { if (f == 3 && v == "") $3 = substr($2, 1, index($2 ",", ",") - 1); else $f = v } 1' "$H/rg" > "$H/rg.new" && mv "$H/rg.new" "$H/rg"; }
case "$1" in
getClusterMode) [ -f /etc/cluster/nodeid ] || exit 2
	case $(cat "$H/boot.$me" 2>/dev/null) in cluster) exit 5 ;; noncluster) exit 6 ;; *) exit 4 ;; esac ;;
createSBBCluster|createCustomCluster) echo "$2 $3" > "$H/nodes"; echo 1 > /etc/cluster/nodeid; echo "$2" > "$N/name"
	rm -f "$H/boot."* "$H/rg" "$H/quorum"; touch "$H/rg" "$H/quorum"
	for a in $(echo "${6:-$5}" | tr : ' '); do dids | awk -v a="/$a" 'substr($2, length($2) - length(a) + 1) == a { print $1 }' >> "$H/quorum"; done
	printf 'heartbeat_timeout: 10000\nheartbeat_quantum: 1000\nglobal_fencing: pathcount\nFailback: false\nPingpong_interval: 3600\nprivate_netaddr: %s\nprivate_netmask: 255.255.255.128\ninstallmode: enabled\n' "$4" > "$H/props" ;;
joinSBBCluster|joinCustomCluster) grep -qw "$2" "$H/nodes" 2>/dev/null || exit 1
	echo 2 > /etc/cluster/nodeid; echo "$2" > "$N/name"; set -- $(tr ' ' '\n' < "$H/nodes" | sort)
	printf 'defaultResourceGroup1 %s,%s %s Online\ndefaultResourceGroup2 %s,%s %s Online\n' "$1" "$2" "$1" "$2" "$1" "$2" > "$H/rg"
	sed -i 's/^installmode: .*/installmode: disabled/' "$H/props" ;;
testNode) grep -qw "$2" "$H/nodes" 2>/dev/null || exit 1 ;;
enableInstallMode) sed -i 's/^installmode: .*/installmode: enabled/' "$H/props" ;;
rebootNode) [ -f /etc/cluster/nodeid ] && { [ "$2" = 2 ] && echo noncluster || echo cluster; } > "$H/boot.$me"
	touch "$N/reboot"; (sleep 3; kill -9 "$(cat "$N/pid")") < /dev/null > /dev/null 2>&1 9>&- & ;;
removeLocalNode) rm -f /etc/cluster/nodeid "$H/boot.$me" "$N/name" "$N/stmfproxy"; set -- "$1" "$me" ;;
esac
me=$(cat "$N/name" 2>/dev/null); [ -z "$me" ] || echo "$STANDIN_HOSTID $STANDIN_SKCE_HOST" > "$H/host.$me"
mkdir -p /etc/cluster/ccr; [ -z "$me" ] && rm -f /etc/cluster/ccr/global || ln -sfn "$H/ccr" /etc/cluster/ccr/global
case "$1" in
removeLocalNode|removePeerNode) awk -v n="$2" '{ for (i = 1; i <= NF; i++) if ($i != n) printf "%s ", $i; print "" }' "$H/nodes" > "$H/nodes.new"
	mv "$H/nodes.new" "$H/nodes"; grep -q '[^ ]' "$H/nodes" || rm -f "$H/nodes" "$H/rg" "$H/quorum" "$H/props" "$H/res" ;;
getClusterProperties) paste -sd# "$H/props" 2>/dev/null ;;
setClusterProperties) i=2; for k in global_fencing heartbeat_timeout heartbeat_quantum Failback Pingpong_interval; do
	eval v=\${$i}; [ "$v" = no_change ] || sed -i "s/^$k: .*/$k: $v/" "$H/props"; i=$((i + 1)); done ;;
getNodeStatus) for n in $(cat "$H/nodes" 2>/dev/null); do [ "$(cat "$H/boot.$n" 2>/dev/null)" = cluster ] && echo "$n Online" || echo "$n Offline"; done | paste -sd# ;;
getResourceGroupStatus) awk '{ k = split($2, n, ","); for (i = 1; i <= k; i++) print (i == 1 ? $1 " " : "") n[i] " No " ($4 == "Online" && $3 == n[i] ? "Online" : "Offline") }' "$H/rg" 2>/dev/null | paste -sd# ;;
switchResourceGroup) rg "$2" 3 "$3"; rg "$2" 4 Online; place ;;
failbackResourceGroup) rg + 3; place ;;
onlineResourceGroup) rg "$2" 4 Online; place ;;
offlineResourceGroup) rg "$2" 4 Offline; place ;;
addPoolResource) echo "$2 HAStoragePlus $3 $4 $5 - $6" >> "$H/res"; : > "$H/ccr/$4.cachefile"; place ;;
addLogicalHostnameResource) echo "$2 LogicalHostname $3 $4 $7 - $6" >> "$H/res"; place ;;
removePoolResource|removeLogicalHostnameResource) awk -v n="$2" '$1 != n' "$H/res" > "$H/res.new"
	# a removed pool resource's pool is exported on the node holding it (its server has released it already)
	o=$(awk -v n="$2" '$1 == n && $2 == "HAStoragePlus" && $6 != "-" { print $6 " export " $4 }' "$H/res")
	rm -f "$H/ccr/$(awk -v n="$2" '$1 == n && $2 == "HAStoragePlus" { print $4 }' "$H/res").cachefile"
	a=$(awk -v n="$2" '$1 == n && $2 == "LogicalHostname" { print $4 }' "$H/res"); mv "$H/res.new" "$H/res"
	[ -z "$o" ] || zp $o released; [ -z "$a" ] || up "$a" - ;;
getResourceStatus) awk 'NR == FNR { n[$1] = $2; next } { k = split(n[$3], a, ","); for (i = 1; i <= k; i++)
	print (i == 1 ? $1 " " : "") a[i] " " (a[i] == $6 ? "Online Online" : "Offline Offline") }' "$H/rg" "$H/res" 2>/dev/null | paste -sd# ;;
getResourceShow) awk '{ print "Resource: " $1 "#Type: SUNW." $2 "#Group: " $3 "#R_description: " ($7 == "" ? "null" : $7)
	print "--- Standard and extension properties --- #" ($2 == "HAStoragePlus" ? "ZpoolIds: " : "Netmask: ") $5 }' "$H/res" 2>/dev/null | paste -sd# ;;
getQuorumStatus) awk '{ print $1 " 1 1 Online" }' "$H/quorum" 2>/dev/null | paste -sd# ;;
getDidList) dids | paste -sd# ;;
addQuorum) grep -qx "$2" "$H/quorum" || echo "$2" >> "$H/quorum" ;;
removeQuorum) grep -vx "$2" "$H/quorum" > "$H/quorum.new"; mv "$H/quorum.new" "$H/quorum" ;;
getStmfProxyMode) cat "$N/stmfproxy" 2>/dev/null ;;
configStmfProxy) echo "1#$2#$3#$4" > "$N/stmfproxy" ;;
getPrivateHostname) echo "clusternode$(cat /etc/cluster/nodeid)-priv" ;;
updateDatabaseResourceByFile|updateDatabaseResource) { [ "$1" = updateDatabaseResource ] && echo "$4" || cat "$4"; } > "$H/ccr/$2"
	# the other node's server imports it (copytool import to its command service), as the cluster's CCR update does
	t=${2#sys_}; [ "$t" = common ] && t=skywalk_common_info; [ "$t" = administrator ] && t=useraccount:role:useraccount_role:authority:userpreference:ldap_domain:ldap_root_users
	for o in $(cat "$H/nodes" 2>/dev/null); do [ "$o" = "$me" ] || printf 'copytool##import##%s##%s\n' "$t" "$(cat "$H/ccr/$2")" | socat -t60 - "TCP:$(cut -d' ' -f2 "$H/host.$o" 2>/dev/null):${STANDIN_SKCE_PORT:-4561}" > /dev/null 2>&1; done ;;
getNodeKeys) printf '%016X' "0x$(hostid)" ;;
esac
exit 0
