#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, links all resources with Debian's aapt into R
# classes and a resource apk, and points Robolectric at them. Argument: Capacitor's src/main.
set -e
cd "$(dirname "$0")/target"
res="-S ../src/main/res -S $1/res" pkgs=com.getcapacitor.android
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -q "$aar" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d classes
  [ -d "$d/res" ] || continue
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
  res="$res -S $d/res" pkgs="$pkgs:$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml")"
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r --extra-packages $pkgs -F app.apk
printf 'android_%s\n' "resource_apk=$PWD/app.apk" "merged_manifest=$PWD/../src/main/AndroidManifest.xml" \
  "merged_assets=$1/assets" custom_package=com.telnedex.app > test-classes/com/android/tools/test_config.properties
