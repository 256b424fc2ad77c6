#!/usr/bin/env bash
# The Android steps Maven has no plugin for. Called by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin copied the AAR dependencies to target/aar/{main,test}.
#  1. AAR classes.jar (+ libs/*.jar) unzipped into target/classes (main) / target/test-classes (test),
#     which are on Maven's compile and test class paths.
#  2. aapt (v1, Debian) compiles src/main/res + every AAR's res into target/vela.ap_ (read by
#     Robolectric via src/test/resources/com/android/tools/test_config.properties) and generates
#     the library R classes (--extra-packages), compiled straight into target/classes.
#     io.vela.app.R is hand-written (src/main/java); aapt's copy of it is deleted.
#  3. gcc builds the JNI library into target/native (surefire: -Djava.library.path).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
JDK=${1:-${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}}
FW=/usr/share/android-framework-res/framework-res.apk
T=target
if ! command -v aapt >/dev/null || [ ! -f $FW ] || ! command -v gcc >/dev/null; then
  echo "build-android.sh: needs 'apt-get install -y aapt android-framework-res gcc'" >&2; exit 1
fi

# 1. AARs
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/aar/x $T/classes $T/test-classes $T/generated-sources/r $T/native
res=(); pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for j in $T/aar/$scope/*.jar; do unzip -q -o "$j" -d $out; done
  for aar in $T/aar/$scope/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -q -o "$j" -d $out; done
    if [ -d "$d/res" ]; then
      # aapt v1 knows no <id name="x"/> (aapt2 shorthand), and framework-res (API 29) has no
      # android:lStar (API 31): it becomes a local attr, so R.styleable.*_android_lStar still exists.
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' {} +
      res+=(-S "$d/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done

# 2. aapt. framework-res.apk is API 29: what it lacks (android:dataExtractionRules, API 31;
#    foregroundServiceType="specialUse", API 34) is taken out of the copy of the manifest aapt reads.
sed -E -e 's/[[:space:]]*android:dataExtractionRules="[^"]*"//' \
       -e 's/[[:space:]]*android:foregroundServiceType="specialUse"//' \
  src/main/AndroidManifest.xml > $T/aar/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-crunch \
  -M $T/aar/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -m -J $T/generated-sources/r -F $T/vela.ap_
rm -f $T/generated-sources/r/io/vela/app/R.java
"$JDK/bin/javac" -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)

# 3. JNI
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
  -o $T/native/libvela_tun.so stubs/vela_tun.c
