#!/usr/bin/env bash
# Called by Maven (pom.xml, generate-sources) with the build directory and the OpenCV jar.
# Maven puts no AAR on a class path: this unpacks the AARs that Maven copied to target/aars, puts
# their classes in target/classes, links the app's and the libraries' resources with Debian's aapt
# (R classes in target/generated-sources/r, the table in target/resources.ap_), tells Robolectric
# where they are, and unpacks OpenCV's native library for this machine as libopencv_java4.so.
set -euo pipefail
target=$1
opencv_jar=$2
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/natives" \
    "$target/test-classes/com/android/tools"
for aar in "$target"/aars/*.aar; do
    dir=$target/aars/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 takes no <id name="x"/> shorthand.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # The committed R classes of these two stay the only ones.
    case $package in androidx.navigation.common|androidx.cardview|'') ;; *) packages+=("$package") ;; esac
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/resources.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.evvovex.pianotuner
PROPS
case $(uname -m) in aarch64|arm64) arch=ARMv8 ;; *) arch=x86_64 ;; esac
unzip -p "$opencv_jar" "nu/pattern/opencv/linux/$arch/*.so" > "$target/natives/libopencv_java4.so"
