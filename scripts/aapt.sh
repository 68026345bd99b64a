#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks each AAR dependency
# (its classes into target/classes, its resources for aapt) and runs Debian's aapt to make the
# R classes (target/generated-sources/r) and the resource apk that Robolectric loads.
# Arguments: the AARs joined by ':' (dependency:build-classpath), the framework-res.apk to link against.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=$1 framework=$2
res=(-S src/main/res -S stubs/res)
pkgs=ej.smart.battery.monitor.app:com.android.tu.loadingdialog
mkdir -p target/classes target/generated-sources/r
IFS=: read -ra list <<<"$aars"
for aar in "${list[@]}"; do
  dir=target/aars/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes; fi
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not know the aapt2 shorthand <id name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$framework" \
  -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$pkgs"
