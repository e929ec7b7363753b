#!/usr/bin/env bash
# Android resource/AAR step for a Maven build without Android SDK or Gradle.
# Run by exec-maven-plugin in generate-sources, after dependency:list has written target/android/aars.txt
# (every AAR of the project, direct and transitive, with its absolute path in ~/.m2).
#  1. unpacks each AAR to target/aar/<file>/ and its classes.jar (+ libs/*.jar) into target/classes,
#     which every later compiler (kotlinc, kapt, javac) and surefire has on its class path;
#  2. rewrites the few aapt2-only constructs in AAR values/*.xml that Debian's aapt (1) rejects;
#  3. runs aapt once over src/main/res + all AAR res (overlays):
#       target/generated-sources/r/<app package>/R.java  (all resources, final ids)
#       target/android/R.txt                             (same symbols, text)
#       target/android/resources.ap_                     (binary resources + manifest for Robolectric)
#  4. writes R.java for each AAR package with only the symbols in that AAR's R.txt, with the app's ids;
#  5. writes target/test-classes/com/android/tools/test_config.properties for Robolectric;
#  6. copies src/main/java, less the files listed in build/excluded.txt, to target/java, which the compilers read.
# Usage: android-prep.sh <target dir> <app package> <android-all jar>
# Needs: aapt, android-framework-res (Debian), unzip, perl, awk, a JDK (javap).
set -euo pipefail
TARGET=$(realpath "$1"); PKG=$2; ANDROID_ALL=${3:-}
BASE=$(pwd)
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
LIST=$TARGET/android/aars.txt
EXPLODED=$TARGET/aar; CLASSES=$TARGET/classes; GEN=$TARGET/generated-sources/r; OUT=$TARGET/android

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }
[ -f "$LIST" ] || { echo "android-prep: $LIST missing (dependency:list must run first)" >&2; exit 1; }

mkdir -p "$EXPLODED" "$CLASSES/META-INF" "$OUT"

# Debian's framework-res.apk is Android 10 (API 29); AndroidX >= core 1.7 / material >= 1.5 reference newer
# framework resources (android:attr/lStar, @android:color/system_neutral1_600, ...). aapt cannot read the
# android-all jar's resources.arsc (API 35 encoding), so build a small second "android" package holding every
# public resource of android-all's android.R that framework-res.apk lacks, with the same ids, and give both
# to aapt with -I. Only names and ids matter: at test time Robolectric uses the real API 35 framework.
EXTRA=$OUT/framework-extra.apk
if [ -n "$ANDROID_ALL" ] && { [ ! -f "$EXTRA" ] || [ "$ANDROID_ALL" -nt "$EXTRA" ] || [ "$0" -nt "$EXTRA" ]; }; then
  X=$OUT/framework-extra; rm -rf "$X"; mkdir -p "$X/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$X/AndroidManifest.xml"
  "$AAPT" dump resources "$FRAMEWORK_RES" \
    | sed -n 's/^ *spec resource 0x[0-9a-f]* android:\([a-z]*\)\/\([^:]*\): .*/\1 \2/p' | tr . _ > "$X/have.txt"
  # shellcheck disable=SC2046
  javap -constants -cp "$ANDROID_ALL" $(unzip -Z1 "$ANDROID_ALL" 'android/R$*.class' | sed -n 's|^android/R\$\([a-z_]*\)\.class$|android.R$\1|p') \
    | awk '/^public final class android\.R\$/ { t = $4; sub(/^android\.R\$/, "", t); next }
           /public static final int [A-Za-z0-9_]+ = -?[0-9]+;/ { v = $7; sub(/;$/, "", v); print t, $5, v }' \
    | awk -v dir="$X/res/values" '
      NR == FNR { have[$1 " " $2] = 1; next }
      ($1 " " $2) in have { next }
      { t = $1; n = $2; id = sprintf("0x%08x", $3); d = ""
        if (t == "attr")          d = "<attr name=\"" n "\" format=\"reference|string|integer|boolean|color|float|dimension|fraction\"/>"
        else if (t == "color")    d = "<color name=\"" n "\">#ff000000</color>"
        else if (t == "dimen")    d = "<dimen name=\"" n "\">0dp</dimen>"
        else if (t == "string")   d = "<string name=\"" n "\">" n "</string>"
        else if (t == "bool")     d = "<bool name=\"" n "\">false</bool>"
        else if (t == "integer")  d = "<integer name=\"" n "\">0</integer>"
        else if (t == "id")       d = "<item type=\"id\" name=\"" n "\"/>"
        else if (t == "drawable") d = "<drawable name=\"" n "\">#00000000</drawable>"
        else if (t == "array")    d = "<array name=\"" n "\"/>"
        if (d == "") next
        pub = pub "  <public type=\"" t "\" name=\"" n "\" id=\"" id "\"/>\n"; defs = defs "  " d "\n" }
      END { h = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n"
            printf "%s%s</resources>\n", h, pub > (dir "/public.xml"); printf "%s%s</resources>\n", h, defs > (dir "/values.xml") }
    ' "$X/have.txt" -
  "$AAPT" package -f -x -M "$X/AndroidManifest.xml" -S "$X/res" -F "$EXTRA"
fi
fw_args=(-I "$FRAMEWORK_RES"); [ -f "$EXTRA" ] && fw_args+=(-I "$EXTRA")
rm -rf "$GEN"; mkdir -p "$GEN"

res_args=(-S "$BASE/src/main/res")
asset_args=()
[ -d "$BASE/src/main/assets" ] && asset_args+=(-A "$BASE/src/main/assets")
rtxt=()          # "package<TAB>R.txt" for every AAR with symbols

