#!/usr/bin/env bash
# Android steps of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs copied by maven-dependency-plugin, unpacks their classes.jar into target/classes
# (so that they are on the compile and test class paths), generates R with Debian's aapt for the app and
# every R package the sources import, generates the ViewBinding classes the sources import, writes the
# resource package and test_config.properties that Robolectric reads, and copies the sources that
# compile (all of src/main/java less build-support/excluded-sources.txt) to the build.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/android
aar=$out/aar
framework=/usr/share/android-framework-res/framework-res.apk
app_packages=com.welsanor.meetMe:com.welsanor.messaging:com.welsanor.virtualmeeting:com.welsanor.settings:com.welsanor.call:com.welsanor.contacts:com.welsanor.frsiplibrary:com.welsanor.frsipacute:com.welsanor.imagechooser:com.welsanor.history

# 1. AARs: classes.jar (and libs/*.jar) into target/classes, res/ folders for aapt
rm -rf "$aar/x"; mkdir -p "$aar/x" target/classes
lib_packages=""; res_args=()
for f in "$aar"/*.aar; do
  d="$aar/x/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  if [ -d "$d/res" ]; then
    # some values files need small changes for aapt 10 (see that script)
    if [ -f "$d/res/values/values.xml" ]; then
      python3 build-support/fix-aar-values.py "$d/res/values/values.xml"
    fi
    res_args+=(-S "$d/res")
    lib_packages="$lib_packages:$(grep -oE 'package="[^"]+"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done

# the AARs Robolectric needs, onto the test class path
mkdir -p target/test-classes
for f in "$aar"/test/*.aar; do unzip -qo "$f" classes.jar -d "$aar/x/test" && unzip -qo "$aar/x/test/classes.jar" -d target/test-classes; done

# 2. R classes and the resource package
rm -rf "$out/r" && mkdir -p "$out/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$out/r" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets -I "$framework" \
  --extra-packages "$app_packages$lib_packages" -F "$out/resources.ap_"

# 3. Robolectric's view of the app
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=welsanor.com.root
PROPS

# 4. sources that compile: src/main/java less the list of files left out
rm -rf "$out/src" && cp -r src/main/java "$out/src"
{ grep -vE '^\s*(#|$)' build-support/excluded-sources.txt || true; } | sed 's/\s*#.*//' | (cd "$out/src" && xargs -r rm -f)

# the stand-ins the app links: stubs/ less the REST backend's (stubs/backend, test class path only)
rm -rf "$out/stubs" && cp -r stubs "$out/stubs" && rm -rf "$out/stubs/backend"

# 5. ViewBinding classes for the layouts that these sources bind
python3 build-support/viewbinding.py "$out/src" src/main/res "$out/r"
