#!/bin/bash
# Part of the Maven build (exec-maven-plugin, generate-sources): unpacks the classes of the AARs that
# pom.xml copies into target/aars, then makes R for the app and the libraries with Debian's aapt and
# tells Robolectric where the manifest and the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
rm -rf "$t/aar" "$t/gen"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/aar" "$t/gen"
res=() pkgs=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
  n=$(basename "$aar" .aar) d=$t/aar/$(basename "$aar" .aar)
  out=$t/classes
  [[ $aar == */aars/test/* ]] && out=$t/test-classes
  unzip -qo "$aar" -d "$d"
  [[ -f $d/classes.jar ]] && unzip -qo "$d/classes.jar" -d "$out"
  if [[ $out == "$t/classes" && -d $d/res ]] && [[ -n $(ls -A "$d/res") ]]; then
    # What Android 10's aapt can't read in newer AARs' values.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/moor.ap_"
javac -nowarn -d "$t/classes" $(find "$t/gen" -name R.java)
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/moor.ap_
android_custom_package=com.allerix.moor
PROPS
