#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs' classes into target/classes, makes R with
# Debian's aapt from the app's and the AARs' resources, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
T="$PWD/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/r"
mkdir -p "$T/aar-x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"

RES=(-S src/main/res)
PACKAGES=()
for aar in "$T"/aars/*.aar; do
    x="$T/aar-x/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    [ -d "$x/res" ] && RES+=(-S "$x/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
done

EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    "${RES[@]}" --extra-packages "$EXTRA" -J "$T/r" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
EOF
