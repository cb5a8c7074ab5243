#!/usr/bin/env bash
# Build step run by the pom (generate-sources): puts the unpacked AARs' classes on the class paths, makes R with
# aapt from src/main/res and the AARs' resources, and writes Robolectric's test config.
# Usage: android-resources.sh <project dir> <target dir>
set -euo pipefail
base=$1
target=$2
aars=$target/aars
mkdir -p "$target/classes" "$target/test-libs" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$base/src/main/assets"

for aar in $(find "$target/aar-files" -name '*.aar'); do
    dir=$aars/$(dirname "${aar#$target/aar-files/}")
    [ -f "$dir/AndroidManifest.xml" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
done

res_args=()
packages=com.bravoria.call:com.bravoria.weather.plugin:com.tormerio.keyboardutils:net.vallara.ads
for manifest in $(find "$aars" -name AndroidManifest.xml | sort); do
    dir=$(dirname "$manifest")
    # androidx.test (Robolectric's) is needed by the tests alone
    case "$dir" in */androidx/test/*) out=$target/test-libs ;; *) out=$target/classes ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        stamp=$out/.unpacked-$(echo "$jar" | md5sum | cut -c1-12)
        [ -f "$stamp" ] || { unzip -qo "$jar" -d "$out"; touch "$stamp"; }
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
        packages=$packages:$pkg
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" -A "$base/src/main/assets" \
    --extra-packages "$packages" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lantavel.colorcam
EOF
