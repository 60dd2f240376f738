#!/usr/bin/env bash
# Builds the JNI library libmp3lame.so (Mp3Encoder's native part) into the folder given.
set -e
mkdir -p "$1"
