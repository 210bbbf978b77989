#!/usr/bin/env bash
# Starts the web app after `mvn -B install`, as the README says: lays out the home under
# ubersvn/target/home, starts GreenMail (with the README's SMTP settings, unless the settings name
# an SMTP host already) and the five stand-ins of stubs/ on their default ports, and runs the war in
# Jetty. Ctrl-C (or SIGTERM) stops the server and everything this started.
set -euo pipefail
cd "$(dirname "$0")"
H=ubersvn/target/home
mkdir -p $H/tomcat/temp $H/bin $H/lib/hooks $H/conf
cp stubs/bin/* $H/bin/
cp -r pkg/target/pkgtool.jar pkg/target/lib $H/bin/
touch $H/versions.db $H/files.db
cp ubersvn/target/ubersvn-commithook.jar $H/lib/hooks/commithook.jar
ln -sfn "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")" $H/jre
if ! grep -qs '^SMTP\\ Host=' $H/conf/ubersvn.properties; then
    printf 'Email\\ Enabled=true\nSMTP\\ Host=localhost\nSMTP\\ Port=3025\nSMTP\\ From\\ Address=ubersvn@localhost\n' \
        >> $H/conf/ubersvn.properties
fi
mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:1.6.15

trap 'kill $(jobs -p) 2>/dev/null; wait' EXIT
trap exit INT TERM
java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=8086 \
    -jar ~/.m2/repository/com/icegreen/greenmail-standalone/1.6.15/greenmail-standalone-1.6.15.jar &
for server in jenkins.JenkinsServer updates.UpdateServer twitter.TwitterServer ump.UmpServer multisite.MultisiteServer; do
    java -cp stubs/target/ubersvn-stubs-1.0-SNAPSHOT.jar com.dalbetra.ubersvn.stubs.$server &
done
mvn -B -f ubersvn/pom.xml jetty:run-war -DskipTests &
wait $!
