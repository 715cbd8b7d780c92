#!/usr/bin/env bash
# Builds the JNI stand-in of the ffmpeg library (stubs/native/ffmpeg.c) into target/native, where
# the stand-in API server serves it for the SDK's download (FfmpegLoader).
set -euo pipefail
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/ffmpeg.c -o target/native/libffmpeg.so
