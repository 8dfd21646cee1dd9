#!/bin/sh
# Plain stand-in for the array's OS script diskvalidator.sh, for running the server on a machine without it
# (run by the stand-in command server, stubs/cmdserver). Every sub-command succeeds with no output.
exit 0
