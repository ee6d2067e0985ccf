#!/bin/sh
# usage: aar-prep.sh <dir with *.aar> <classes out dir> <test classes out dir> <generated R src dir>
# Unpacks each AAR's classes.jar into the classes dir (Robolectric's own AARs into the test classes dir)
# and writes one R.java per AAR (package from its manifest, ids from its R.txt, made unique, 0x7f-prefixed).
set -e
AARS=$(cd "$1" && pwd); mkdir -p "$2" "$3" "$4"; CLS=$(cd "$2" && pwd); TCLS=$(cd "$3" && pwd); OUT=$(cd "$4" && pwd)
n=0
for a in "$AARS"/*.aar; do
  d="${a%.aar}"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$a" classes.jar R.txt AndroidManifest.xml 2>/dev/null || true)
  case "$(basename "$a")" in monitor-*|espresso-*) dest="$TCLS";; *) dest="$CLS";; esac
  [ -f "$d/classes.jar" ] && (cd "$dest" && jar xf "$d/classes.jar" && rm -rf META-INF/versions META-INF/*.kotlin_module 2>/dev/null || true)
  [ -s "$d/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2); [ -n "$pkg" ] || continue
  n=$((n+1)); dir="$OUT/$(echo "$pkg" | tr . /)"; mkdir -p "$dir"
  awk -v pkg="$pkg" -v base=$n '
    BEGIN { printf "package %s;\npublic final class R {\n", pkg }
    { t=$2; if (!(t in seen)) { seen[t]=1; types[++nt]=t } }
    $1=="int" && $2!="styleable" { v=sprintf("0x%08x", 2130706432 + base*65536 + (ti[t]?ti[t]:(ti[t]=++nti))*4096 + (++cnt[t])); body[t]=body[t] sprintf("    public static int %s = %s;\n", $3, v); next }
    $1=="int" && $2=="styleable" { body[t]=body[t] sprintf("    public static int %s = %s;\n", $3, $4); next }
    $1=="int[]" { line=$0; sub(/^[^{]*\{/, "", line); sub(/\}.*$/, "", line); body[t]=body[t] sprintf("    public static int[] %s = {%s};\n", $3, line); next }
    END { for (i=1;i<=nt;i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]; print "}" }
  ' "$d/R.txt" > "$dir/R.java"
done
