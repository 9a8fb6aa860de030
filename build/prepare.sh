#!/usr/bin/env bash
# Runs at Maven's initialize phase (pom.xml): fetches the Android libraries (build/android-libs.xml),
# merges their classes into target/android-libs/android-libs.jar for the class path, and has
# Debian's aapt make R (for the app, the libraries and the package names that the code imports)
# and package the resources for Robolectric's binary resource mode.
set -euo pipefail
cd "$(dirname "$0")/.."
libs=target/android-libs
framework=/usr/share/android-framework-res/framework-res.apk

if [ ! -f $libs/android-libs.jar ] || [ build/android-libs.xml -nt $libs/android-libs.jar ]; then
  mvn -q -f build/android-libs.xml package
  rm -rf $libs/aar $libs/classes && mkdir -p $libs/aar $libs/classes
  for aar in $libs/deps/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d $libs/aar/$name
  done
  # adapterdelegates3 is built on the support library; move its references to AndroidX.
  printf '%s\n' 'rule android.support.v7.widget.** androidx.recyclerview.widget.@1' \
    'rule android.support.v7.util.** androidx.recyclerview.widget.@1' \
    'rule android.support.v7.recyclerview.extensions.** androidx.recyclerview.widget.@1' \
    'rule android.support.v4.util.** androidx.collection.@1' \
    'rule android.support.annotation.** androidx.annotation.@1' > $libs/jarjar.rules
  java -cp "$(ls $libs/tools/*.jar | paste -sd:)" org.pantsbuild.jarjar.Main process $libs/jarjar.rules \
    $libs/aar/adapterdelegates3/classes.jar $libs/aar/adapterdelegates3/classes-androidx.jar
  mv $libs/aar/adapterdelegates3/classes-androidx.jar $libs/aar/adapterdelegates3/classes.jar
  for jar in $libs/deps/*.jar $libs/aar/*/classes.jar $(ls $libs/aar/*/libs/*.jar 2>/dev/null); do
    unzip -q -o "$jar" -x "META-INF/*" -d $libs/classes > /dev/null 2>&1 || true
    # Kotlin finds a library's top-level functions (core-ktx's extensions) through its module file.
    unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d $libs/classes > /dev/null 2>&1 || true
  done
  jar cf $libs/android-libs.jar -C $libs/classes .
fi

# R for the app, for each library with resources, and for the other packages the code imports R from.
res_args=() packages=(com.syrino.kwikbrain)
for dir in $libs/aar/*/; do
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  fi
done
rm -f target/resources.ap_
mkdir -p target/generated-sources/r target/test-config/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I $framework -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F target/resources.ap_ 2>&1 | grep -v '^warning' >&2 || true
[ -f target/resources.ap_ ] || { echo "aapt failed" >&2; exit 1; }
cat > target/test-config/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.syrino.android
PROPS
