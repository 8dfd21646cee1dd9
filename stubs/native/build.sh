#!/bin/sh
# Builds the plain stand-ins for the array OS native libraries (see each source's top comment) with
# gcc into OUT/lib<name>.so, where JNA finds them through -Djna.library.path=OUT.
# usage: sh stubs/native/build.sh [OUT]     (OUT defaults to target/native)
set -e
src=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
mkdir -p "$out"
# nothing newer here than the last output: all are up to date (running servers map them; ld rewrites them in place)
[ -f "$out/libzbdsk.so" ] && [ -z "$(find "$src" -newer "$out/libzbdsk.so")" ] && exit 0
cc="${CC:-gcc} -O2 -shared -fPIC -I$src"
$cc -o "$out/libnvpair.so" "$src/nvpair.c"
$cc -o "$out/libzfs.so" "$src/zfs.c" "$src/acl.c" "$src/sockopts.c" -L"$out" -lnvpair -lpthread -Wl,-rpath,'$ORIGIN'
for lib in zbzp zbiscsit ndmp; do
	$cc -o "$out/lib$lib.so" "$src/$lib.c" -L"$out" -lnvpair -lpthread -Wl,-rpath,'$ORIGIN'
done
for lib in stmf HBAAPI zbks zbnasstats zbses zbfmd zbtopo diskencrypt dladm smb srgm; do
	$cc -o "$out/lib$lib.so" "$src/$lib.c" -lpthread
done
${CC:-gcc} -O2 -I"$src" -o "$out/zfs" "$src/zfscmd.c" -L"$out" -lzfs -lnvpair -Wl,-rpath,'$ORIGIN'
$cc -o "$out/libses.so" "$src/ses.c" -L"$out" -lnvpair -lzbses -Wl,-rpath,'$ORIGIN'
$cc -o "$out/libzbdsk.so" "$src/zbdsk.c" -L"$out" -lzbses -ldiskencrypt -Wl,-rpath,'$ORIGIN'
