#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AARs that Maven copied to
# target/aars, puts their classes on the class path (target/classes), mends what Debian's aapt 10
# can't read in them, and runs aapt once for R.java (the app and every library package) and the
# resource apk that Robolectric reads through com/android/tools/test_config.properties.
# betterpickers' classes are rewritten to androidx by jarjar in pom.xml; its layouts here.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/assets
mkdir -p $T/aar $T/assets $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=()
pkgs=()
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$d"
    case "$d" in
        *betterpickers*) sed -i -e 's/android\.support\.v4\.view\.ViewPager/androidx.viewpager.widget.ViewPager/g' \
                                -e 's/android\.support\.v7\.widget\./androidx.appcompat.widget./g' "$d"/res/layout*/*.xml ;;
        *) unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes ;;
    esac
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $T/classes; done
    [ -d "$d/assets" ] && cp -r "$d/assets/." $T/assets/
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
# aapt 10 knows neither <id name=".."/> nor android:lStar (API 31; framework-res is API 29).
sed -i 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' $T/aar/*/res/values/values.xml
sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#' $T/aar/*/res/values/values.xml

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -A $T/assets -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.prirelor.digitalschoolbell
PROPS
