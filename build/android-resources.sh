#!/bin/sh
# Android build steps Maven has no plugin for, run in generate-sources:
# unpacks the AARs copied by maven-dependency-plugin (classes onto the class path, res/ to aapt),
# makes R and target/resources.ap_ with aapt, points Robolectric at them, makes the stand-in
# server's TLS key for every host name in stubs/hosts, and the tests' temporary folder target/tmp.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
RES="-S src/main/res"
PKGS=":net.talveren.asdk"
for scope in main test; do
    [ "$scope" = main ] && CLASSES=$T/classes || CLASSES=$T/test-classes
    mkdir -p $CLASSES
    for aar in $T/aar/$scope/*.aar; do
        [ -f "$aar" ] || continue
        dir=$T/aar/unpacked/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $CLASSES
            # aapt refuses the short form <id name="x"/>.
            [ -f "$dir/res/values/values.xml" ] && sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' "$dir/res/values/values.xml"
        fi
        if [ "$scope" = main ] && [ -d "$dir/res" ]; then
            RES="$RES -S $dir/res"
            PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
        fi
    done
done
ASSETS=""
[ -d src/main/assets ] && ASSETS="-A src/main/assets"
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml $RES $ASSETS \
    --extra-packages "${PKGS#:}" -I $FRAMEWORK -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools $T/tmp
echo "android_resource_apk=$(pwd)/$T/resources.ap_" > $T/test-classes/com/android/tools/test_config.properties
if [ ! -f $T/stub-server.jks ] || [ stubs/hosts -nt $T/stub-server.jks ]; then
    rm -f $T/stub-server.jks
    SAN=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf ",dns:%s", $i }' stubs/hosts)
    keytool -genkeypair -keystore $T/stub-server.jks -storepass changeit -keypass changeit -alias stub \
        -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost -ext "san=ip:127.0.0.1${SAN}" >/dev/null 2>&1
fi
