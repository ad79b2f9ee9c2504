#!/bin/bash
# Compile the resources with aapt (app + library res), generate library R.java files,
# check the kept R.java against aapt's ids and write Robolectric's test_config.properties.
set -euo pipefail
app=com.beltato.pilottoolkit
kept=src/main/java/${app//.//}/R.java
t=target/aapt
rm -rf $t; mkdir -p $t/res $t/r $t/test-config/com/android/tools src/main/assets
args=() pkgs=()
for d in target/aars/*/*/; do
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  r=$t/res/$(basename "$d"); cp -r "$d/res" "$r"
  find "$r" -name '*.xml' -path '*/values*' -exec sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
  args+=(-S "$r")
done
# framework-res.apk is API 29: drop the API 31 attribute from the copy aapt reads
sed '/android:dataExtractionRules=/d' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/r \
  --extra-packages "$extra" -F $t/resources.ap_
mv $t/r/${app//.//}/R.java $t/R-app.java
ids() {
  sed -n -e 's/.*class \([a-z]*\).*/C \1/p' -e 's/.*int \([A-Za-z0-9_]*\) *= *\([0-9a-fx]*\);.*/\1 \2/p' "$1" |
    while read -r a b; do if [ "$a" = C ]; then c=$b; else echo "$c.$a $((b))"; fi; done | sort
}
bad=$(comm -23 <(ids $kept) <(ids $t/R-app.java))
[ -z "$bad" ] || { echo "R.java ids differ from aapt's ($t/R-app.java):"; echo "$bad"; exit 1; }
p=$PWD
cat > $t/test-config/com/android/tools/test_config.properties <<P
android_merged_manifest=$p/src/main/AndroidManifest.xml
android_merged_resources=$p/src/main/res
android_merged_assets=$p/src/main/assets
android_resource_apk=$p/$t/resources.ap_
android_custom_package=$app
P
