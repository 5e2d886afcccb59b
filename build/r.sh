#!/usr/bin/env bash
# Makes R and the resource table with Debian's aapt, and puts each AAR's classes on the class path.
# Runs in generate-sources, after maven-dependency-plugin copied the AARs into target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/classes target/generated-sources/r
res=() pkgs=()
for f in target/aars/*.aar; do
  aar=${f%.aar}
  [[ -d $aar ]] || unzip -qo "$f" -d "$aar"
done
for aar in target/aars/*/; do
  [[ -f $aar/AndroidManifest.xml ]] || continue
  [[ -f $aar/classes.jar ]] && unzip -qo "$aar/classes.jar" -d target/classes
  [[ -d $aar/res ]] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [[ -n $pkg ]] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r -F target/ezprice2.ap_ --extra-packages "$extra"
# The project keeps its own ez.ezprice2.Manifest; drop the one aapt makes from the manifest.
rm -f target/generated-sources/r/ez/ezprice2/Manifest.java
