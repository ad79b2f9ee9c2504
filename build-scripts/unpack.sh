#!/bin/bash
# Unpack each AAR and put its classes.jar and libs/*.jar into the main or test class output.
set -euo pipefail
for kind in main test; do
  out=target/classes; [ $kind = test ] && out=target/test-classes
  mkdir -p "$out"; out=$(cd "$out" && pwd)
  for aar in target/aar-files/$kind/*.aar; do
    [ -e "$aar" ] || continue
    d=target/aars/$kind/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$OLDPWD/$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && (cd "$out" && jar xf "$OLDPWD/$j")
    done
  done
  rm -f "$out/META-INF/MANIFEST.MF"
done
