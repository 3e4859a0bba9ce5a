#!/bin/bash
# Build step (pom.xml runs it): unpacks the classes of the AARs that Maven copied to target/aar and
# target/test-aar, links the app's resources with those of the AARs whose R the app's path needs
# (Debian's aapt), and tells Robolectric where the resource apk and the manifest are.
set -e
t=target
rm -rf $t/aar-x $t/generated-sources/r && mkdir -p $t/aar-x/core-ids/values $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for a in $t/aar/*.aar $t/test-aar/*.aar; do
    d=$t/aar-x/$(basename $a .aar)
    unzip -qo $a -d $d
    out=$t/classes; [[ $a == $t/test-aar/* ]] && out=$t/test-classes
    [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $out -x 'META-INF/*'
done
res=(-S src/main/res)
for n in activity lifecycle-runtime lifecycle-viewmodel savedstate; do
    d=$(ls -d $t/aar-x/$n-[0-9]*)
    sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml
    res+=(-S $d/res)
done
# core's own res needs a newer framework than Debian's; its ids are all that its classes look up here
{ echo '<resources>'; awk '$2 == "id" {print "<item type=\"id\" name=\"" $3 "\"/>"}' $t/aar-x/core-[0-9]*/R.txt; echo '</resources>'; } > $t/aar-x/core-ids/values/ids.xml
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -S $t/aar-x/core-ids \
    --extra-packages androidx.activity:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.core \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
