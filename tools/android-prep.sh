#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) as: android-prep.sh <basedir> <build dir>
# 1. unpacks each AAR that maven-dependency-plugin copied to <build>/aar/{main,test}/ and extracts
#    its classes.jar (and libs/*.jar) into <build>/classes (main) or <build>/test-classes (test);
# 2. links the app's res/ and assets/ with every AAR's res/ using Debian's aapt against framework-res.apk into
#    <build>/resources.ap_ (what Robolectric loads) and writes R.java for each library package
#    into <build>/generated-sources/aapt; the app's own R.java stays hand-written (public.xml pins ids).
set -euo pipefail
base=$1 out=$2
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "android-prep: need Debian's aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

# unzip exits 11 when a listed name is absent (most AARs have no libs/, some no res/): that is fine
extract() { unzip -qqo "$@" 2>/dev/null || { rc=$?; [ $rc -eq 11 ] || { echo "android-prep: unzip $1 failed ($rc)" >&2; exit 1; }; }; }

res_args=(-S "$base/src/main/res")
pkgs=()
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  for aar in "$out/aar/$scope"/*.aar; do
    [ -f "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; mkdir -p "$d"
    extract "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$jar" ]; then extract "$jar" -x 'META-INF/MANIFEST.MF' -d "$dest"; fi
    done
    if [ -d "$d/res" ]; then
      # Debian's aapt (v1, Android 10) rejects aapt2's <id name="x"/> (same as <item type="id" name="x"/>) and
      # knows no android:lStar (API 31); a local attr android_lStar keeps R.styleable.ColorStateListItem_android_lStar
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  done
done

# framework-res.apk is Android 10's: it knows no android:dataExtractionRules (API 31), so aapt links a copy
# of the manifest without that line; Robolectric reads the manifest itself
mkdir -p "$out/aapt"
sed '/android:dataExtractionRules=/d' "$base/src/main/AndroidManifest.xml" > "$out/aapt/AndroidManifest.xml"

gen=$out/generated-sources/aapt
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -A "$base/src/main/assets" \
  -M "$out/aapt/AndroidManifest.xml" "${res_args[@]}" -I "$fw" \
  -J "$gen" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F "$out/resources.ap_"
rm -f "$gen/site/symelin/offerpilot/R.java"   # keep the hand-written app R.java
echo "android-prep: ${#pkgs[@]} library R packages, $(( ${#res_args[@]} / 2 )) res dirs -> $out/resources.ap_"
