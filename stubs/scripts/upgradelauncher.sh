#!/bin/sh
# Stand-in for the array's OS script upgradelauncher.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). "-m upgrade_untar -p <package>.tar.gz|.tar.bz2" unpacks
# the package into the folder <package> beside it, where the server then reads its upgrade.conf; every other
# sub-command succeeds with no output.
if [ "$1" = "-m" ] && [ "$2" = "upgrade_untar" ] && [ "$3" = "-p" ]; then
  dir=${4%.tar.gz}; dir=${dir%.tar.bz2}
  mkdir -p "$dir" && exec tar -xaf "$4" -C "$dir"
fi
exit 0
