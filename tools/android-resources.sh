#!/usr/bin/env bash
# The Android build steps that Maven lacks: unpacks the AARs that the pom copied into target/aars
# (classes into target/classes or target/test-classes), makes R for the app and every library and
# the resource APK with Debian's aapt, and writes Robolectric's test_config.properties. It also makes
# the relay stand-in's TLS key and the hosts file that points near-api.example at this machine.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $framework ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
mkdir -p $t/classes $t/test-classes/com/android/tools
if [ -f $t/app.ap_ ] && ! find src/main/res src/main/AndroidManifest.xml pom.xml tools -newer $t/app.ap_ | grep -q .; then
  rm -rf $t/aars
else
  rm -rf $t/aar $t/r
  mkdir -p $t/aar
  res=()
  packages=()
  for scope in compile test; do
    out=$t/classes
    [ $scope = test ] && out=$t/test-classes
    for aar in $t/aars/$scope/*.aar; do
      dir=$t/aar/$(basename "$aar" .aar)
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $out; fi
      done
      if [ -d "$dir/res" ]; then
        # aapt v1 (Android 10) reads neither <id name="x"/> nor the API 31 attribute android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
          -e 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' \
          -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
        res+=(-S "$dir/res")
      fi
      if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
      fi
    done
  done
  rm -rf $t/aars
  mkdir -p $t/r
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I $framework --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -J $t/r -F $t/app.ap_
  javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/r -name R.java)
fi
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.ap_
android_custom_package=com.evlalia.near
PROPERTIES
printf '127.0.0.1 localhost near-api.example\n' > $t/hosts
if [ ! -f $t/relay.p12 ]; then
  keytool -genkeypair -alias relay -keyalg EC -groupname secp256r1 -dname CN=near-api.example \
    -ext SAN=dns:near-api.example -validity 3650 -storetype PKCS12 -keystore $t/relay.p12 \
    -storepass near-relay -keypass near-relay 2>/dev/null
fi
