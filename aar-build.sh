#!/usr/bin/env bash
# Runs inside the Maven build (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aar-files, puts their classes on the class path (target/classes), lays out the sources to compile
# (src/main/java + stubs/java, less excluded-sources.txt) and runs aapt for R.java and the resource apk.
set -euo pipefail
base=$1; target=$2; javahome=$3; rpackages=$4
aars=$target/aars; classes=$target/classes
# A clean class output every build: classes of files taken out of the build must not linger
rm -rf "$classes" "$target/kotlin-classes"
mkdir -p "$aars" "$classes" "$target/generated-sources/r"

unz() { # zip dir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "$javahome/bin/jar" xf "$1"); fi
}

for aar in "$target"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  dir=$aars/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
  rm -rf "$dir"; mkdir -p "$dir"; unz "$aar" "$dir"
  if [ -d "$dir/res" ]; then
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
    find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  fi
  touch "$dir"
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ -f "$jar" ] && unz "$jar" "$classes"; done
done

# Sources: the tree less the files that don't compile yet (first field of each line of excluded-sources.txt)
srcs=$target/srcs
rm -rf "$srcs"; mkdir -p "$srcs"
cp -r "$base"/src/main/java/. "$srcs"/
[ -d "$base/stubs/java" ] && cp -r "$base"/stubs/java/. "$srcs"/
if [ -f "$base/excluded-sources.txt" ]; then
  sed -E 's/[[:space:]]*#.*$//; /^[[:space:]]*$/d' "$base/excluded-sources.txt" | while read -r p; do
    p=${p#src/main/java/}; p=${p#stubs/java/}; rm -f "$srcs/$p"
  done
fi

# aapt: app res first (wins), then each library's res
extra=$rpackages
resargs=()
[ -d "$base/src/main/res" ] && resargs+=(-S "$base/src/main/res")
for dir in "$aars"/*/; do
  if [ -d "$dir/res" ]; then
    resargs+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
  elif [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && extra="$extra:$pkg"
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
# Stand-ins for the smart-credential SDK's FIPS OpenSSL libraries: stubs/native built for this host
gen=$target/generated-assets; rm -rf "$gen"; mkdir -p "$gen/armeabi-v7a"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$gen/"
for lib in libcrypto libssl; do cc -shared -fPIC -o "$gen/armeabi-v7a/$lib.so.1.0.0" "$base/stubs/native/openssl_fips_standin.c"; done
assets=(-A "$gen")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${resargs[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$extra" -F "$target/resources.ap_"
