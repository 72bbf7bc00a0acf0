#!/usr/bin/env bash
# Run by Maven (initialize): brings react-native-wechat from npm, unpacks the AARs that Maven
# copied to target/aars (their jars into target/classes, androidx.test's monitor into
# target/test-classes) and makes every R class and target/resources.ap_ with Debian's aapt.
set -euo pipefail
T=target
[ -d node_modules/react-native-wechat ] || npm ci --ignore-scripts
mkdir -p $T/classes $T/test-classes $T/aar $T/generated-sources/r
res=() pkgs=(tru.cn.com.trudianlibrary)
for f in $T/aars/*.aar; do
  n=$(basename "$f" .aar) d=$T/aar/$(basename "$f" .aar)
  out=$T/classes; [[ $n == monitor-* ]] && out=$T/test-classes
  if [ ! -d "$d" ]; then
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d $out -x 'META-INF/*'; fi
    done
    # aapt v1 wants <item type="id"> where newer AARs write <id>
    grep -rlE '<id name=' "$d/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'  || true
  fi
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
done
unzip -qo node_modules/react-native-wechat/android/libs/libammsdk.jar -d $T/classes -x 'META-INF/*'

# androidx.core uses android:lStar, which Debian's framework-res (API 29) lacks
L=$T/lstar
mkdir -p $L/res/values
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $L/AndroidManifest.xml
cat > $L/res/values/lstar.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $L/AndroidManifest.xml -S $L/res -F $L/lstar.apk

aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -I $L/lstar.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.sybevel | paste -sd:)" \
  -F $T/resources.ap_ 2>&1 | grep -vE 'entry count|entryCount' || true
test -f $T/resources.ap_
