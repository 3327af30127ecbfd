#!/bin/bash
# Unpacks the support-library AARs (classes into the class path, resources beside them) and has
# Debian's aapt compile the app's resources with the libraries' into R.java and resources.ap_.
set -euo pipefail
base="$1"
out="$2"
unpack() { # aar directory, classes destination
    [ -d "$1" ] || return 0
    find "$1" -name '*.aar' | while read -r aar; do
        dir="$out/aar/$(echo "${aar#$1/}" | tr / _)"
        mkdir -p "$dir" "$2"
        unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' -d "$dir" 2>/dev/null || true
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
        done
    done
}
unpack "$out/aars-main" "$out/classes"
unpack "$out/aars-test" "$out/test-classes"

libres=()
for lib in appcompat-v7 recyclerview-v7 coordinatorlayout support-media-compat support-compat; do
    res=$(ls -d "$out"/aar/*_"$lib"_[0-9]*/res 2>/dev/null | head -1)
    if [ -n "$res" ]; then libres+=(-S "$res"); fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$base/src/main/res" "${libres[@]}" "${assets[@]}" \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
