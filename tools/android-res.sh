#!/usr/bin/env bash
# Android build step run by Maven (antrun, generate-sources):
#  1. unpacks each AAR; its classes go into target/classes (test-only AARs into target/test-classes);
#  2. rewrites the library res/ that aapt v1 rejects, stages the app's res/ (navigation/ becomes xml/);
#  3. links everything with aapt v1 into target/android/resources.ap_ and R.java for the app;
#  4. writes an R.java for each library package, holding that library's symbols with the app's ids;
#  5. lists the Kotlin and Java sources that are in the build (tools/excluded.txt names those that are not).
set -euo pipefail
B=${BASEDIR:-$(pwd)}
PKG=${APP_PACKAGE:-play.me.hihello.app}
T=$B/target
A=$T/aar
OUT=$T/android
GEN=$T/generated-sources/aapt
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$A" "$OUT" "$T/classes" "$T/test-classes"

aapt1_fixups() {  # $1: an unpacked AAR's res/ directory
  local res=$1
  find "$res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s/<id\s+name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/(<attr\s+name="android:[^"]+")\s+format="[^"]*"/$1/g;
    s/<attr\s+format="[^"]*"\s+(name="android:[^"]+")/<attr $1/g;'
  find "$res" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' -o -path '*/navigation*/*.xml' \) -print0 |
    xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'
}

# 1. unpack the AARs
unpack() {  # $1: aar file, $2: where its classes go
  local aar=$1 dest=$2 d
  d=$A/$(basename "$aar" .aar)
  if [ ! -f "$d/.unpacked" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    [ -d "$d/res" ] && aapt1_fixups "$d/res"
    touch "$d/.unpacked"
  fi
  if [ ! -f "$d/.classes" ]; then
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'; done
    touch "$d/.classes"
  fi
}
LIBS=()
for aar in "$T"/aars/*.aar; do [ -f "$aar" ] || continue; unpack "$aar" "$T/classes"; LIBS+=("$A/$(basename "$aar" .aar)"); done
for aar in "$T"/aars-test/*.aar; do
  [ -f "$aar" ] || continue
  [ -f "$T/aars/$(basename "$aar")" ] && continue
  unpack "$aar" "$T/test-classes"
done

# 2. stage the app's res/
rm -rf "$OUT/res"; mkdir -p "$OUT/res"
if [ -d "$B/src/main/res" ]; then cp -r "$B/src/main/res/." "$OUT/res/"; fi
aliases=""
for nav in "$OUT"/res/navigation*; do
  [ -d "$nav" ] || continue
  xml=$OUT/res/xml${nav##*/navigation}
  mkdir -p "$xml"
  for f in "$nav"/*.xml; do
    n=$(basename "$f" .xml); mv "$f" "$xml/"
    aliases="$aliases    <item type=\"navigation\" name=\"$n\">@xml/$n</item>\n"
  done
  rmdir "$nav"
done
if [ -n "$aliases" ]; then
  mkdir -p "$OUT/res/values"
  printf '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%b</resources>\n' "$aliases" > "$OUT/res/values/zz_navigation_aliases.xml"
fi
find "$OUT/res" \( -path '*/layout*/*.xml' -o -path '*/menu*/*.xml' -o -path '*/xml*/*.xml' \) -print0 |
  xargs -0 -r perl -pi -e 's/"\@id\//"\@+id\//g'

# 3. link
rm -rf "$GEN"; mkdir -p "$GEN"
args=(package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -I "$FW" -S "$OUT/res")
for d in "${LIBS[@]}"; do
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then args+=(-S "$d/res"); fi
done
[ -d "$B/src/main/assets" ] && args+=(-A "$B/src/main/assets")
args+=(-J "$GEN" --output-text-symbols "$OUT" -F "$OUT/resources.ap_")
aapt "${args[@]}"

# 4. an R class for each library package
for d in "${LIBS[@]}"; do
  [ -f "$d/R.txt" ] && [ -s "$d/R.txt" ] || continue
  lp=$(perl -ne 'if (/package="([^"]+)"/) { print $1; exit }' "$d/AndroidManifest.xml")
  [ -n "$lp" ] && [ "$lp" != "$PKG" ] || continue
  dir=$GEN/${lp//.//}
  [ -f "$dir/R.java" ] && continue
  mkdir -p "$dir"
  awk -v pkg="$lp" '
    FNR == NR { key = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[key] = v; typ[key] = $1; next }
    { key = $2 " " $3; if (!(key in val) || seen[key]++) next; cls[$2] = cls[$2] "    public static final " typ[key] " " $3 " = " val[key] ";\n" }
    END {
      print "/* Written by tools/android-res.sh from the app R.txt. */\npackage " pkg ";\n\npublic final class R {"
      for (c in cls) { print "  public static final class " c " {\n" cls[c] "  }" }
      print "}"
    }' "$OUT/R.txt" "$d/R.txt" | perl -pe 's/= \{ (.*) \};/= { $1 };/' > "$dir/R.java"
done

# 5. the sources in the build
EXCL=$B/tools/excluded.txt
{
  for root in "$B/src/main/java" "$B/stubs"; do
    [ -d "$root" ] || continue
    (cd "$root" && find . \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) | while read -r f; do
      skip=0
      if [ -f "$EXCL" ]; then
        while read -r e; do
          e=${e%%#*}; e=${e%"${e##*[![:space:]]}"}; [ -n "$e" ] || continue
          case "$e" in */) [[ "$f" == "$e"* ]] && skip=1 ;; *) [ "$f" == "$e" ] && skip=1 ;; esac
        done < "$EXCL"
      fi
      [ $skip = 1 ] || echo "$root/$f"
    done
  done
  find "$GEN" -name '*.java'
} > "$OUT/kotlin-sources.txt"
