#!/usr/bin/env bash
# Build step (run by exec-maven-plugin in generate-sources): unpacks the support library's aars
# gathered in target/aars, puts their classes on the class path (target/classes), compiles the
# app's resources with theirs by Debian's aapt into R.java and target/resources.ap_, and tells
# Robolectric where they are (com/android/tools/test_config.properties); Robolectric's own aars
# add their classes to target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
mkdir -p "$T/classes/com/android/tools" "$T/test-classes" "$T/generated-sources/r"
res=() pkgs=()
for aar in "$T"/aars/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# Robolectric's own aars (androidx.test) only add classes, and only to the tests.
for aar in "$T"/test-aars/*.aar; do
  [ -f "$T/aars/${aar##*/}" ] || [ -d "${aar%.aar}" ] || { unzip -qo "$aar" classes.jar -d "${aar%.aar}" && unzip -qo "${aar%.aar}/classes.jar" -d "$T/test-classes"; }
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/classes/com/android/tools/test_config.properties"
