#!/bin/bash
# Copies src/main/java into target/src-main, less the files that left-out.txt names (one path under
# src/main/java a line; "#" starts a comment). The build compiles the copy.
# usage: prepare-sources.sh <basedir>
set -euo pipefail
BASE=$1; OUT=$BASE/target/src-main
rm -rf "$OUT"; mkdir -p "$OUT"
cd "$BASE/src/main/java"
find . -type f | sed 's|^\./||' | sort \
  | { grep -vxF -f <(sed 's/#.*//; s/[[:space:]]*$//; /^$/d' "$BASE/left-out.txt") || true; } \
  | tar -cf - -T - | tar -xf - -C "$OUT"
echo "prepare-sources: $(find "$OUT" -type f | wc -l) files"
