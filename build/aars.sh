#!/bin/sh
# Puts the AARs' classes on the class path and makes every R class with Debian's aapt
# (see ../shared/BUILD-NOTES.md). Run by the pom in generate-sources, after copy-dependencies.
set -e
T=target
rm -rf $T/aar $T/r-src
mkdir -p $T/aar $T/r-src $T/classes
RES="" PACOTES=""
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    # aapt 10 takes neither <id name=".."/> nor android:lStar (API 31)
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    RES="$RES -S $d/res"
  fi
  [ ! -s "$d/R.txt" ] || PACOTES="$PACOTES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res $RES --auto-add-overlay \
  --extra-packages "${PACOTES#:}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r-src -F $T/resources.ap_
# The app's own R is src/main/java/com/solmedor/ztvcontrole/R.java.
rm $T/r-src/com/solmedor/ztvcontrole/R.java
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
