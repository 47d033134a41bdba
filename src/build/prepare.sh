#!/usr/bin/env bash
# Build step that Maven runs before compiling (see pom.xml), with the build directory as argument:
# - unpacks the AARs that Maven copied into target/aar and puts their classes on the class path,
# - links src/main/res and the AARs' res/ with Debian's aapt into R and a resource apk, assets in it,
# - writes Robolectric's com/android/tools/test_config.properties,
# - makes the Bible text assets 01.txt .. 66.txt from Debian's bible-kjv (git ignores them).
set -euo pipefail
cd "$(dirname "$0")/../.."
top=$(pwd)
target=${1:-$top/target}
aar=$target/aar
assets=$top/src/main/assets
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for file in "$aar"/*.aar; do
    name=$(basename "$file" .aar)
    dir=$aar/$name
    [ -d "$dir" ] || unzip -qo "$file" -d "$dir"
    case "$name" in
        monitor|espresso-idling-resource) out=$target/test-classes ;;
        *) out=$target/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # This aapt reads <item type="id" name="x"/> but not <id name="x"/>.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# One asset a book: its name (old_volumes then new_volumes) on the first line, then a line
# "  chapter:verse text" a verse, runs of whitespace inside a verse made one space.
if [ ! -f "$assets/66.txt" ]; then
    command -v bible >/dev/null || { echo "prepare.sh: install Debian's bible-kjv" >&2; exit 1; }
    sed -n '/name="old_volumes"/,/<\/string-array>/p;/name="new_volumes"/,/<\/string-array>/p' \
        src/main/res/values/arrays.xml | sed -n 's#.*<item>\(.*\)</item>.*#\1#p' > "$target/books.txt"
    bible -f Gen1:1-Rev22:21 | awk -v dir="$assets" '
        NR == FNR { names[NR] = $0; next }
        match($0, /^[1-3]?[A-Za-z]+/) {
            abbr = substr($0, 1, RLENGTH)
            if (abbr != last) {
                if (out) close(out)
                book++; last = abbr
                out = sprintf("%s/%02d.txt", dir, book)
                print names[book] > out
            }
            verse = substr($0, RLENGTH + 1)
            gsub(/[[:space:]]+/, " ", verse)
            sub(/ $/, "", verse)
            print "  " verse > out
        }' "$target/books.txt" -
fi

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" -A "$assets" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.mineto.ace.kjv
PROPS
