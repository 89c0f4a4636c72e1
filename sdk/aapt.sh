#!/usr/bin/env bash
# Makes R for the SDK's resource packages and for the libraries whose resources they use, and the
# resource APK with a merged manifest that Robolectric loads in tests (Debian's aapt).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$root/sdk/target
unpacked=$root/aars/target/unpacked
framework=/usr/share/android-framework-res/framework-res.apk
package=io.privobex.android.sdk.messaging.ui

res=() packages=(io.privobex.android.sdk.streaming)
for folder in 004_ui 005_streaming; do
  [ -d "$root/$folder/src/main/res" ] && res+=(-S "$root/$folder/src/main/res")
done
for aar in "$unpacked"/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls "$aar/res")" ]; then
    # androidx.core holds support-compat's resources again, in formats that clash: R only.
    [ "$(basename "$aar")" = androidx.core.core ] || res+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)")
  fi
done

# The merged manifest: the package, and the <application> children of each folder's manifest and
# of the test app's.
manifest=$target/AndroidManifest.xml
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"$package\">"
  echo '  <uses-sdk android:minSdkVersion="21" android:targetSdkVersion="34"/>'
  echo '  <application>'
  for m in "$root"/004_ui/src/main/AndroidManifest.xml "$root"/005_streaming/src/main/AndroidManifest.xml "$root"/sdk/src/test/AndroidManifest.xml; do
    [ -f "$m" ] && sed -n '/<application[^>]*>/,/<\/application>/p' "$m" | sed '1d;$d'
  done
  echo '  </application>'
  echo '</manifest>'
} > "$manifest"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$package
PROPS
