#!/usr/bin/env bash
# Called by Maven in generate-sources: unpacks the AARs (classes onto the class path, resources for
# aapt), builds R and the resource package with Debian's aapt, and the core stand-in with gcc.
set -euo pipefail
target=$1 java_home=$2
res_args=()
for aar in "$target"/aars/main/*.aar "$target"/aars/test/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in
    */main/*) classes=$target/classes ;;
    *) classes=$target/test-classes ;;
  esac
  mkdir -p "$classes" && unzip -qo "$dir/classes.jar" -d "$classes"
  if [[ $aar == */main/* && -d $dir/res ]]; then
    # Debian's aapt doesn't take <id name=.../> in values.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +
    res_args+=(-S "$dir/res")
  fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res_args[@]}" \
  --extra-packages androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.activity \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
  stubs/core/app_lib.c -o "$target/native/libapp_lib.so" -lpthread
