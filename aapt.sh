#!/usr/bin/env bash
# Build step run by Maven (initialize): unpacks the AARs that copy-dependencies left in
# target/aar/files and unzips their classes into target/classes, which is on every class path
# of the build (Maven puts no AAR on a class path). Then runs Debian's aapt over the app's
# resources and theirs: R.java of every package into target/generated-sources/r, and the
# resource package into target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
t=target/aar
rm -rf "$t/x" target/generated-sources/r
mkdir -p "$t/x" target/classes target/generated-sources/r
res=() pkgs=()
for f in "$t"/files/*.aar; do
    d="$t/x/$(basename "$f" .aar)"
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qq -o "$j" -d target/classes -x 'META-INF/*' 2>/dev/null || [ $? = 11 ]; fi
    done
    # aapt1 rejects stripe's layouts (forward id references); the app uses only its Token model.
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [[ $d != *stripe-android* ]]; then
        res+=(-S "$d/res")
        pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
