#!/bin/bash
# Puts the AARs' classes on the class path and links the resources with Debian's aapt.
set -e
cd "$(dirname "$0")"
t=target; res=(); pkgs=()
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/test-aars/*.aar; do
  n=$(basename $a .aar); d=$t/aar/$n
  [ -d $d ] || unzip -qo $a -d $d
  if [ -e $t/aars/$n.aar ]; then out=$t/classes; else out=$t/test-classes; fi
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $out; done
  if [ $out = $t/classes ] && [ -d $d/res ]; then
    res+=(-S $d/res); pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.belledor.tikget\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
