#!/usr/bin/env bash
# Unzips each AAR that maven-dependency-plugin copied, puts its classes on the class path,
# and runs aapt once over the app's and the AARs' resources to make R and the resource APK.
set -euo pipefail
T=${1:-target}
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk -F "$T/app.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$(cd "$T" && pwd)/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.welnerix.daf2019
P
