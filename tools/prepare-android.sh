#!/usr/bin/env bash
# Build step: unpacks the support library AARs (their classes onto the class paths, their
# resources beside the app's), compiles the resources with Debian's aapt into R classes and a
# resources apk, and writes the test configuration that tells Robolectric where that apk is.
set -euo pipefail
base=$1
out=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
apk=$out/resources.ap_
config=$out/test-classes/com/android/tools/test_config.properties

newer=$(find "$base/src/main/res" "$base/src/main/assets" "$base/src/main/AndroidManifest.xml" "$out/aars" -newer "$apk" 2>/dev/null | head -1 || true)
if [ -f "$apk" ] && [ -z "$newer" ] && [ -f "$config" ] && [ -d "$out/classes/android/support" ]; then
	exit 0
fi

mkdir -p "$out/aar" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$(dirname "$config")"
res=()
packages=()
for aar in "$out"/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$out/aar/$name
	rm -rf "$dir"
	unzip -q -o "$aar" -d "$dir"
	case $name in
		androidx.test*) dest=$out/test-classes ;;
		*) dest=$out/classes ;;
	esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		# exit code 11: the jar holds nothing but META-INF
		if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' || [ $? -eq 11 ]; fi
	done
	if [ "$dest" = "$out/classes" ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
	fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
	-M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
	-A "$base/src/main/assets" -I "$framework" \
	-J "$out/generated-sources/r" --extra-packages "$extra" -F "$apk"

cat > "$config" <<CONFIG
android_resource_apk=$apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.fennotia.academy147pro
CONFIG
