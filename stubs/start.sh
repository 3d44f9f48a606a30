#!/bin/bash
# Builds Draletor, starts the stand-ins of stubs/ and starts the program against them, the stand-in
# HTTP server on port 8077 as its http proxy.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -DskipTests package
cp -p stubs/paintball2.exe target/classes/draletor/
java stubs/Standins.java 8077 stubs/servers.txt &
trap "kill $!" EXIT
until (exec 3<>/dev/tcp/127.0.0.1/8077) 2>/dev/null; do sleep 0.2; done
mvn -B -q exec:java -Dexec.mainClass=draletor.Draletor -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8077
