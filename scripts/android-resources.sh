#!/usr/bin/env bash
# Unpacks the support library's .aar files (classes into target/classes; the androidx.test ones
# stay jars for the test class path) and makes R with Debian's aapt over the app's and the aars' resources.
set -euo pipefail
base="$1"
target="$2"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" \
         "$target/generated-test-resources/com/android/tools" "$target/aar-unpacked"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-unpacked/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    # androidx.test's classes.jar stay jars on the test class path (see the pom's surefire set-up)
    case "$name" in androidx.test*) continue ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${assets[@]}" \
    -F "$target/resources.ap_"
echo "android_resource_apk=$target/resources.ap_" \
    > "$target/generated-test-resources/com/android/tools/test_config.properties"
