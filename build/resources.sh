#!/usr/bin/env bash
# Paso de build (lo llama pom.xml): abre las clases de los AAR en el class path
# y compila los recursos con el aapt de Debian.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
for pair in aar:classes test-aar:test-classes; do
  src=$t/${pair%%:*} dst=$t/${pair#*:}
  mkdir -p "$dst"
  for a in "$src"/*.aar; do
    [ -e "$a" ] || continue
    unzip -p "$a" classes.jar > $t/aar-classes.jar
    unzip -qo $t/aar-classes.jar -x 'META-INF/*' -d "$dst"
  done
done
rm -rf $t/work-res $t/gen $t/gen-work
unzip -qo $t/aar/work-runtime-*.aar 'res/*' -d $t/work-res
mkdir -p $t/gen $t/gen-work/androidx/work
aapt package -f -m --auto-add-overlay --extra-packages androidx.work -J $t/gen \
  -M src/main/AndroidManifest.xml -S src/main/res -S $t/work-res/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
# WorkManager lee androidx.work.R; el R propio de la app es el de src/main/java.
cp $t/gen/androidx/work/R.java $t/gen-work/androidx/work/
mkdir -p $t/test-classes/com/android/tools
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.pelmevex.recordatorios\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
