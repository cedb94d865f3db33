#!/bin/bash
# Android part of the Maven build (generate-sources): puts the unpacked AARs' classes on the
# class path, makes R with Debian's aapt, turns the .aidl files into Java with Debian's aidl and
# tells Robolectric where the resources are.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-classes $T/aar-res $T/generated-sources/r $T/generated-sources/aidl $T/test-classes/com/android/tools

# Unpack each AAR that Maven copied (only when it changed).
for file in $T/aar-files/*.aar; do
  dir=$T/aars/$(basename "$file" .aar)
  if [ ! -d "$dir" ] || [ "$file" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
  fi
done

res_args=()
packages=()
for aar in $T/aars/*/; do
  name=$(basename "$aar")
  for jar in "$aar"classes.jar "$aar"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d $T/aar-classes
  done
  if [ -d "$aar"res ] && [ -n "$(ls -A "$aar"res)" ]; then
    rm -rf "$T/aar-res/$name"
    cp -r "$aar"res "$T/aar-res/$name"
    # Old aapt reads <id name="x"/> only as <item type="id" name="x"/>.
    find "$T/aar-res/$name" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$T/aar-res/$name")
    packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$aar"AndroidManifest.xml | head -1)")
  fi
done

cp -r $T/aar-classes/. $T/classes/

extra=$(IFS=:; echo "cn.norvavio.note.base${packages[*]:+:${packages[*]}}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" -J $T/generated-sources/r -F $T/resources.ap_ \
  --extra-packages "$extra"

# Folder entries for the assets, so that AssetManager.list under Robolectric names sub-folders.
if [ -d src/main/assets ]; then
  python3 - "$T/resources.ap_" <<'PY'
import os, sys, zipfile
with zipfile.ZipFile(sys.argv[1], "a") as z:
    have = set(z.namelist())
    for root, dirs, files in os.walk("src/main/assets"):
        for d in dirs:
            name = os.path.relpath(os.path.join(root, d), "src/main") + "/"
            if name not in have:
                z.writestr(name, b"")
PY
fi

if [ -d src/main/aidl ]; then
  find src/main/aidl -name '*.aidl' -print0 |
    xargs -0 -r -n1 aidl -Isrc/main/aidl -o$T/generated-sources/aidl
fi

root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/$T/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=cn.norvavio.note
android_merged_assets=$root/src/main/assets
PROPS
