#!/bin/bash
# Unpacks the AAR dependencies (copied to target/aars by maven-dependency-plugin) onto the class path
# (play-services-basement's GoogleApiClient is left out: the stand-in in stubs/ replaces it)
# and runs aapt once: R for the app and every library package, and target/resources.ap_ for Robolectric.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=(com.uservoice.uservoicesdk)
for scope in compile runtime test; do
    [ -d "$target/aars/$scope" ] || continue
    dest="$target/classes"
    [ "$scope" = test ] && dest="$target/test-classes"
    mkdir -p "$dest"
    for aar in "$target/aars/$scope"/*.aar; do
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
            rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x "META-INF/*" 'com/google/android/gms/common/api/GoogleApiClient*' > /dev/null 2>&1
        done
        [ "$scope" = test ] && continue
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        [ -n "$pkg" ] && packages+=("$pkg")
    done
done
mkdir -p "$target/generated-sources/r"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
