#!/bin/bash
# Stand-in for the Dietist Net download server (the real one is not to be had here).
# Builds the stand-in program stubs/dietist into dist/Dietist.jar, puts a jar into dist/lib/,
# writes dist/lib/native.properties (a date that grows each run and each jar's SHA1 sum)
# and serves it all with python3's http.server on 127.0.0.1.
# Usage: bash stubs/server.sh [PORT]   (default 8000)
set -e
cd "$(dirname "$0")"
rm -rf target
mkdir -p target/classes target/www/dist/lib
javac -d target/classes dietist/Dietist.java
jar cf target/www/dist/Dietist.jar -C target/classes dietist
jar cf target/www/dist/lib/dietist-source.jar dietist/Dietist.java
cd target/www/dist
{
    echo "date=$(date +%s)"
    for jar in Dietist.jar lib/*.jar; do
        echo "$(basename "$jar")=$(sha1sum "$jar" | cut -d ' ' -f 1)"
    done
} > lib/native.properties
exec python3 -m http.server "${1:-8000}" --bind 127.0.0.1 --directory ..
