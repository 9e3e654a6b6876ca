#!/bin/bash
# Android build steps that Maven has no plugin for (see pom.xml), run at generate-sources:
# unpacks the support-library aars, puts their classes into target/classes, runs Debian's aapt over
# the app's and the libraries' resources (R classes with final ids, the resource package for
# Robolectric), and writes BuildConfig and Robolectric's test config.
# Arguments: DEBUG (true/false) and FLAVOR (prod, qa, qa_gps).
set -euo pipefail
debug=${1:-false}
flavor=${2:-prod}
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
manifest=$base/src/main/AndroidManifest.xml
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" \
    "$target/generated-sources/r" "$target/generated-sources/buildconfig/com/quasanor/tachograf"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' >/dev/null 2>&1
    fi
    # androidx.core is there for its classes only: its attrs clash with support-compat's.
    case $(basename "$aar") in androidx.core.*) continue ;; esac
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -S "$base/src/main/res" "${res_args[@]}" \
    "${assets[@]}" -I "$framework" -J "$target/generated-sources/r" \
    -F "$target/tachograf.ap_" --extra-packages "$extra"

cat > "$target/generated-sources/buildconfig/com/quasanor/tachograf/BuildConfig.java" <<EOF
package com.quasanor.tachograf;

public final class BuildConfig {
    public static final boolean DEBUG = $debug;
    public static final String FLAVOR = "$flavor";
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/tachograf.ap_
android_merged_manifest=$manifest
EOF
