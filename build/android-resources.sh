#!/usr/bin/env bash
# Android part of the Maven build: puts the classes of the AARs that maven-dependency-plugin copied
# on the class paths, links the app's and the libraries' resources with Debian's aapt into R
# classes and a resource table, and writes the configuration Robolectric reads.
# Usage: android-resources.sh <build directory> <android-all jar>
set -euo pipefail
out=$1
android_jar=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

stamp=$(cat "$root/pom.xml" "$root/src/main/AndroidManifest.xml" "$0" | sha256sum | cut -c1-16)-$(find "$root/src/main/res" -type f -exec sha256sum {} + | sort | sha256sum | cut -c1-16)
if [[ -f $out/android.stamp && $(cat "$out/android.stamp") == "$stamp" ]]; then exit 0; fi

rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
resource_args=()
packages=()
for scope in main test; do
    classes=$out/classes
    [[ $scope == test ]] && classes=$out/test-classes
    for aar in "$out/aars/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [[ -d $out/aar/$name ]] && continue
        unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$out/aar/$name" 2>/dev/null || true
        for jar in "$out/aar/$name"/classes.jar "$out/aar/$name"/libs/*.jar; do
            [[ -f $jar ]] && unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$classes"
        done
        if [[ -d $out/aar/$name/res ]]; then
            # aapt 10 reads neither <id name=".."/> nor android:lStar (API 31).
            find "$out/aar/$name/res" -name '*.xml' -path '*values*' -exec sed -i -E \
                -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' {} +
            find "$out/aar/$name/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
            resource_args+=(-S "$out/aar/$name/res")
        fi
        package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$out/aar/$name/AndroidManifest.xml" | head -1)
        [[ -n $package ]] && packages+=("$package")
    done
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${resource_args[@]}" \
    -I "$framework" -J "$out/generated-sources/r" -F "$out/resources.ap_" --extra-packages "$extra"
find "$out/generated-sources/r" -name R.java > "$out/r-sources.txt"
javac -nowarn -encoding UTF-8 --release 17 -d "$out/classes" @"$out/r-sources.txt"

# Robolectric: the merged manifest (the app's, plus the activity that Compose's test rule starts)
# and the linked resources.
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    "$root/src/main/AndroidManifest.xml" > "$out/test-manifest.xml"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$out/test-manifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.peldenia.music
EOF
echo "$stamp" > "$out/android.stamp"
