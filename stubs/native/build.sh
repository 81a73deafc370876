#!/usr/bin/env bash
# Builds the native library stand-ins (stubs/native/*.c) with the machine's gcc, the JDK's jni.h
# and Debian's libcrypto, one shared library per name the code loads. Run by Maven:
#   build.sh <java.home> <output dir>
set -euo pipefail
cd "$(dirname "$0")"
jdk=${1:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
out=${2:-../../target/native}
mkdir -p "$out"
build() { # library name, source
  gcc -shared -fPIC -O2 -Wall -Wno-unused-function -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$1.so" "$2" -lcrypto
}
build HTFubonCrypto HTFubonCrypto.c
build HTBleTokenJNI HTBleTokenJNI.c
build twcareaderjni_2015_01_12 twcareaderjni.c
build fedijni fedijni.c
build secureflashcardplugin secureflashcardplugin.c
