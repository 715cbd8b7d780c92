#!/usr/bin/env bash
# Builds the JNI stand-in of the patch merge library (stubs/native) into target/native, which the
# tests' java.library.path names.
set -euo pipefail
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p target/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" stubs/native/xdelta3patch.c -o target/native/libxdelta3patch.so
