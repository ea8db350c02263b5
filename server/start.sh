#!/usr/bin/env bash
# Starts WildFly with target/selretra.war deployed, and beside it GreenMail (SMTP) and the stand-in of
# stubs/ (ANAF's VAT registry, the SMS gateway, e-Factura).
# Builds first when the WAR or the unpacked server is missing or older than the sources, and
# configures the server (server/configure.cli) when the script is newer than its configuration.
# Settings (environment): the SELRETRA_DB_* and SELRETRA_SMTP_* of configure.cli, and
#   SELRETRA_RESET_DB=1   empty the database first (the integration tests do)
#   SELRETRA_GREENMAIL=0  start no GreenMail (the integration tests host their own)
#   SELRETRA_STUBS_PORT   the stand-in's port (8089); SELRETRA_SMS_API_KEY, SELRETRA_SMS_API_SECRET the
#                         key and secret it checks SMS against (selretra-sms-key, selretra-sms-secret)
# Stop with server/stop.sh.
set -euo pipefail
cd "$(dirname "$0")/.."
home=target/wildfly
war=target/selretra.war
deployments=$home/standalone/deployments

if [ ! -f "$war" ] || [ ! -d "$home" ] || [ -n "$(find pom.xml src/main -newer "$war" 2>/dev/null | head -1)" ]; then
    mvn -B -q -DskipTests package dependency:unpack@unpack-wildfly dependency:copy@server-libs
fi

stubs_port=${SELRETRA_STUBS_PORT:-8089}
ports="8080 9990 $stubs_port"
[ "${SELRETRA_GREENMAIL:-1}" = 0 ] || ports+=" 3025"
for port in $ports; do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then
        echo "Port $port is in use (a server already running? bash server/stop.sh)" >&2
        exit 1
    fi
done

if [ ! -f "$home/standalone/configuration/selretra.xml" ] || [ server/configure.cli -nt "$home/standalone/configuration/selretra.xml" ]; then
    rm -rf "$home/modules/org/postgresql"
    cp "$home/standalone/configuration/standalone-full.xml" "$home/standalone/configuration/selretra.xml"
    bash "$home/bin/jboss-cli.sh" --file=server/configure.cli -Dpg.jar="$PWD/target/server-libs/postgresql.jar" >target/configure.log \
        || { cat target/configure.log >&2; exit 1; }
fi

if [ "${SELRETRA_RESET_DB:-0}" = 1 ]; then
    PGPASSWORD=${SELRETRA_DB_PASSWORD:-selretra} psql -X -q -v ON_ERROR_STOP=1 -h "${SELRETRA_DB_HOST:-localhost}" \
        -p "${SELRETRA_DB_PORT:-5432}" -U "${SELRETRA_DB_USER:-selretra}" -d "${SELRETRA_DB_NAME:-selretra}" \
        -c 'DROP OWNED BY CURRENT_USER'
fi

if [ "${SELRETRA_GREENMAIL:-1}" != 0 ]; then
    nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.imap -Dgreenmail.setup.test.pop3 -Dgreenmail.auth.disabled \
        -jar target/server-libs/greenmail-standalone.jar >target/greenmail.log 2>&1 </dev/null &
    echo $! >target/greenmail.pid
fi

nohup java stubs/StandIn.java "$stubs_port" stubs/standin-data.txt "${SELRETRA_SMS_API_KEY:-selretra-sms-key}" \
    "${SELRETRA_SMS_API_SECRET:-selretra-sms-secret}" >target/stubs.log 2>&1 </dev/null &
echo $! >target/stubs.pid

rm -f "$deployments"/selretra.war*
cp "$war" "$deployments/"
LAUNCH_JBOSS_IN_BACKGROUND=1 JBOSS_PIDFILE="$PWD/target/wildfly.pid" \
    nohup bash "$home/bin/standalone.sh" -c selretra.xml >target/wildfly.log 2>&1 </dev/null &

for _ in $(seq 600); do
    [ -f "$deployments/selretra.war.deployed" ] && break
    if [ -f "$deployments/selretra.war.failed" ] || ! kill -0 $! 2>/dev/null; then
        cat "$deployments/selretra.war.failed" 2>/dev/null >&2 || tail -n 50 target/wildfly.log >&2
        bash server/stop.sh
        exit 1
    fi
    sleep 0.5
done
[ -f "$deployments/selretra.war.deployed" ] || { echo "selretra.war not deployed after 300 s" >&2; bash server/stop.sh; exit 1; }

kill -0 "$(cat target/stubs.pid)" 2>/dev/null || { cat target/stubs.log >&2; bash server/stop.sh; exit 1; }
cat <<EOF
WildFly is up, selretra.war deployed (log: target/wildfly.log):
  remote EJBs   remote+http://localhost:8080  (ejb:/selretra/<Bean>!<remote interface>)
  REST          http://localhost:8080/selretra/api/
  management    http://localhost:9990
EOF
echo "  stand-ins     http://localhost:$stubs_port (stubs/StandIn.java; log: target/stubs.log)"
[ "${SELRETRA_GREENMAIL:-1}" = 0 ] || echo "  GreenMail     SMTP localhost:3025, IMAP localhost:3143, POP3 localhost:3110 (any password)"
echo "First administrator: bash server/setup.sh EMAIL PASSWORD. Stop: bash server/stop.sh"
