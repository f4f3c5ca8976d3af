#!/usr/bin/env bash
# Prepares the Android parts of the Maven build (there is no Android SDK or Gradle here):
# unpacks each AAR's classes onto the class path and runs Debian's aapt over the app's and
# the AARs' resources, giving R.java for every R package and the resources apk that
# Robolectric loads (see src/test/robolectric-config).
# Usage: android-prepare.sh TARGET_DIR MANIFEST RES_DIR ASSETS_DIR MORE_R_PACKAGES
set -euo pipefail
target=$1 manifest=$2 res=$3 assets=$4 more=$5
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "missing $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack_jar() { # jar, destination: its classes, without META-INF
  if unzip -Z1 "$1" | grep -v '^META-INF/' >/dev/null; then
    unzip -qo "$1" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? = 11 ]
  fi
}

res_dirs=() packages=()
for scope in main test; do
  classes="$target/classes"; [ $scope = test ] && classes="$target/test-classes"
  mkdir -p "$classes"
  for aar in "$target/aar-files/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar/$(basename "$aar" .aar)"
    if [ ! -f "$dir/.unpacked" ] || [ ! -f "$classes/.aar-$(basename "$aar")" ]; then
      rm -rf "$dir"; mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unpack_jar "$jar" "$classes"
      done
      touch "$dir/.unpacked" "$classes/.aar-$(basename "$aar")"
    fi
    [ $scope = main ] || continue
    [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
packages+=($(echo "$more" | tr ':,' '  '))
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

gen="$target/generated-sources/r"
rm -rf "$gen"; mkdir -p "$gen"
asset_args=(); [ -d "$assets" ] && asset_args=(-A "$assets")
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" \
  -S "$res" "${res_dirs[@]}" "${asset_args[@]}" \
  -J "$gen" -F "$target/resources.ap_" --extra-packages "$extra"
# The project holds its own Manifest class (permission C2D_MESSAGE): keep aapt's copy out.
find "$gen" -name Manifest.java -delete
