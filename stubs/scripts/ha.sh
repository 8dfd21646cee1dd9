#!/bin/sh
# Plain stand-in for the array's OS script ha.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). It answers as a standalone, non-clustered
# node: no cluster properties, nodes, resource groups, resources, quorum devices or DIDs.
case "$1" in
getClusterMode) exit 1 ;;
# this node's SCSI-3 reservation key ('#'-separated list, one key on a standalone node): its host id
getNodeKeys) printf '%016X' "0x$(hostid)" ;;
esac
exit 0
