#!/bin/sh
# Starts the PDF editor window (builds first when needed).
D=$(dirname "$0")
[ -d "$D/target/classes" ] && [ -f "$D/target/classpath.txt" ] || (cd "$D" && mvn -q -B -DskipTests compile) || exit 1
exec java -cp "$D/target/classes:$(cat "$D/target/classpath.txt")" com.valtevik.chemistry.util.PDFEditor "$@"
