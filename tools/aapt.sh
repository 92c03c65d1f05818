#!/usr/bin/env bash
# Compile app + AAR resources with Debian's aapt (v1) into a resource apk and R.java files,
# and write Robolectric's test_config.properties pointing at them.
# usage: tools/aapt.sh <basedir> <build-dir> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; FW=$3
AARS=$OUT/aars; GEN=$OUT/generated-sources/r; APK=$OUT/resources/resources.ap_
CFG=$OUT/generated-test-resources/robolectric/com/android/tools
command -v aapt >/dev/null || { echo "aapt missing: run tools/install-debian-deps.sh" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: run tools/install-debian-deps.sh" >&2; exit 1; }
rm -rf "$GEN" "$(dirname "$APK")"; mkdir -p "$GEN" "$(dirname "$APK")" "$CFG" "$OUT/aar-res"
# unzip each AAR into aars/<name>/, then its classes.jar and libs/*.jar into target/classes
CLASSES=$OUT/classes; mkdir -p "$CLASSES" "$AARS"
for f in "$OUT"/aar-files/*.aar; do
  d="$AARS/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$CLASSES" && jar xf "$j"); done
  fi
done
rm -f "$CLASSES/META-INF/MANIFEST.MF" "$CLASSES/module-info.class"
S_ARGS=(-S "${RES_DIR:-$BASE/src/main/res}"); PKGS=()
for d in "$AARS"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # copy, then drop references to framework attrs newer than Debian's framework-res (API 29)
    r="$OUT/aar-res/$(basename "$d")"; rm -rf "$r"; cp -r "$d/res" "$r"
    S_ARGS+=(-S "$r")
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
python3 "$BASE/tools/aar_res_filter.py" "$OUT"/aar-res/*
# packages whose R.java is hand-written in src/main/java must not be generated again (javac/kotlinc: duplicate class)
KEEP=(); for p in $(printf '%s\n' "${PKGS[@]}" | sort -u); do
  [ -f "$OUT/src-sync/${p//.//}/R.java" ] && { echo "aapt: keeping hand-written $p.R" >&2; continue; }; KEEP+=("$p"); done
EXTRA=$(printf '%s\n' "${KEEP[@]}" | paste -sd: -)
# assets: the app's own, then the AARs' (e.g. pdfbox's fonts and cmaps), merged into one folder as the Android build does
ASSETS=$OUT/merged-assets; rm -rf "$ASSETS"; mkdir -p "$ASSETS"
[ -d "$BASE/src/main/assets" ] && cp -r "$BASE/src/main/assets/." "$ASSETS/"
for d in "$AARS"/*/; do [ -d "$d/assets" ] && cp -rn "$d/assets/." "$ASSETS/"; done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${S_ARGS[@]}" \
  -J "$GEN" -F "$APK" ${EXTRA:+--extra-packages "$EXTRA"} ${AAPT_EXTRA_ARGS:-} \
  -A "$ASSETS"
# styleable fields for framework attrs that framework-res 29 lacks (removed by aar_res_filter.py):
# alias X_android_lStar to the library's own X_lStar so the AAR bytecode finds the field
find "$GEN" -name R.java -print0 | xargs -0 sed -i -E \
  's/^( *)public static final int ([A-Za-z0-9_]+)_lStar = ([0-9]+);$/&\n\1public static final int \2_android_lStar = \3;/'
cat > "$CFG/test_config.properties" <<P
android_resource_apk=$APK
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.dorderio.businesscards
P
echo "aapt: $(find "$GEN" -name R.java | wc -l) R.java files, apk $(stat -c %s "$APK") bytes"
