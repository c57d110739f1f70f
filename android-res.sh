#!/bin/bash
# Run by Maven before compiling: puts each AAR's classes on the class path (target/classes),
# makes R for the app and every library with Debian's aapt, and the resource APK for Robolectric.
set -e
cd target
mkdir -p aars classes r test-classes/com/android/tools
res=(-S ../src/main/res) packages=
for aar in aar/*.aar; do
    dir=aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"):
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r --extra-packages "${packages%:}" -F app.apk
echo "android_resource_apk=$PWD/app.apk" > test-classes/com/android/tools/test_config.properties
