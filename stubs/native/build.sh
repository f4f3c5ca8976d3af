#!/bin/bash
# Builds the stand-in for the native face engine (detrec.c) as OUTDIR/libdetrec.so, and an empty
# OUTDIR/libgnustl_shared.so, the C++ runtime DetRecLib loads first (the stand-in needs none).
# Usage: bash stubs/native/build.sh OUTDIR
set -euo pipefail
out="${1:?usage: build.sh OUTDIR}"
here="$(cd "$(dirname "$0")" && pwd)"
java_home="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$out/libdetrec.so" "$here/detrec.c" -lm -lpthread
echo '' | gcc -shared -fPIC -x c -o "$out/libgnustl_shared.so" -
