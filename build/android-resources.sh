#!/usr/bin/env bash
# Called by the pom in generate-sources: puts each unpacked AAR's classes on the class path,
# lets Debian's aapt pack the app's resources with theirs and write the R classes, and tells
# Robolectric where the packed app is. The test data in src/test/assets is packed as the
# assets, where Robolectric reads them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res_args=() packages=()
for file in "$T"/aars/*.aar; do
    aar="${file%.aar}"
    [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
    classes="$T/classes"
    case "$aar" in *monitor*) classes="$T/test-classes" ;; esac
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$classes"
    [ -d "$aar/res" ] || continue
    # aapt reads ids only as <item type="id">, and knows no android:lStar (API 31)
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # androidx.fragment keeps the R class that the sources hold
    if [ -s "$aar/R.txt" ] && [ "$package" != androidx.fragment ]; then packages+=("$package"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" -A src/test/assets -F "$T/resources.ap_" -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.gartevan.stc8usartisp
android_merged_assets=$PWD/src/test/assets
PROPS
