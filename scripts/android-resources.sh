#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by exec-maven-plugin in generate-sources.
#  1. unpack every AAR that maven-dependency-plugin listed (target/android/*-aars.txt);
#     classes.jar and libs/*.jar go into target/classes (test-only AARs into target/test-classes),
#     so both compilers and surefire see them with no further set-up;
#  2. aapt packages the app's res (plus a public.xml made from the hand-written R.java, so the
#     packaged ids are exactly R.java's) together with every AAR's res into target/android/resources.ap_;
#  3. every library package gets an R class holding the symbols of its own R.txt, with aapt's ids;
#  4. the hand-written R.java is checked against aapt's symbol table;
#  5. Robolectric's com/android/tools/test_config.properties is written.
set -euo pipefail
shopt -u patsub_replacement 2>/dev/null || true
: "${BASEDIR:?}" "${BUILD_DIR:?}" "${APP_PACKAGE:?}" "${FRAMEWORK_RES:?}" "${MIN_SDK:?}" "${TARGET_SDK:?}"
# API level of Debian's framework-res.apk: resource dirs qualified -vNN for a newer level are dropped.
FRAMEWORK_API=${FRAMEWORK_API:-29}

AND=$BUILD_DIR/android
AARS=$AND/aar
CLASSES=$BUILD_DIR/classes
TEST_CLASSES=$BUILD_DIR/test-classes
GEN_R=$BUILD_DIR/generated-sources/android-r
TEST_CFG=$BUILD_DIR/generated-test-resources/robolectric/com/android/tools
APP_RES=$AND/res-app
APP_R=$BASEDIR/src/main/java/${APP_PACKAGE//.//}/R.java
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
ASSETS=$BASEDIR/src/main/assets

mkdir -p "$AARS" "$CLASSES" "$TEST_CLASSES" "$TEST_CFG"
LOG=$AND/android-resources.log   # what was dropped or aliased, and library symbols with no resource
: > "$LOG"
rm -rf "$GEN_R" "$APP_RES" "$AND/aapt-r"
mkdir -p "$AND/aapt-r"

# build-classpath writes one line of ':'-separated paths, in the POM's declaration order
list() { tr ':' '\n' < "$1" | sed '/^[[:space:]]*$/d'; }
mapfile -t MAIN_AARS < <(list "$AND/main-aars.txt")
mapfile -t ALL_AARS < <(list "$AND/test-aars.txt")

# .../<group-last>/<artifact>/<version>/<artifact>-<version>.aar -> <group-last>.<artifact>-<version>
aar_name() { local v a g; v=$(dirname "$1"); a=$(dirname "$v"); g=$(dirname "$a"); echo "$(basename "$g").$(basename "$1" .aar)"; }

# Drops, in place, attributes android:x="..." whose x the framework does not know (aapt rejects
# them); each drop is logged to $2. $1 lists the files, one a line.
strip_unknown_attrs() {
  local files=$1 logf=$2 f
  [ -s "$files" ] || return 0
  tr '\n' '\0' < "$files" | xargs -0 awk -v known="$FRAMEWORK_ATTRS" -v logf="$logf" '
    BEGIN { while ((getline l < known) > 0) k[l] = 1 }
    FNR == 1 { if (out != "") close(out); out = FILENAME ".tmp"; printf "" > out }
    { o = ""; rest = $0
      while (match(rest, /[ \t]*android:[A-Za-z0-9_]+="[^"]*"/)) {
        a = substr(rest, RSTART, RLENGTH); n = a; sub(/^[ \t]*android:/, "", n); sub(/=.*/, "", n)
        o = o substr(rest, 1, RSTART - 1) ((n in k) ? a : ""); rest = substr(rest, RSTART + RLENGTH)
        if (!(n in k)) print "dropped android:" n " from " FILENAME >> logf }
      print o rest > out }'
  while read -r f; do if [ -f "$f.tmp" ]; then mv "$f.tmp" "$f"; fi; done < "$files"
}

# Rewrites an unpacked AAR's res/ (written for aapt2 and a newer framework) so that aapt (v1) with
# the API-$FRAMEWORK_API framework takes it:
#  - drops resource dirs qualified for a newer API level (-v30 and up);
#  - <id name="x"/> (aapt2 only) becomes <item type="id" name="x"/>;
#  - a format on a framework attr inside a declare-styleable (<attr format=".." name="android:x"/>)
#    is dropped, since aapt (v1) takes it as a second definition;
#  - <dimen name="x">30%</dimen> becomes <item name="x" type="dimen">30%</item>;
#  - framework attrs unknown to that framework (android:lStar, ...) are dropped from
#    declare-styleables and styles (the library R then aliases S_android_x to S_x, see below),
#    and from the attributes of all other xml files;
#  - <macro> (aapt2 only) is expanded where it is used and removed;
#  - "@id/x" in layouts and other xml becomes "@+id/x" (aapt (v1) takes no forward references).
aapt1_compat() {
  local res=$1 q lvl macros
  for q in "$res"/*-v[0-9]*; do
    [ -d "$q" ] || continue
    lvl=${q##*-v}
    if [[ $lvl =~ ^[0-9]+$ ]] && (( lvl > FRAMEWORK_API )); then
      echo "dropped dir ${q#"$res"/} of $res" >> "$res/../aapt1-compat.log"; rm -rf "$q"
    fi
  done
  macros=$(mktemp)
  find "$res" -path '*/values*/*.xml' -exec cat {} + \
    | sed -n 's#.*<macro name="\([A-Za-z0-9_.]*\)">\(.*\)</macro>.*#\1 \2#p' \
    | while read -r name value; do
        value=${value//\\/\\\\}; value=${value//&/\\&}; value=${value//#/\\#}
        printf 's#@macro/%s\\b#%s#g\n' "$name" "$value"
      done > "$macros"
  find "$res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)" ?/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item name="\1" type="dimen">\2</item>#g' \
    -e '/<macro name=.*<\/macro>/d' {} +
  # framework attrs newer than the framework: dropped from styleables and styles
  find "$res" -path '*/values*/*.xml' | while read -r f; do
    awk -v known="$FRAMEWORK_ATTRS" -v logf="$res/../aapt1-compat.log" '
      BEGIN { while ((getline l < known) > 0) k[l] = 1 }
      skip { if ($0 ~ /<\/item>/) skip = 0; next }
      match($0, /<(attr|item) name="android:[A-Za-z0-9_]+"/) {
        a = substr($0, RSTART, RLENGTH); sub(/.*android:/, "", a); sub(/"$/, "", a)
        if (!(a in k)) {
          print "dropped android:" a " from " FILENAME >> logf
          if ($0 ~ /<item/ && $0 !~ /<\/item>/) skip = 1
          next
        }
      }
      { print }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
  done
  # ... and from the attributes of every other xml file (layouts, drawables, colors, ...)
  find "$res" -name '*.xml' ! -path '*/values*' > "$res/../xml-files.txt"
  strip_unknown_attrs "$res/../xml-files.txt" "$res/../aapt1-compat.log"
  # aapt2 takes @id/x before the @+id/x that makes it, aapt (v1) does not
  find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  if [ -s "$macros" ]; then
    # a macro may name another one: expand a few times over
    for _ in 1 2 3; do find "$res" -name '*.xml' -exec sed -i -f "$macros" {} +; done
  fi
  rm -f "$macros"
}

unpack() { # $1 = aar, $2 = classes dir
  local aar=$1 dest=$2 dir stamp
  dir=$AARS/$(aar_name "$aar")
  # redone when the AAR or this script is newer than the last unpacking
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ] || [ "${BASH_SOURCE[0]}" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && aapt1_compat "$dir/res"
    touch "$dir/.unpacked"
  fi
  stamp=$dest/.aar-classes/$(aar_name "$aar")
  if [ ! -f "$stamp" ] || [ "$aar" -nt "$stamp" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    mkdir -p "$(dirname "$stamp")" && touch "$stamp"
  fi
  echo "$dir"
}

# the public framework attrs that aapt knows
FRAMEWORK_ATTRS=$AND/framework-attrs.txt
if [ ! -s "$FRAMEWORK_ATTRS" ] || [ "$FRAMEWORK_RES" -nt "$FRAMEWORK_ATTRS" ]; then
  aapt dump resources "$FRAMEWORK_RES" | sed -n 's#.*spec resource 0x[0-9a-f]* android:attr/\([A-Za-z0-9_]*\).*#\1#p' \
    | sort -u > "$FRAMEWORK_ATTRS"
fi

RES_ARGS=()
LIB_DIRS=()
for aar in "${MAIN_AARS[@]}"; do
  dir=$(unpack "$aar" "$CLASSES")
  LIB_DIRS+=("$dir")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then RES_ARGS+=(-S "$dir/res"); fi
done
for aar in "${ALL_AARS[@]}"; do
  case " ${MAIN_AARS[*]} " in *" $aar "*) continue ;; esac
  unpack "$aar" "$TEST_CLASSES" > /dev/null
done

# The app's res, plus values/public.xml pinning every id of the hand-written R.java. The app's
# own res goes through the same rewriting, and what it loses is shown.
cp -r "$BASEDIR/src/main/res" "$APP_RES"
rm -f "$AND/aapt1-compat.log"
aapt1_compat "$APP_RES"
if [ -s "$AND/aapt1-compat.log" ]; then
  sed "s#$APP_RES#src/main/res#g; s#^#app res: #" "$AND/aapt1-compat.log" >&2
  cat "$AND/aapt1-compat.log" >> "$LOG"
fi
awk -v resdir="$BASEDIR/src/main/res" '
  BEGIN {   # resource names with "." (styles) become "_" in R: map them back
    cmd = "cat " resdir "/values*/*.xml 2>/dev/null"
    while ((cmd | getline l) > 0) while (match(l, /name="[^"]+"/)) {
      n = substr(l, RSTART + 6, RLENGTH - 7); f = n; gsub(/[.:-]/, "_", f); real[f] = n; l = substr(l, RSTART + RLENGTH) }
    close(cmd); print "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>"
  }
  /static final class [a-z_]+/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t) }
  /public static int [A-Za-z0-9_]+ *= *0x/ {
    n = $0; sub(/.*int /, "", n); sub(/ *=.*/, "", n); v = $0; sub(/.*= */, "", v); sub(/;.*/, "", v)
    # an id that only a layout makes (@+id/x) is not yet known when aapt checks public.xml
    if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n
    printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, (n in real ? real[n] : n), v }
  END { print "</resources>" }' "$APP_R" > "$APP_RES/values/public.xml"

