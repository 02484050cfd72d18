#!/usr/bin/env bash
# Build step run by Maven (generate-sources): expands each aar's classes into target/classes,
# makes R and target/resources.ap_ with Debian's aapt, and writes Robolectric's test_config.
# $1: the framework-res.apk that aapt links against.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
mkdir -p target/generated-sources/r target/classes target/test-classes/com/android/tools target/aarres
for a in target/aar/*.aar; do
  (cd target/classes && unzip -qo "../../$a" classes.jar && unzip -qo classes.jar && rm classes.jar)
done
rm -rf target/aarres/alipay && mkdir -p target/aarres/alipay
(cd target/aarres/alipay && unzip -qo ../../aar/alipaysdk-android-*.aar 'res/*')
aapt package -f -m -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res -S target/aarres/alipay/res --auto-add-overlay --extra-packages com.alipay.sdk \
  -A src/main/assets -I "$framework" -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" "$PWD/src/main/assets" \
  > target/test-classes/com/android/tools/test_config.properties
