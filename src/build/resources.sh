#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of every AAR on the class path, makes R for the app
# and for each library with resources (Debian's aapt, against Debian's framework-res), and the resource
# apk that Robolectric loads (target/app.ap_), with the app's and the libraries' assets.
set -euo pipefail
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res
fi
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/assets"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
cp -r src/main/assets "$T/assets"
res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  out="$T/classes"
  case "$(basename "$aar")" in monitor-*) out="$T/test-classes" ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  # Library assets are merged into the app's, as an APK build does.
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # What this aapt refuses in library resources, rewritten to what it takes.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$T/assets" -I "$FW" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/app.ap_"
