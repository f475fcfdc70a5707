#!/usr/bin/env python3
"""Rewrites the pom's exclude list: the files that don't compile yet, found by compiling every
source file, leaving out the ones with errors, and compiling again until the rest compiles.
Run from the project's root after `bash scripts/compile-all.sh` (which prepares target/)."""
import os
import re
import subprocess
import sys
import tempfile

ROOTS = ["src/main/java", "stubs"]
EXTRA = ["target/generated-sources/r", "target/apklib/src"]
PIECE = re.compile(r"^(NBSApi|StorageService)\.\d+\.java$")


def sources(roots):
    out = []
    for root in roots:
        for d, _, names in os.walk(root):
            out += [os.path.join(d, n) for n in names if n.endswith(".java") and not PIECE.match(n)]
    return sorted(out)


def failing(files):
    cp = "target/aar-classes:" + open("target/cp.txt").read().strip()
    with tempfile.TemporaryDirectory() as tmp:
        with open(os.path.join(tmp, "files"), "w") as f:
            f.write("\n".join(files))
        r = subprocess.run(["javac", "--release", "17", "-encoding", "UTF-8", "-nowarn", "-proc:none",
                            "-Xmaxerrs", "100000", "-cp", cp, "-d", os.path.join(tmp, "c"),
                            "@" + os.path.join(tmp, "files")], capture_output=True, text=True)
    return {m.group(1) for m in re.finditer(r"^(\S+\.java):\d+: error:", r.stdout + r.stderr, re.M)}


def main():
    own = sources(ROOTS)
    extra = sources(EXTRA)
    out = set()
    while True:
        bad = failing([f for f in own if f not in out] + extra) & set(own)
        if not bad:
            break
        out |= bad
        print("left out so far: %d" % len(out), file=sys.stderr)
    lines = []
    for f in sorted(out):
        rel = next(f[len(r) + 1:] for r in ROOTS if f.startswith(r + "/"))
        lines.append("            <exclude>%s</exclude>" % rel)
    pom = open("pom.xml").read()
    pom = re.sub(r"(<!-- EXCLUDES-BEGIN -->\n).*?(\s*<!-- EXCLUDES-END -->)",
                 lambda m: m.group(1) + "\n".join(lines) + m.group(2), pom, flags=re.S)
    open("pom.xml", "w").write(pom)
    print("%d of %d files compile; %d left out" % (len(own) - len(out), len(own), len(out)))


if __name__ == "__main__":
    main()
