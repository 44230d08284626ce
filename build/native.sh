#!/usr/bin/env bash
# Builds the native stand-ins (stubs/native) into <builddir>/native: libcpuf_v20.so, loaded by BSPCfd
# from java.library.path, and the engine set it installs into the app's nlibs folder from the list in
# src/main/res/raw/libarm (libffmpeg.so, libNortaLix.so, libcpdmod2.so).
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=$(realpath -m "${1:-target}")/native
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$OUT"
CC="gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include -I$JAVA_HOME/include/linux"
$CC -o "$OUT/libcpuf_v20.so" stubs/native/cpuf.c -ldl
$CC -o "$OUT/libNortaLix.so" stubs/native/nortalix.c -ldl -lpthread
$CC -o "$OUT/libffmpeg.so" stubs/native/ffmpeg.c
$CC -o "$OUT/libcpdmod2.so" stubs/native/cpdmod.c
$CC -o "$OUT/libbpchelper.so" stubs/native/bpchelper.c -lpthread
