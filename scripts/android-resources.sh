#!/usr/bin/env bash
# Build step that Maven can't do: puts the AARs' classes on the class path and compiles the
# resources with aapt into the resource APK that Robolectric reads.
# Run by exec-maven-plugin from the project root: android-resources.sh FRAMEWORK_RES_APK
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar/x" "$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/aapt"

res_dirs=(-S src/main/res)
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/x/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 knows neither <id name="x"/> nor android:lStar (API 31): fix the copies.
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i \
        -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_dirs[@]}" -I "$framework" \
  -F "$target/resources.ap_" -J "$target/generated-sources/aapt" --extra-packages "$extra"
# The hand-kept src/main/java/ru/talmevan/rouse/R.java stays the app's only R.
rm -f "$target/generated-sources/aapt/ru/talmevan/rouse/R.java"

mkdir -p "$target/assets"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$target/assets
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.talmevan.rouse
EOF
