#!/usr/bin/env bash
# Android build steps Maven has no plugin for here: unpacks the AndroidX AARs onto the class path,
# compiles the resources with Debian's aapt, and makes the stand-ins' TLS stores.
#   build/android.sh main            (generate-sources)
#   build/android.sh test PASSWORD   (generate-test-resources)
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # unpack AAR_DIR CLASSES_DIR: classes of every AAR into CLASSES_DIR, each AAR kept in target/aar-x
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        local dir="$target/aar-x/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$2"
        for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"; done
        echo "$dir"
    done
}

if [ "$1" = main ]; then
    overlays=() packages=()
    for dir in $(unpack "$target/aar/main" "$target/classes"); do
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
        # aapt 1 knows neither android:lStar (API 31) nor <id name="x"/>.
        grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d' || true
        grep -rl '<id name=' "$dir/res" | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' || true
        overlays+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
    generated="$target/generated-sources/r"
    rm -rf "$generated" && mkdir -p "$generated"
    aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${overlays[@]}" \
        -I "$framework" -F "$target/resources.ap_" -J "$generated" \
        --extra-packages "$(IFS=:; echo "${packages[*]}")"
    # Dropping android:lStar drops its styleable index too, which androidx.core still reads.
    grep -rl 'ColorStateListItem_lStar=' "$generated" | xargs -r sed -i -E \
        's#(public static (final )?int ColorStateListItem_lStar=[0-9]+;)#\1 public static final int ColorStateListItem_android_lStar=ColorStateListItem_lStar;#' || true
    # The committed R.java is the app's only R; public.xml keeps its ids.
    app="$generated/com/zenlefen/quire/android/R.java"
    for id in 'quire_icon=0x7f060013' 'Theme_Quire=0x7f0b000a' 'backup_rules=0x7f0d0000' 'file_paths=0x7f0d0001'; do
        grep -q "$id;" "$app" || { echo "aapt gave another id than R.java: $id" >&2; exit 1; }
    done
    rm "$app"
else
    unpack "$target/aar/test" "$target/test-classes" > /dev/null
    stores="$target/standin"
    mkdir -p "$stores"
    printf '127.0.0.1 api.openai.com\n127.0.0.1 localhost\n' > "$stores/hosts"
    if [ ! -f "$stores/truststore.p12" ]; then
        rm -f "$stores"/*.p12 "$stores/standin.crt"
        keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
            -ext san=dns:api.openai.com,dns:localhost -keystore "$stores/keystore.p12" -storetype PKCS12 \
            -storepass "$2" -keypass "$2"
        keytool -exportcert -alias standin -keystore "$stores/keystore.p12" -storepass "$2" -file "$stores/standin.crt"
        keytool -importcert -noprompt -alias standin -file "$stores/standin.crt" -keystore "$stores/truststore.p12" \
            -storetype PKCS12 -storepass "$2"
    fi
fi
