#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# links the app's and the libraries' resources with Debian's aapt into the APK that Robolectric
# reads, and compiles the R classes of the app and of every library package.
set -euo pipefail
cd "$(dirname "$0")"
out=target
framework=/usr/share/android-framework-res/framework-res.apk

res_args=(-S src/main/res)
packages=()
mkdir -p "$out/classes"
for file in "$out"/aar/*.aar; do
    aar="${file%.aar}/"
    mkdir -p "$aar" && (cd "$aar" && jar xf "../$(basename "$file")")
    (cd "$out/classes" && jar xf "../../${aar}classes.jar")
    for lib in "$aar"libs/*.jar; do
        [ -e "$lib" ] && (cd "$out/classes" && jar xf "../../$lib")
    done
    if [ -d "$aar/res" ]; then
        # aapt1 refuses a library styleable that gives a format to a framework attribute
        sed -i -E 's/<attr format="[a-z|]+" name="android:/<attr name="android:/g' "$aar"res/values/values.xml 2>/dev/null || true
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
javac -nowarn -encoding UTF-8 -d "$out/classes" $(find "$out/generated-sources/r" -name R.java)
