#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the main and test class paths, and runs Debian's aapt to make R for the
# app and every library package, plus the resource apk that Robolectric reads.
set -euo pipefail
t=$1
top=$(cd "$(dirname "$0")/.." && pwd)
gen=$t/generated-sources/r
rm -rf "$t/aar/x" "$gen"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$gen"
res=()
pkgs=()
for kind in main test; do
	out=$t/classes
	[ $kind = test ] && out=$t/test-classes
	while read -r a; do
		[ $kind = test ] && [ -f "$t/aar/main/$a" ] && continue
		d=$t/aar/x/$kind/${a%.aar}
		mkdir -p "$d"
		unzip -qo "$t/aar/$kind/$a" -d "$d"
		for j in "$d"/classes.jar "$d"/libs/*.jar; do
			[ -f "$j" ] && unzip -qo "$j" -d "$out" -x "META-INF/*" > /dev/null
		done
		if [ $kind = main ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
			res+=(-S "$d/res")
			pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
		fi
	done < <(cd "$t/aar/$kind" && find . -name '*.aar' | sort)
done
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$gen" -F "$t/resources.ap_" \
	-M "$top/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
	"${assets[@]}" -S "$top/src/main/res" "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${pkgs[*]}")" -0 ''
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.pelverel.lagubaliunited
PROPS
