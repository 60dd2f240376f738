#!/usr/bin/env bash
# Builds the JNI library libmp3lame.so (Mp3Encoder's native part) into the folder given.
# It links the system's LAME (Debian: libmp3lame-dev), which it needs as libmp3lame.so.0.
set -e
mkdir -p "$1"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$1/libmp3lame.so" "$(dirname "$0")/mp3encoder.c" -lmp3lame
