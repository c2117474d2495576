#!/usr/bin/env bash
# Called by the Maven build (generate-sources phase, in the project folder) after
# maven-dependency-plugin has copied every AAR, transitively, into target/aar/.
#  1. unpacks each AAR and puts its classes.jar (and libs/*.jar) into target/classes,
#     where javac and surefire find them;
#  2. runs aapt over src/main/res plus every AAR's res, writing R.java for the app
#     and for each AAR package into target/generated-sources/r, and the resource
#     apk target/resources.ap_ that Robolectric loads (see
#     src/test/resources/com/android/tools/test_config.properties).
# Needs: apt-get install -y aapt android-framework-res
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk   # API 29 resources
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] ||
  { echo "aapt.sh: run apt-get install -y aapt android-framework-res" >&2; exit 1; }

mkdir -p "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res)   # the app's own resources first: they win over the AARs'
pkgs=()
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$OLDPWD/$aar")
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$T/classes" && jar xf "$OLDPWD/$j"); fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt2 wrote <id name="x"/>; aapt v1 only reads <item type="id" name="x"/>
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  # the AAR's code uses <its package>.R: generate it when the AAR has resources
  if [ -s "$d/R.txt" ] || [ -d "$d/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
rm -rf "$T/classes/META-INF"

extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
aapt package -f -m --auto-add-overlay -I "$FRAMEWORK" -M src/main/AndroidManifest.xml \
  -A src/main/assets "${res[@]}" "${extra[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
