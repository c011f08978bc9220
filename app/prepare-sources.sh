#!/usr/bin/env bash
# 1. Copies src/main/java, less the files that excluded-sources.txt (or the list given) leaves out, to target/main-src.
# 2. Runs Debian's aapt over src/main/res and every AAR's res (from android-libs): R.java for the app
#    and each library package, the resource APK, and test_config.properties for Robolectric.
set -euo pipefail
root=$1; target=$2; excluded=$3
libs="$root/android-libs/target/aars"
rm -rf "$target/main-src"; mkdir -p "$target/main-src"
cp -r "$root/src/main/java/." "$target/main-src/"
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$excluded" | while read -r f; do
  [ -n "$f" ] && rm -rf "$target/main-src/$f"
done

r="$target/generated-sources/r"; rm -rf "$r"; mkdir -p "$r"
resargs=(-S "$root/src/main/res"); packages=()
for dir in "$libs"/*/; do
  if [ -d "$dir/res" ]; then
    resargs+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$root/src/main/AndroidManifest.xml" "${resargs[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$r" -F "$target/resources.apk"

conf="$target/generated-test-resources/com/android/tools"; mkdir -p "$conf"
cat > "$conf/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.zennerel.music_player
PROPS