# dependency:list lines look like "   group:artifact:aar[:classifier]:version:scope:/abs/path.aar"
for aar in $(sed -n 's/^ *[^ ]*:aar:[^ ]*:\(\/[^ ]*\.aar\).*$/\1/p' "$LIST"); do
  name=$(basename "$aar" .aar)
  dir=$EXPLODED/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ] || [ "$0" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -qq -o "$aar" -d "$dir"
    # AAR values/*.xml are written for aapt2; make them acceptable to aapt (1):
    #  <id name="x"/>                      -> <item type="id" name="x"/>
    #  <attr format="f" name="android:x"/> -> <attr name="android:x"/>  (a framework attr's format is fixed)
    #  <dimen name="x">30%</dimen>         -> <item type="dimen" name="x" format="fraction">30%</item>
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
        s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id\s+name="([^"]+)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*</dimen>}{<item type="dimen" name="$1" format="fraction">$2</item>}g;
        if (/<attr\b[^>]*name="android:/) { s{\s+format="[^"]*"}{}g; }'
      # <macro name="m">v</macro> (aapt2 only, e.g. material >= 1.7): expand @macro/m to v, drop the macros
      if grep -rqs '<macro ' "$dir/res"; then
        find "$dir/res" -name '*.xml' -print0 | xargs -0 perl -e '
          my %m; my %txt;
          for my $f (@ARGV) { local $/; open my $h, "<", $f or die; $txt{$f} = <$h>; close $h;
            $m{$1} = $2 while $txt{$f} =~ m{<macro\s+name="([^"]+)"\s*>(.*?)</macro>}gs; }
          for my $f (@ARGV) { my $c = $txt{$f};
            $c =~ s{\s*<macro\s+name="[^"]+"\s*>.*?</macro>}{}gs;
            for (1..3) { $c =~ s{\@macro/([A-Za-z0-9_.]+)}{exists $m{$1} ? $m{$1} : "\@macro/$1"}ge }
            if ($c ne $txt{$f}) { open my $h, ">", $f or die; print $h $c; close $h } }'
      fi
    fi
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$CLASSES" -x 'META-INF/*.kotlin_module' 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' 2>/dev/null \
      || [ $? -eq 11 ]   # 11 = an -x pattern matched nothing
    # Kotlin module files share names across AARs (e.g. META-INF/core_release.kotlin_module): keep each
    for km in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
      unzip -p "$jar" "$km" > "$CLASSES/META-INF/${name}--$(basename "$jar" .jar)--$(basename "$km")"
    done
  done
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  [ -d "$dir/assets" ] && asset_args+=(-A "$dir/assets")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && [ "$pkg" != "$PKG" ] && [ -s "$dir/R.txt" ]; then rtxt+=("$pkg	$dir/R.txt"); fi
done

# aapt (1) rejects forward references (@id/x before @+id/x in the same file), which aapt2 allows:
# pre-declare every @+id/ of every res dir in a generated, lowest-priority overlay.
IDS=$OUT/ids-res/values; mkdir -p "$IDS"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  for ((i=1; i<${#res_args[@]}; i+=2)); do grep -rhoE '@\+id/[A-Za-z0-9_.]+' "${res_args[$i]}" --include='*.xml' || true; done \
    | sed 's|@+id/||' | sort -u | sed 's|.*|  <item type="id" name="&"/>|'
  echo '</resources>'; } > "$IDS/ids.xml"
res_args+=(-S "$OUT/ids-res")

# the help-desk SDK's code reads its resources through com.melvinia.beacon.ui.R
"$AAPT" package -f -m --auto-add-overlay --extra-packages com.melvinia.beacon.ui \
  -M "$MANIFEST" "${fw_args[@]}" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$GEN" --output-text-symbols "$OUT" -F "$OUT/resources.ap_"

# One R class per AAR package, holding the symbols of its R.txt with the ids the app's resources got
# (what the Android Gradle plugin does; far smaller than aapt's --extra-packages copies of everything).
npk=0
for p in $(printf '%s\n' "${rtxt[@]}" | cut -f1 | sort -u); do
  files=$(printf '%s\n' "${rtxt[@]}" | awk -F'\t' -v p="$p" '$1 == p { print $2 }')
  mkdir -p "$GEN/${p//.//}"
  # shellcheck disable=SC2086
  awk -v pkg="$p" '
    FNR == NR { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); jt[k] = $1; val[k] = v; next }
    { k = $2 " " $3
      if (!(k in val)) next   # symbol of an older/other version of a dependency: not in the app, skipped
      if (seen[k]++) next
      if (!($2 in hast)) { hast[$2] = 1; order[++n] = $2 }
      body[$2] = body[$2] "    public static final " jt[k] " " $3 " = " val[k] ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }
  ' "$OUT/R.txt" $files > "$GEN/${p//.//}/R.java"
  npk=$((npk + 1))
done

mkdir -p "$TARGET/test-classes/com/android/tools"
cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=$PKG
PROPS
# The files of src/main/java that do not compile yet are listed, one path under src/main/java a line, in
# build/excluded.txt; the compilers read a copy of the tree without them. A line "path  # why" keeps a file
# out on purpose (e.g. the second copy of a class that stands twice).
rm -rf "$TARGET/java"; cp -r "$BASE/src/main/java" "$TARGET/java"
nex=0
while IFS= read -r f; do
  f=${f%%#*}; f=${f%"${f##*[! ]}"}   # "path  # why": a file kept out on purpose says why
  [ -n "$f" ] || continue
  rm -f "$TARGET/java/$f"; nex=$((nex + 1))
done < "$BASE/build/excluded.txt"
echo "android-prep: $nex files of src/main/java left out (build/excluded.txt)"
echo "android-prep: $(grep -c ':aar:' "$LIST") AARs; R for $PKG + $npk AAR packages; $OUT/resources.ap_"
