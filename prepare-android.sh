#!/bin/bash
# Run by Maven (exec-maven-plugin, generate-sources). Unpacks the AARs that the build copied to
# target/aars and puts their classes on the class path (target/classes), compiles the Android
# resources with Debian's aapt into target/resources.ap_ and the library R classes into
# target/generated-sources/r, and writes the file through which Robolectric finds the manifest,
# the resources and the assets.
set -e
cd "$(dirname "$0")"
mkdir -p target/aar target/classes target/res target/generated-sources/r target/test-classes/com/android/tools
for f in target/aars/*.aar; do
  d=target/aar/$(basename "$f" .aar)
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$f" -d "$d"; }
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  if [ -d "$d/res" ]; then rm -rf "target/res/$(basename "$d")"; cp -r "$d/res" "target/res/$(basename "$d")"; fi
done
# aapt 1 reads neither the <id name=".."/> short form nor the API 31 attribute android:lStar.
find target/res -path '*/values*/*.xml' -print0 | xargs -0 sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d'
S=""; P=""
for d in target/aar/*; do
  [ -d "$d/res" ] && S="$S -S target/res/$(basename "$d")"
  [ -s "$d/R.txt" ] && P="$P:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay --non-constant-id -J target/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -F target/resources.ap_
# Robolectric reads assets from that apk. aapt 1 refuses non-ASCII asset names, so jar adds them
# (under a UTF-8 locale, so that it can read those names).
LC_ALL=C.UTF-8 jar uMf target/resources.ap_ -C src/main assets
# The app's own R class is the committed src/main/java/cn/torrotec/app/R.java (its ids are pinned
# by res/values/public.xml); drop aapt's copy of it.
rm -f target/generated-sources/r/cn/torrotec/app/R.java
cat > target/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=cn.torrotec.app
EOP