# The manifest, less attributes that the framework does not know (android:dataExtractionRules,
# android:enableOnBackInvokedCallback, ...): aapt rejects them, and Robolectric reads this copy.
cp "$MANIFEST" "$AND/AndroidManifest.xml"
echo "$AND/AndroidManifest.xml" > "$AND/manifest-file.txt"
rm -f "$AND/manifest.log"
strip_unknown_attrs "$AND/manifest-file.txt" "$AND/manifest.log"
if [ -s "$AND/manifest.log" ]; then sed "s# from .*##; s#^#manifest: #" "$AND/manifest.log" >&2; fi
# minSdk and targetSdk come from the pom, as a build file gives them: Robolectric reads them here.
sed -i "s#<application#<uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\" />\n    &#" "$AND/AndroidManifest.xml"

ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
aapt package -f --auto-add-overlay --non-constant-id \
  -M "$AND/AndroidManifest.xml" -I "$FRAMEWORK_RES" -S "$APP_RES" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -F "$AND/resources.ap_" -J "$AND/aapt-r" --output-text-symbols "$AND"
# (aapt writes R.txt only beside an R.java; that R.java, of the app's package, is not compiled:
#  the app keeps its hand-written R.java)

# Check the hand-written R.java against what aapt assigned.
awk 'FNR == NR { if ($1 == "int") id[$2 " " $3] = $4; next }
  /static final class [a-z_]+/ { t = $0; sub(/.*class /, "", t); sub(/[ {].*/, "", t) }
  /public static int [A-Za-z0-9_]+ *= *0x/ {
    n = $0; sub(/.*int /, "", n); sub(/ *=.*/, "", n); v = $0; sub(/.*= */, "", v); sub(/;.*/, "", v)
    if (tolower(id[t " " n]) != tolower(v)) { printf "R.java: %s.%s = %s but aapt gave %s\n", t, n, v, id[t " " n] > "/dev/stderr"; bad = 1 } }
  END { exit bad }' "$AND/R.txt" "$APP_R"

# One R class per library package, holding that library's own symbols (its R.txt) with aapt's ids.
declare -A DONE=()
for dir in "${LIB_DIRS[@]}"; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && [ -z "${DONE[$pkg]:-}" ] || continue
  DONE[$pkg]=1
  out=$GEN_R/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" -v lib="$(basename "$dir")" '
    FNR == NR { k = $2 " " $3; if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); val[k] = v } else val[k] = $4; next }
    { k = $2 " " $3
      if (!(k in val) && $2 == "styleable" && $3 ~ /_android_/) {
        # a framework attr dropped by aapt1_compat: read the app-namespace twin instead
        twin = $3; sub(/_android_/, "_", twin)
        if (("styleable " twin) in val) { val[k] = val["styleable " twin]; print "note: " lib ": styleable " $3 " = " twin > "/dev/stderr" } }
      if (!(k in val)) { print "warning: " lib ": " k " not in resources.ap_" > "/dev/stderr"; next }
      if (!($2 in body)) order[++nt] = $2
      body[$2] = body[$2] sprintf("    public static %s %s = %s;\n", $1, $3, val[k]) }
    END { print "package " pkg ";\n\npublic final class R {\n  private R() {}"
      for (i = 1; i <= nt; i++) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", order[i], order[i], body[order[i]]
      print "}" }' "$AND/R.txt" "$dir/R.txt" > "$out" 2>> "$LOG"
done

cat > "$TEST_CFG/test_config.properties" <<CFG
android_merged_manifest=$AND/AndroidManifest.xml
android_merged_assets=$ASSETS
android_resource_apk=$AND/resources.ap_
android_custom_package=$APP_PACKAGE
CFG

find "$AARS" -name aapt1-compat.log -exec cat {} + >> "$LOG"
echo "android-resources: $(ls "$GEN_R" -R | grep -c '^R.java$') library R classes;" \
  "$(grep -c '^dropped dir' "$LOG") res dirs for API > $FRAMEWORK_API and $(grep -c '^dropped android:' "$LOG") framework attrs dropped," \
  "$(grep -c '^note' "$LOG") styleable aliases," \
  "$(grep -c '^warning' "$LOG") library symbols with no resource (see $LOG)"
