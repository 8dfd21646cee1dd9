#!/bin/sh
# Plain stand-in for the array's OS script ha.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). It answers as a standalone, non-clustered
# node: no cluster properties, nodes, resource groups, resources, quorum devices or DIDs.
case "$1" in
getClusterMode) exit 1 ;;
esac
exit 0
