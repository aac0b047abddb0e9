#!/usr/bin/env bash
# Developer aid: compiles, puts every source file the compilers name in an error on build-tools/out-of-build.txt,
# and repeats until the build compiles. Run it after bringing files in, to see what still fails:
#   build-tools/shrink.sh            (edits the out-list)
set -uo pipefail
cd "$(dirname "$0")/.."
list=build-tools/out-of-build.txt
for round in $(seq 1 60); do
    mvn -B -o compile -DskipTests > target/shrink.log 2>&1 && { echo "compiles after $round rounds"; exit 0; }
    new=$( { grep -oE '^(e: |\[ERROR\] )file://[^:]+' target/shrink.log | sed -E 's@^(e: |\[ERROR\] )file://@@';
             grep -oE '^\[ERROR\] /[^:]+\.(java|kt)' target/shrink.log | sed 's|^\[ERROR\] ||'; } |
           sed -E "s|^$PWD/||; s|^target/gen/src/||; s|^src/main/java/||" | grep -vE '^(stubs|target)/' | sort -u)
    if [ -z "$new" ]; then echo "build fails with no source error: see target/shrink.log"; exit 1; fi
    echo "round $round: $(echo "$new" | wc -l) files out"
    { echo "== round $round"; grep -E "^\[ERROR\] (/|file)" target/shrink.log | sort -u; } >> target/shrink-rounds.log
    { cat "$list"; echo "$new"; } | sed '/^\s*$/d' | sort -u > "$list.tmp" && mv "$list.tmp" "$list"
done
