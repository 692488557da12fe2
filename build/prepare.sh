#!/bin/bash
# Unpacks the AndroidX AARs onto the class path and makes R and the resource table with Debian's aapt,
# then tells Robolectric where they are (binary resources).
set -e
cd "$(dirname "$0")/.."
root=$(pwd)
out=$(realpath -m --relative-to="$root" "${1:-target}")
mkdir -p $out/aar $out/classes $out/generated-sources/r $out/test-classes/com/android/tools
res_args=()
packages=()
for aar in $out/aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes -x 'META-INF/*'
        # Debian's aapt does not take <id name="x"/> in values files.
        [ -d "$dir/res" ] && find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec perl -0pi -e 's#<id\s+name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g' {} +
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J $out/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$(realpath $out/resources.ap_)
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=net.zaldatec.encircle_calendar_neo
PROPS
