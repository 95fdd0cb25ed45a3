#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, puts their classes on the class paths, and
# runs Debian's aapt on the app's, Capacitor's and every AAR's resources: R sources and the
# resources apk that Robolectric loads. Argument: Capacitor's src/main folder.
set -e
cap="$1"
t=target
rm -rf $t/aar/x $t/assets
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  classes=$t/test-classes
  if [ -f "$t/aar/main/$name.aar" ]; then
    classes=$t/classes
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand
      find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      res+=(-S "$dir/res")
      pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$classes" -x 'META-INF/*' > /dev/null 2>&1
  done
done
cp -r src/main/assets/. $t/assets/
cp -r "$cap/assets/." $t/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A $t/assets --ignore-assets "!.svn:!.git:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~" -J $t/generated-sources/r --extra-packages "$pkgs" -F $t/resources.apk \
  -I /usr/share/android-framework-res/framework-res.apk
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=link.pplink
PROPS
