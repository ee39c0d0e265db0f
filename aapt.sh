#!/bin/bash
# Run by exec-maven-plugin (generate-sources), after maven-dependency-plugin copied the AARs to target/aar.
# 1. unzips every AAR; its classes.jar goes into target/classes, where javac and surefire see it
# 2. rewrites the bits of AAPT2-only syntax in the AARs' resources that Debian's aapt (v1) rejects
# 3. links app + library resources against the API 29 framework-res.apk into
#    target/generated-sources/r (R.java for the app and for each library that has resources) and
#    target/aapt/resources.apk (binary resources + manifest + assets, read by Robolectric)
set -e
T=target
# nothing changed since the last link: keep R.java as it is; "mvn clean" forces a full link
if [ -f $T/aapt/resources.apk ] && [ -d $T/generated-sources/r ] && [ -d $T/classes/androidx ] &&
   [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aar -newer $T/aapt/resources.apk -print -quit)" ]; then
  exit 0
fi
rm -rf $T/aapt $T/generated-sources/r
mkdir -p $T/aapt/lib $T/classes $T/generated-sources/r
S=() P=
for a in $T/aar/*.aar; do
  d=$T/aapt/lib/$(basename "$a" .aar)
  mkdir -p "$d" && unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then
    S+=(-S "$d/res")
    P=$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
# values: <id name="x"/> -> <item type="id" name="x"/>; no format= on android: attrs in declare-styleable
find $T/aapt/lib -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
  -e 's#<id name=#<item type="id" name=#g; s#</id>#</item>#g' \
  -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
  -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g'
# layouts etc.: aapt2 accepts @id/x declared later or elsewhere, aapt wants @+id/x
find $T/aapt/lib -path '*/res/*' -not -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#"@id/#"@+id/#g'
A=()
if [ -d src/main/assets ]; then A=(-A src/main/assets); fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${P#:}" -J $T/generated-sources/r -F $T/aapt/resources.apk
