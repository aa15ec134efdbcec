#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the support library AARs that
# maven-dependency-plugin copied, lists their classes.jar files for the class path, runs Debian's
# aapt to make R and the resource package, and writes Robolectric's test_config.properties.
set -euo pipefail
target="$1"
top="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r"
jars=()
resdirs=()
for aar in "$target"/aars/*.aar; do
  name="$(basename "$aar" .aar)"
  mkdir -p "$target/aar/$name"
  (cd "$target/aar/$name" && jar xf "$aar")
  [ -f "$target/aar/$name/classes.jar" ] && jars+=("$target/aar/$name/classes.jar")
  if [ -d "$target/aar/$name/res" ] && [ -n "$(ls -A "$target/aar/$name/res")" ]; then
    resdirs+=(-S "$target/aar/$name/res")
  fi
done
(IFS=:; echo -n "${jars[*]}") > "$target/aar-classpath.txt"
(IFS=,; echo -n "${jars[*]}") > "$target/aar-classpath-list.txt"

assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" \
  -S "$top/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.coordinatorlayout:android.support.v7.recyclerview:android.support.compat:android.support.mediacompat

mkdir -p "$target/test-classes/com/android/tools"
{
  echo "android_merged_manifest=$top/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$target/resources.ap_"
  [ -d "$top/src/main/assets" ] && echo "android_merged_assets=$top/src/main/assets"
  echo "android_custom_package=nl.talvetec.apps"
} > "$target/test-classes/com/android/tools/test_config.properties"
