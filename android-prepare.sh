#!/usr/bin/env bash
# Build step (generate-sources): puts the classes of the AAR dependencies where javac and the tests
# see them, and makes R and target/resources.ap_ with Debian's aapt.
#   $1: the local Maven repository
set -euo pipefail
repo=$1
cd "$(dirname "$0")"
mkdir -p target/classes target/test-classes target/aar target/generated-sources/r

unpack() { # $1 aar path, $2 name, $3 class folder
    local dir=target/aar/$2
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$1" -d "$dir"
    fi
    unzip -q -o "$dir/classes.jar" -d "$3"
}
unpack "$repo/androidx/viewpager/viewpager/1.0.0/viewpager-1.0.0.aar" viewpager target/classes
unpack "$repo/androidx/core/core/1.0.0/core-1.0.0.aar" core target/classes
unpack "$repo/androidx/customview/customview/1.0.0/customview-1.0.0.aar" customview target/classes
unpack "$repo/com/sensorsdata/analytics/android/SensorsAnalyticsSDK/6.0.0/SensorsAnalyticsSDK-6.0.0.aar" sensors target/classes
unpack "$repo/androidx/test/monitor/1.8.0/monitor-1.8.0.aar" monitor target/test-classes

aapt package -f -m --auto-add-overlay --extra-packages androidx.core \
    -M src/main/AndroidManifest.xml -S src/main/res -S target/aar/core/res -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
