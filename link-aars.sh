#!/usr/bin/env bash
# Run by Maven (generate-sources) after target/aars.txt lists the AARs of every scope.
# Unpacks them into target/aar/<name>/, puts each one's classes.jar in target/classes, then
# links src/main/res with every AAR's res against Debian's framework-res.apk: R.java for our packages and for each AAR's package, and
# target/resources.ap_, the APK that Robolectric loads (see src/test/resources).
set -euo pipefail
cd "$(dirname "$0")"
out=target
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r"
for aar in $(tr ':' ' ' < "$out/aars.txt"); do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out/classes"
done
packages=br.com.alnevo.vvsplayer
res=()
for dir in "$out"/aar/*/; do
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages="$packages:$package"
    if [ -d "$dir/res" ]; then
        # aapt2's <id name="x"/> is written in the form that aapt reads.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's|<id name=|<item type="id" name=|' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$out/generated-sources/r" -F "$out/resources.ap_"
