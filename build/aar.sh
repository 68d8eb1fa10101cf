#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpacks each AAR dependency (its classes into target/classes,
# its resources for aapt), then aapt makes R for the app and each AAR package, and the .ap_ that
# Robolectric reads resources and assets from.
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/generated-sources/r
res=(); pkgs=()
for a in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" classes.jar 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$d" >/dev/null 2>&1 || [ $? = 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ ! -f "$j" ] || unzip -qo "$j" -x 'META-INF/*' -d $t/classes >/dev/null || [ $? = 11 ]
  done
  if [ -d "$d/res" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> shorthand
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J $t/generated-sources/r -F $t/myhorse.ap_
# The first commit holds its own com.nordemex.myhorse.Manifest
rm -f $t/generated-sources/r/com/nordemex/myhorse/Manifest.java
