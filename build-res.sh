#!/usr/bin/env bash
# Run by pom.xml (generate-sources). Unpacks the AARs that maven-dependency-plugin copied to
# target/aars: their classes go to target/classes (so onto the compile and test class paths) and
# their res, with Capacitor's and the app's, are compiled by Debian's aapt into target/resources.ap_,
# the table Robolectric loads. The library packages' R classes go to target/gen; the app keeps its
# own R.java, whose ids src/main/res/values/public.xml pins.
set -euo pipefail
cap=$1
t=target
rm -rf $t/aar $t/gen $t/assets
mkdir -p $t/aar $t/gen $t/classes $t/assets
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qq -o "$jar" -d $t/classes
  done
  [ -d "$d/res" ] || continue
  # What Debian's aapt 1 (framework-res of API 29) cannot read: the short <id/> form,
  # values-v31 (framework attrs it lacks) and core's android:lStar attribute.
  rm -rf "$d"/res/values-v31
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res")
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r "$cap"/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $t/assets -J $t/gen \
  --extra-packages "$pkgs" -F $t/resources.ap_
rm $t/gen/in/torrovik/app/R.java
# androidx.core still reads ColorStateListItem_android_lStar: it takes the index of the app's lStar.
find $t/gen -name R.java -exec sed -i \
  's/^\(\s*public static \(final \)\?int ColorStateListItem\)_lStar\s*=\s*\([0-9]*\);/&\n\1_android_lStar=\3;/' {} +
