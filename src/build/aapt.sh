#!/bin/bash
# Run by exec-maven-plugin at generate-sources.
# 1) unpacks every AAR that maven-dependency-plugin copied (target/aar-files/{main,all}/*.aar)
#    into target/aars/<name>/ and unzips its classes.jar (and libs/*.jar) into target/classes
#    (AARs of the app) or target/test-classes (AARs only the tests use);
# 2) runs Debian's aapt: R.java for the app, for every AAR package and for com.priteren,
#    and target/resources.ap_ (the resources and binary manifest Robolectric loads).
# args: basedir builddir
set -euo pipefail
BASE="$1"; OUT="$2"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN="$OUT/generated-sources/r"
mkdir -p "$GEN" "$OUT/aars" "$OUT/classes" "$OUT/test-classes"

unpack() { # aar destdir-for-classes
  local aar="$1" cls="$2" name; name=$(basename "$aar" .aar)
  local dir="$OUT/aars/$name"
  if [ ! -f "$dir/.done" ] || [ ! -f "$cls/.aar-$name" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for j in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$j" ] && (cd "$cls" && jar xf "$j" && rm -rf META-INF)
    done
    touch "$dir/.done" "$cls/.aar-$name"
  fi
}
for aar in "$OUT"/aar-files/main/*.aar; do [ -e "$aar" ] && unpack "$aar" "$OUT/classes"; done
for aar in "$OUT"/aar-files/all/*.aar; do
  [ -e "$aar" ] || continue
  [ -e "$OUT/aar-files/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$OUT/test-classes"
done

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=(com.priteren)
for d in "$OUT"/aars/*/; do
  [ -e "$OUT/aar-files/main/$(basename "$d").aar" ] || continue   # the app's AARs only
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS+=("$pkg")
  [ -d "$d/res" ] && RES_ARGS+=(-S "$d/res")
  [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && RES_ARGS+=(-A "$d/assets")   # e.g. pdfbox's fonts
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$GEN" -F "$OUT/resources.ap_" \
  --extra-packages "$EXTRA"
