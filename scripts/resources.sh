#!/bin/bash
# Build step run by Maven in the initialize phase (see pom.xml):
#  1. unpacks the classes of each AAR that the dependency plugin copied to target/aar
#     (test-only AARs onto the test class path, the rest onto the main one), and their res/;
#  2. unpacks the PullToRefresh apklib (sources become a source root, res go to aapt);
#  3. runs Debian's aapt over the project's res and the libraries' res: R.java for the app's
#     package and the other packages whose code reads R, and the resource package Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/aar-res $T/generated-sources/r

packages="com.torsaza.framework.hd:zsjh.advertising.system"
resdirs=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  case "$name" in
    monitor-*|espresso-idling-resource-*) dest=$T/aar-test-classes ;;
    *) dest=$T/aar-classes ;;
  esac
  stamp=$T/aar-res/$name.$(basename $dest).done
  if [ ! -e "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    rm -rf "$T/aar-res/$name"
    mkdir -p "$T/aar-res/$name"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml R.txt -d "$T/aar-res/$name" 2>/dev/null || true
    if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
      unzip -p "$aar" classes.jar > "$T/aar-res/$name/classes.jar"
      unzip -qo "$T/aar-res/$name/classes.jar" -d "$dest"
    fi
    touch "$stamp"
  fi
  if [ -s "$T/aar-res/$name/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$T/aar-res/$name/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
  if [ -d "$T/aar-res/$name/res" ]; then
    resdirs+=(-S "$T/aar-res/$name/res")
  fi
done

for apklib in $T/aar/*.apklib; do
  [ -e "$apklib" ] || continue
  if [ ! -d $T/apklib ] || [ "$apklib" -nt $T/apklib ]; then
    rm -rf $T/apklib
    unzip -qo "$apklib" -d $T/apklib
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $T/apklib/AndroidManifest.xml | head -1)
  packages="$packages:$pkg"
  resdirs+=(-S $T/apklib/res)
done

mkdir -p $T/aar-classes $T/aar-test-classes
cp -a $T/aar-classes/. $T/classes/
cp -a $T/aar-test-classes/. $T/test-classes/

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${resdirs[@]}" \
  -I "$FRAMEWORK" \
  -J $T/generated-sources/r \
  --extra-packages "$packages" \
  -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=kj.fiction.bq
PROPS
