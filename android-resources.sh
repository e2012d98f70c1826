#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs that maven-dependency-plugin copied to target/aars
# (classes.jar and libs/*.jar into target/classes, res/ for aapt, the manifest's package for R),
# then compiles src/main/res with Debian's aapt into target/resources.ap_ and R.java.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=(-S src/main/res)
# R is generated here for the app, for Start/Share's own package and for the Matisse stand-in;
# im.quar.autolayout and me.dm7.barcodescanner.zxing/.zbar keep the R.java the project holds.
pkgs=tw.pelnovia.taltezo.hybridframe:com.zhihu.matisse
for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qqo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d "$T/classes"; done
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case "$pkg" in me.dm7.barcodescanner.zxing|me.dm7.barcodescanner.zbar|im.quar.autolayout) ;; *) pkgs="$pkgs:$pkg" ;; esac
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" --extra-packages "$pkgs"
