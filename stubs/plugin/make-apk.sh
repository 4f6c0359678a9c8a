#!/usr/bin/env bash
# Stand-in for the pay service's plugin apk (and its pay UI apk), which can't be had here: an empty apk
# built by aapt from the manifest beside this file, signed (v1 only) by jarsigner with a throwaway key
# that keytool makes in OUT_DIR. It is not the pay service's key: the plugin check refuses these apks.
# Usage: make-apk.sh OUT_DIR VERSION [PACKAGE]   makes OUT_DIR/PACKAGE_vVERSION.apk and prints its path
set -e
out=$1 version=$2 package=${3:-com.mellario.pay.plugin}
apk=$out/${package}_v$version.apk
mkdir -p "$out"
[ -f "$out/throwaway.jks" ] || keytool -genkeypair -keystore "$out/throwaway.jks" -storepass throwaway \
  -alias throwaway -keyalg RSA -keysize 2048 -validity 365 -dname CN=throwaway >/dev/null 2>&1
aapt package -f -M "$(dirname "$0")/AndroidManifest.xml" --rename-manifest-package "$package" \
  --version-code "$version" -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
jarsigner -keystore "$out/throwaway.jks" -storepass throwaway "$apk" throwaway >/dev/null
echo "$apk"
