#!/usr/bin/env bash
# Unpacks a module's support-library AARs and makes its R and resource package with Debian's aapt.
# Usage: android-res.sh <module dir> <app package>   (run by Maven in generate-sources)
set -euo pipefail
mod=$1 pkg=$2
t=$mod/target
rm -rf "$t/aar" && mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/aar-test-classes" "$t/generated-sources/r"
res=() pkgs=()
for f in "$t"/aar-main/*.aar "$t"/aar-test/*.aar; do
  [ -e "$f" ] || continue
  name=$(basename "$f" .aar)
  [ -d "$t/aar/$name" ] && continue
  unzip -q -o "$f" -d "$t/aar/$name"
  case $f in */aar-main/*) dest=$t/classes ;; *) dest=$t/aar-test-classes ;; esac
  [ -f "$t/aar/$name/classes.jar" ] && unzip -q -o "$t/aar/$name/classes.jar" -d "$dest" -x 'META-INF/*'
  [ "$dest" = "$t/classes" ] || continue
  [ -d "$t/aar/$name/res" ] && res+=(-S "$t/aar/$name/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$name/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=()
[ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
aapt package -f -m -J "$t/generated-sources/r" -M "$mod/src/main/AndroidManifest.xml" \
  -S "$mod/src/main/res" "${res[@]}" --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk "${extra[@]}" -F "$t/resources.ap_"
mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$mod/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
