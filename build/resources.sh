#!/usr/bin/env bash
# Unpacks the Android libraries that Maven copied to <target>/libs (aar, apklib) and builds the
# app's resources with Debian's aapt into <target>/resources.ap_. The committed R.java files stay
# the R that the app compiles against; aapt only writes the libraries' R classes.
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")/.." && pwd)
libs=$out/libs
classes=$out/classes
gen=$out/generated-sources/r
mkdir -p "$classes" "$gen"
res=()
packages=()
for lib in "$libs"/*.aar "$libs"/*.apklib; do
  [ -e "$lib" ] || continue
  dir=${lib%.*}
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qo "$lib" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -s "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$out/resources.ap_" -J "$gen" --extra-packages "$extra"
rm -f "$gen/com/lorvano/crystalball/R.java"
