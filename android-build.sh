#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) after copy-dependencies: unpacks the AARs' classes onto the class
# paths, links the app's and the libraries' resources with Debian's aapt into R classes and a
# resource package, and tells Robolectric where they are.
set -euo pipefail
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/r" && mkdir -p "$T/aar-x" "$T/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$T"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  x=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$x"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$scope" != test ] && [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then
    # Debian's aapt reads no <id name="x"/>.
    find "$x/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$x/res")
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done

# android:lStar (API 31) is the one framework attribute that Debian's framework-res.apk lacks.
L=$T/lstar && mkdir -p "$L/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$L/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$L/res/values/lstar.xml"
aapt package -f -x -M "$L/AndroidManifest.xml" -S "$L/res" -I "$FRAMEWORK" -F "$L/lstar.apk"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$FRAMEWORK" -I "$L/lstar.apk" -J "$T/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.zalmelio.prayer
PROPS
