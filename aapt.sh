#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the support library's AARs (copied to target/aar): their classes
# go onto the class path (target/classes), their resources and packages to Debian's aapt, which makes R for the
# app and for each library (target/generated-sources/r) and the resource table Robolectric reads (target/resources.ap_).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes generated-sources/r
res=() packages=()
for aar in aar/*.aar; do
	dir="${aar%.aar}"
	if [ ! -d "$dir" ]; then
		unzip -qo "$aar" -d "$dir"
		[ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
	fi
	[ ! -d "$dir/res" ] || res+=(-S "$dir/res")
	packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
	--extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
	-J generated-sources/r -F resources.ap_
