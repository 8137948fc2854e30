#!/usr/bin/env bash
# Does what Android's build would do before compiling, with Debian's aapt2. Maven runs it in
# generate-sources, from the project root, after copying the AARs to target/aar/app and
# target/aar/test. It puts each AAR's classes on the class path (target/classes, or
# target/test-classes for test-only AARs), links the AARs' resources into target/app.apk with
# the R classes of the app and of each library, and writes com/android/tools/test_config.properties,
# through which Robolectric finds the manifest and that APK. It also makes the self-signed
# certificate of the device API stand-in (stubs/), and a hosts file that maps api.service.example to
# this machine.
set -euo pipefail

target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar/unpacked
rm -rf "$work"
mkdir -p "$work/r" "$target/classes" "$target/test-classes/com/android/tools"

packages=()
resources=()
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$target/aar/app/$name.aar" ]; then
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  else
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/test-classes"
    continue
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  if [ -d "$dir/res" ]; then
    # framework-res.apk is API 29 and lacks android:lStar (API 31), which androidx.core names.
    sed -i '/name="android:lStar"/d' "$dir"/res/values/values.xml 2>/dev/null || true
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    resources+=(-R "$dir/res.zip")
  fi
done

aapt2 link -o "$target/app.apk" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --java "$work/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" "${resources[@]}"
javac -d "$target/classes" $(find "$work/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/app.apk
EOF

echo "127.0.0.1 api.service.example localhost" > "$target/hosts"
if [ ! -f "$target/device-api.p12" ]; then
  keytool -genkeypair -alias api.service.example -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=api.service.example -ext SAN=dns:api.service.example \
    -storetype PKCS12 -keystore "$target/device-api.p12" -storepass changeit
fi
