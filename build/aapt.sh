#!/usr/bin/env bash
# Merges the library manifests into the app manifest and builds R (for the app, its second R packages and the
# libraries' packages) and the resources apk with Debian's aapt.
set -euo pipefail
root=$1 target=$2
aars=$root/android-libs/target/aar
gen=$target/generated-sources/r
mkdir -p "$gen"
libs=() res=() libassets=() packages=(com.cyriro.cism com.lanvivex.badge com.lanvivex.beeper)
for dir in "$aars"/*/; do
    [ -f "$dir/AndroidManifest.xml" ] || continue
    libs+=("$dir/AndroidManifest.xml")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -d "$dir/assets" ] && libassets+=(-A "$dir/assets")
done
java "$root/build/ManifestMerger.java" "$root/src/main/AndroidManifest.xml" "$target/AndroidManifest.xml" "${libs[@]}"
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$target/AndroidManifest.xml" -S "$root/src/main/res" "${res[@]}" "${assets[@]}" "${libassets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"
