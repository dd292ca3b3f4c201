#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# takes the classes of every unpacked aar, compiles the app's and the libraries' resources with
# Debian's aapt into R classes and a resource package, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
# Nothing to do when the resource package is newer than every input.
if [ -f $T/resources.ap_ ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml $T/aars build/android.sh -newer $T/resources.ap_ | head -1)" ]; then exit 0; fi
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/gen $T/libres
rm -rf $T/gen/* $T/libres/* $T/aar/*
S=() PKGS=()
for f in $T/aars/*.aar; do
  a=$(basename "$f" .aar) d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" $T/libres/$a
    # This aapt is older than the libraries' resource syntax: Android 11+ folders are left out,
    # <id name=".."/> becomes <item type="id" ../>, android: attrs in styleables lose format,
    # and ids are declared where layouts first use them.
    find $T/libres/$a -maxdepth 1 -type d -regex '.*-v[3-9][0-9].*' -exec rm -rf {} +
    find $T/libres/$a -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
    find $T/libres/$a -name '*.xml' -path '*layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    S+=(-S $T/libres/$a)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
extra=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I $FW -J $T/gen -F $T/resources.ap_ --extra-packages "$extra"
javac -nowarn -encoding UTF-8 -d $T/classes $(find $T/gen -name '*.java')
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=xyz.melranor.app.pparo
PROPS
