#!/bin/bash
# Puts each library AAR's classes among the app's classes, as an app bundles its libraries, and
# compiles the app's resources together with the libraries' through Debian's aapt. It writes R for
# the app and for each library package, the resource APK, and the test_config.properties through
# which Robolectric loads them.
# It also builds the empty stand-in native libraries of stubs/native.
# Usage: resources.sh BUILD_DIR FRAMEWORK_RES_APK
set -e
out=$1
framework=$2
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/classes/com/android/tools" "$out/generated-sources/r" "$out/native"
for library in crypto ssl pjsua2; do
    cc -shared -o "$out/native/lib$library.so" -x c "$top/stubs/native/empty.c"
done
res=()
packages=()
for file in "$out"/aars/*.aar; do
    aar=${file%.aar}
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$out/classes"
    [ -d "$aar/res" ] && res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay \
    -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res[@]}" -A "$top/src/main/assets" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$top/src/main/assets
PROPS
