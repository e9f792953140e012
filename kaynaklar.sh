#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes and links
# the resources of the app, Capacitor and every AAR with Debian's aapt into target/radyo.ap_,
# writing the R classes of Capacitor and of the AAR packages (the app's own R.java is hand-written).
set -euo pipefail
cap="$1"
cd "$(dirname "$0")"
hedef=target
mkdir -p "$hedef/classes" "$hedef/generated-sources/r"
kaynak=(-S src/main/res -S "$cap/res")
paketler=()
for aar in "$hedef"/aar/*.aar; do
  dizin="${aar%.aar}"
  rm -rf "$dizin"; mkdir -p "$dizin"
  unzip -qo "$aar" -d "$dizin"
  for jar in "$dizin"/classes.jar "$dizin"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$hedef/classes"
  done
  if [ -d "$dizin/res" ]; then
    # Debian's aapt reads no <id name="x"/> tag, only <item type="id" name="x"/>
    find "$dizin/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    kaynak+=(-S "$dizin/res")
  fi
  paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dizin/AndroidManifest.xml" | head -1)")
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${kaynak[@]}" -A "$cap/assets" \
  -I "$hedef/android-all-14.jar" -F "$hedef/radyo.ap_" -m -J "$hedef/generated-sources/r" \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${paketler[*]}")"
