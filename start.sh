#!/usr/bin/env bash
# Starts the app as a user would: the settings stand-in, the build, and the app under Robolectric from
# its launcher activity Start (AppDriver). Bridge calls and actions come one per line from the file
# given, or from standard input:  echo 'postMessage({"function":"getOS","callback":"cb"})' | bash start.sh
set -euo pipefail
cd "$(dirname "$0")"
script=$(mktemp)
if [ $# -gt 0 ]; then cp "$1" "$script"; elif [ ! -t 0 ]; then cat > "$script"; fi
for j in /usr/lib/jvm/temurin-*-jdk-* /usr/lib/jvm/java-2[1-9]-openjdk-*; do
    [ -x "$j/bin/java" ] && export JAVA_HOME="$j"
done
mvn -q -B test -Dtest=AppDriver -Ddriver.script="$script" -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
    | grep -E '^(activity|page|screenshot|> |to page|returned|toast|dialog|started|service|error)' || true
rm -f "$script"
