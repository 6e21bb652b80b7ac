#!/bin/bash
# Run by pom.xml before compiling. Maven puts no AAR on a class path, so the AARs that
# copy-dependencies left in target/aar are unpacked here: their classes go to target/classes, their
# resources join the app's in one run of Debian's aapt, which writes R.java for the app and each
# library package and the resource apk that Robolectric loads (see test_config.properties).
set -e
cd target
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir "$d" && (cd "$d" && jar xf "../${aar#aar/}")
  [ -f "$d/classes.jar" ] && (mkdir -p classes && cd classes && jar xf "../$d/classes.jar")
  [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
  # Debian's aapt refuses a format on a re-declared android: attribute.
  sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d/res/values/values.xml"
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
rm -rf classes/META-INF && mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  -F app.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
