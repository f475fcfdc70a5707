#!/bin/bash
# Compiles every source file but the NBSApi/StorageService pieces, ignoring the pom's exclude
# list, and prints how many errors remain. The errors go to target/compile-all.log; with
# arguments, only the errors of files whose path holds one of them are printed.
# Usage: bash scripts/compile-all.sh [path-part ...]
set -uo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
exec 9>target/.compile-all.lock
flock 9
if [ ! -s target/cp.txt ] || [ pom.xml -nt target/cp.txt ]; then
  mvn -q initialize dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null || exit 1
fi
bash scripts/resources.sh >/dev/null || exit 1
out=$(mktemp -d)
find src/main/java stubs target/generated-sources/r target/apklib/src -name '*.java' \
  ! -name 'NBSApi.*.java' ! -name 'StorageService.*.java' 2>/dev/null > "$out/files"
javac --release 17 -encoding UTF-8 -nowarn -proc:none -Xmaxerrs 100000 -Xlint:none \
  -cp "target/aar-classes:$(cat target/cp.txt)" -d "$out/classes" @"$out/files" > target/compile-all.log 2>&1
rm -rf "$out"
grep -E '^[^ ].*\.java:[0-9]+: error:' target/compile-all.log | sed 's/:[0-9]*: error:.*//' | sort | uniq -c | sort -rn > target/compile-all-files.txt
if [ $# -gt 0 ]; then
  for part in "$@"; do
    grep -A2 -E "^[^ ]*${part}[^ ]*\.java:[0-9]+: error:" target/compile-all.log
  done
fi
echo "errors: $(grep -cE '^[^ ].*\.java:[0-9]+: error:' target/compile-all.log)"
