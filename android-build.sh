#!/usr/bin/env bash
# Does for Maven what the Android build tools would: unpacks the AARs that maven-dependency-plugin
# copied to target/aar (classes onto the classpath, resources into aapt), compiles the resources
# with Debian's aapt into R classes and a resource APK, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
rm -rf "$target/aar/unpacked" "$target/gen"
mkdir -p "$target/aar/unpacked" "$target/gen" "$target/classes" "$target/test-classes"
resources=(-S src/main/res)
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/unpacked/$name
    unzip -q "$aar" -d "$dir"
    output=$target/test-classes
    [ -e "$target/aar/main/$name.aar" ] && output=$target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -e "$jar" ] && unzip -q -o "$jar" -d "$output"
    done
    [ "$output" = "$target/classes" ] || continue
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    grep -qa "${package//.//}/R\\$" <(unzip -p "$dir/classes.jar") && packages+=("$package")
    [ -d "$dir/res" ] || continue
    # aapt v1 rejects three aapt2-only forms that these AARs use.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
        -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
        -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
    resources+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/gen" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/gen" -name R.java)
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.lorrivex.ph_votinghub
EOF
