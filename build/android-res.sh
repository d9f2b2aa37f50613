#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's and the AARs' resources with
# Debian's aapt into target/resources.ap_ (read by Robolectric) and the library R classes.
# Usage: android-res.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
project=$(cd "$(dirname "$0")/.." && pwd)

res_args=(-S "$project/src/main/res")
packages=()
for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    mkdir -p "$classes"
    for aar in "$target/aars/$scope"/*.aar; do
        [ -e "$aar" ] || continue
        dir=$target/aar/$scope/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/*'
        done
        [ "$scope" = main ] || continue
        # aapt1 takes no <id name="x"/> tag in values files.
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

rm -rf "$target/r-gen" && mkdir -p "$target/r-gen"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$project/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
    --extra-packages "$extra" -J "$target/r-gen" -F "$target/resources.ap_"
# The app's own R.java is the committed one; its ids are pinned by values/public.xml.
rm -f "$target/r-gen/online/in7/app/R.java"
