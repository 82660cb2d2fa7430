#!/usr/bin/env bash
# Unpacks the aars Maven resolved (paths listed by dependency:build-classpath), puts their classes
# on the build's classpath, and has Debian's aapt make R for the app and every library package.
set -euo pipefail
app_package="$1"
cd "$(dirname "$0")/.."
target=target
r_dir=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/aars" "$target/classes" "$target/test-classes/com/android/tools" "$target/tmp" "$r_dir"

res_dirs=()
packages=()
unpack() { # list-file classes-dir
    local list=$1 classes=$2
    [ -s "$list" ] || return 0
    tr ":" "\n" < "$list" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        local dir=$target/aars/$(basename "$(dirname "$(dirname "$(dirname "$aar")")")")-$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            unzip -qq -o "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes"
        done
        echo "$dir"
    done
}
main_dirs=$(unpack "$target/aars-main.txt" "$target/classes")
tr ':' '\n' < "$target/aars-test.txt" | grep -vxF -f <(tr ':' '\n' < "$target/aars-main.txt") | paste -sd: > "$target/aars-test-only.txt" || true
unpack "$target/aars-test-only.txt" "$target/test-classes" > /dev/null
for dir in $main_dirs; do
    if [ -d "$dir/res" ]; then res_dirs+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$pkg" ] && { [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; }; then
        case " ${packages[*]-} " in *" $pkg "*) ;; *) packages+=("$pkg") ;; esac
    fi
done
extra=$(IFS=:; echo "${packages[*]-}")

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_dirs[@]}" -A src/main/assets \
    ${extra:+--extra-packages "$extra"} \
    -J "$r_dir" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$target/resources.ap_
android_custom_package=$app_package
PROPS
