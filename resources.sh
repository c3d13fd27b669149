#!/usr/bin/env bash
# Run by Maven (pom.xml) before compiling: unpacks the AARs that Maven copied to target/aar, builds
# the resources with Debian's aapt and tells Robolectric where they are.
set -euo pipefail
capacitor=node_modules/@capacitor/android/capacitor/src/main
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk

res=(-S src/main/res -S "$capacitor/res")
packages=org.apache.cordova
rm -rf "$target/aar/unpacked" "$target/assets"
mkdir -p "$target/aar/unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/assets"

# Every AAR of the test scope; the ones that the app itself uses are in aar/main too.
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/unpacked/$name
  unzip -qo "$aar" -d "$dir"
  classes=$target/test-classes
  if [ -e "$target/aar/main/$name.aar" ]; then
    classes=$target/classes
    if [ -d "$dir/res" ]; then
      # aapt v1 knows neither the short <id name=""/> nor android:lStar (API 31).
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
      res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then
      unzip -qo "$jar" -d "$classes"
    fi
  done
done

cp -r src/main/assets/. "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${res[@]}" \
  -A "$target/assets" --custom-package com.getcapacitor.android --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$target/resources.ap_" \
  "$PWD/src/main/AndroidManifest.xml" > "$target/test-classes/com/android/tools/test_config.properties"
