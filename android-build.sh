#!/bin/bash
# Unpacks the Android libraries (aar, apklib) that Maven copied to target/libs, puts their
# classes on the compile class path (target/classes) and runs aapt over the app's and the
# libraries' resources, writing each package's R and the resource table Robolectric reads.
set -e
cd "$(dirname "$0")"
T=${1:-target}
rm -rf $T/aars $T/generated-sources/r
mkdir -p $T/aars $T/classes $T/generated-sources/r
res=()
pkgs=()
for f in $T/libs/*.aar $T/libs/*.apklib; do
    d=$T/aars/$(basename "${f%.*}")
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'
    done
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
# Robolectric's own aars (androidx.test) go on the test class path
mkdir -p $T/test-classes
for f in $T/test-libs/*.aar; do
    unzip -p "$f" classes.jar > $T/test-lib.jar && unzip -qo $T/test-lib.jar -d $T/test-classes -x 'META-INF/*'
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
    --extra-packages "$extra" -F $T/fenvavel.ap_
