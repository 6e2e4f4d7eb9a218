#!/usr/bin/env bash
# Generates R with Debian's aapt from src/main/res and the AARs' res folders, links the resources
# into an .ap_ for Robolectric, and unpacks each AAR's classes.jar onto the compile/test class path.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
res=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    [ -d "$dir" ] || unzip -qo "$aar" classes.jar 'res/*' -d "$dir" >/dev/null 2>&1 || true
    if [ -f "$dir/classes.jar" ]; then
        # androidx.test's monitor is only for tests
        case "$name" in androidx.test*) out=$target/test-classes;; *) out=$target/classes;; esac
        (cd "$out" && unzip -qo "$dir/classes.jar")
    fi
    [ "$out" = "$target/classes" ] && [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    "${assets[@]}" --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coreui:android.support.fragment \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixlerel.dev5495.app86627
PROPS
