#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied,
# puts their classes in target/classes (test AARs in target/test-classes), makes R for the app and
# each library package with Debian's aapt, and writes the config through which Robolectric reads
# the app's manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes
res=(-S src/main/res)
pkgs=()
for aar in $(find $T/aars $T/test-aars -name '*.aar' 2>/dev/null | sort); do
    dir=$T/aar/$(dirname "${aar#$T/*/}" | tr / .)
    unzip -qo "$aar" -d "$dir"
    dest=$T/classes
    [[ $aar == $T/test-aars/* ]] && dest=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # exit status 11: the jar holds nothing but META-INF
        [[ -f $jar ]] && { unzip -qqo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [[ $? == 11 ]]; }
    done
    # androidx resources clash with the support library's; their classes stay on the class path
    [[ $aar == */androidx/* || $dest == $T/test-classes ]] && continue
    [[ -d $dir/res ]] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

# The app, then each build flavour (src/FLAVOUR/res overriding some of the app's values), each with
# its own resources apk and the Robolectric config that reads it.
for flavour in main $(ls src | grep -vx 'main\|test'); do
    config=$T/test-config/$flavour/com/android/tools
    mkdir -p $config $T/generated-sources/r-$flavour
    flavourRes=()
    [[ $flavour != main ]] && flavourRes=(-S src/$flavour/res)
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
        -I /usr/share/android-framework-res/framework-res.apk "${flavourRes[@]}" "${res[@]}" \
        --extra-packages "$extra" -J $T/generated-sources/r-$flavour -F $T/resources-$flavour.ap_
    cat > $config/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources-$flavour.ap_
android_custom_package=com.solretia.mobi2gostorefrontapp
PROPS
    # the app's R, which is compiled, must hold for every flavour
    diff -r $T/generated-sources/r-main $T/generated-sources/r-$flavour >/dev/null ||
        { echo "resource ids of flavour $flavour differ from the app's" >&2; exit 1; }
done
