#!/usr/bin/env bash
# Build step run by Maven in generate-sources (pom.xml): javac cannot read AARs and there is no
# Android Gradle plugin here, so this unpacks the AARs that Maven resolved, puts their classes on
# the class path, and compiles the app's resources together with theirs with Debian's aapt.
#   $1 = project base directory
# Reads target/aars-main.txt and target/aars-test.txt (class paths of the resolved AARs).
# Writes R.java for the app and every library package, target/resources.ap_ and the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
unpacked=$target/aar
gen=$target/generated-sources/r
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

# Unpacks one AAR; its classes go to the given class folder.
unpack() {
    local aar=$1 classes=$2 dir
    dir=$unpacked/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt v1 with the API-29 framework knows neither android:lStar (API 31) nor aapt2's
            # short <id name="x"/> form.
            find "$dir/res" -name '*.xml' -exec sed -i -e 's/ android:lStar="[^"]*"//g' \
                -e 's/<item name="android:lStar">[^<]*<\/item>//g' \
                -e 's/<attr name="android:lStar"\s*\/>//g' \
                -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    echo "$dir"
}

main_aars=$(tr ':' '\n' < "$target/aars-main.txt" | grep '\.aar$' || true)
test_aars=$(tr ':' '\n' < "$target/aars-test.txt" | grep '\.aar$' || true)

res_args=()
packages=()
for aar in $main_aars; do
    dir=$(unpack "$aar" "$target/classes")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $test_aars; do
    case " $(echo $main_aars) " in *" $aar "*) continue ;; esac
    unpack "$aar" "$target/test-classes" > /dev/null
done
# A stand-in in stubs/ replaces a library class of the same name (e.g. GoogleSignInAccount).
(cd "$base/stubs" && find . -name '*.java') | while read -r stub; do
    rm -f "$target/classes/${stub%.java}.class" "$target/classes/${stub%.java}"\$*.class
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$gen" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.alroria.cloudsignagepro
EOF
