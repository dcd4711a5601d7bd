#!/usr/bin/env bash
# Does what Gradle's Android plugin would for this app: fetches Capacitor's sources (npm), unpacks
# the AARs that Maven copied to target/aar, links every resource with Debian's aapt into
# target/resources.ap_ (read by Robolectric) and writes each library's R into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
CAP=node_modules/@capacitor/android/capacitor/src/main
T=target
rm -rf $T/aar/x $T/assets $T/generated-sources/r
mkdir -p $T/aar/x $T/assets $T/generated-sources/r $T/classes $T/aar/test-classes
res=() pkgs=(com.getcapacitor.android)
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    dir=$T/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    dest=$T/classes
    [[ $aar == $T/aar/test/* ]] && dest=$T/aar/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $dest
    done
    [[ $aar == $T/aar/test/* ]] && continue
    if [ -d "$dir/res" ]; then
        # aapt 1 knows no <id name="x"/> (aapt2's form).
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
cp -r src/main/assets/. $CAP/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -S src/main/res -S $CAP/res "${res[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_
# The app keeps its own R.java (src/main/java); public.xml gives its resources the same numbers.
rm $T/generated-sources/r/com/tv11/keske/R.java
