#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml):
#  1. the classes of each AAR go to target/classes (test AARs to target/test-classes),
#  2. Debian's aapt makes R (com.calnotor, each AAR's package, com.galvitro.thetalibrary) and the resource APK,
#  3. each source file that is not on build-tools/out-of-build.txt is linked into target/gen/src,
#  4. the native libraries under src/main/c/<library>/ are built into target/native.
set -euo pipefail
cd "$(dirname "$0")/.."
framework_res=$1
target=target
gen=$target/gen
mkdir -p "$target/classes" "$target/test-classes" "$gen/r" "$target/native"

packages=()
res_dirs=()
unpack_aars() { # $1 folder of AARs, $2 where their classes go
    local aar name dir
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$target/aar/unpacked/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -q -o "$jar" -d "$2"
        done
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
}
unpack_aars "$target/aar/main" "$target/classes"
unpack_aars "$target/aar/test" "$target/test-classes"

# R of the project's own library package that the sources import but don't hold
packages+=(com.galvitro.thetalibrary)
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
    -I "$framework_res" -J "$gen/r" -F "$target/resources.ap_" --extra-packages "$extra"

# sources: every file of src/main/java but those on the out-list
rm -rf "$gen/src"
mkdir -p "$gen/src"
out=$(mktemp)
{ grep -v '^\s*#' build-tools/out-of-build.txt || true; } | sed '/^\s*$/d' | sort -u > "$out"
(cd src/main/java && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' | sort) |
    comm -23 - "$out" | while read -r f; do
        mkdir -p "$gen/src/$(dirname "$f")"
        ln -s "$PWD/src/main/java/$f" "$gen/src/$f"
    done
rm -f "$out"

# native libraries: one folder of C sources a library, the project's own (src/main/c) and the
# stand-ins for a device's engines (stubs/c)
java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for dir in src/main/c/*/ stubs/c/*/; do
    [ -d "$dir" ] || continue
    lib=$(basename "$dir")
    gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" -I"$dir" \
        -o "$target/native/lib$lib.so" "$dir"*.c -lm -ldl -lpthread
done

# OpenCV's Java natives: the Linux build for this machine's architecture that the org.openpnp:opencv
# jar (a dependency in pom.xml) bundles, under the name the code loads (System.loadLibrary("opencv_java4"))
case $(uname -m) in
    aarch64|arm64) opencv_arch=ARMv8 ;;
    x86_64|amd64) opencv_arch=x86_64 ;;
    armv7*) opencv_arch=ARMv7 ;;
    *) echo "prepare.sh: no OpenCV natives for $(uname -m)" >&2; exit 1 ;;
esac
opencv_jar=$(ls "${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}"/org/openpnp/opencv/*/opencv-*.jar | sort -V | tail -1)
opencv_so=$target/native/libopencv_java4.so
if [ ! -s "$opencv_so" ] || [ "$opencv_jar" -nt "$opencv_so" ]; then
    unzip -p "$opencv_jar" "nu/pattern/opencv/linux/$opencv_arch/libopencv_java*.so" > "$opencv_so"
    [ -s "$opencv_so" ]
fi
