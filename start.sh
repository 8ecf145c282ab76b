#!/bin/bash
# Starts IDP on this machine (run as root, can be run again):
# MariaDB (installed from Debian's packages if missing) with the databases idp and gr,
# Payara Server 5.2022.5 under .work/ with the JDBC pool, realm and idpconf resource,
# then deploys target/idp.war at context root / and waits until it answers.
set -euo pipefail
cd "$(dirname "$0")"
ROOT=$(pwd)
WORK=$ROOT/.work
PAYARA_VERSION=5.2022.5
MARIADB_DRIVER=org.mariadb.jdbc:mariadb-java-client:3.5.3
PAYARA=$WORK/payara5
ASADMIN=$PAYARA/bin/asadmin
DOMAIN=$PAYARA/glassfish/domains/domain1
WAR=${IDP_WAR:-target/idp.war}   # the WAR to deploy

log() { echo "start: $*"; }

[ "$(id -u)" = 0 ] || { echo "start: run as root" >&2; exit 1; }
[ -f "$WAR" ] || { echo "start: $WAR missing, build it with: mvn -B verify" >&2; exit 1; }
mkdir -p "$WORK/log/idp" "$WORK/json-dumps"

# --- MariaDB ---
missing=""
for p in mariadb-server curl unzip socat mosquitto mosquitto-clients; do dpkg -s $p >/dev/null 2>&1 || missing+=" $p"; done
if [ -n "$missing" ]; then
    log "installing$missing"
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q $missing
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
    log "starting MariaDB"
    service mariadb start || service mysql start || (mkdir -p /run/mysqld && chown mysql: /run/mysqld && mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 60); do mysqladmin ping --silent >/dev/null 2>&1 && break; sleep 1; done
    mysqladmin ping --silent >/dev/null 2>&1 || { echo "start: MariaDB did not start" >&2; exit 1; }
fi
# MQTT broker (Debian's mosquitto, default settings: localhost:1883) for the MQTT out connectors.
(exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null || mosquitto -d
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS idp CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS gr CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'idp'@'localhost' IDENTIFIED BY 'idp';
CREATE USER IF NOT EXISTS 'idp'@'127.0.0.1' IDENTIFIED BY 'idp';
GRANT ALL PRIVILEGES ON idp.* TO 'idp'@'localhost', 'idp'@'127.0.0.1';
GRANT ALL PRIVILEGES ON gr.* TO 'idp'@'localhost', 'idp'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
# The SQL the code ships (idempotent), then the stand-in GR database.
for f in $(ls src/main/resources/sql/*.sql 2>/dev/null | LC_ALL=C sort); do
    log "loading $f"
    mysql -uroot idp < "$f"
done
for f in $(ls stubs/*.sql 2>/dev/null | LC_ALL=C sort); do
    log "loading $f into gr"
    mysql -uroot gr < "$f"
done

# --- Payara ---
if [ ! -x "$ASADMIN" ]; then
    log "fetching Payara $PAYARA_VERSION"
    mvn -B -q dependency:copy -Dartifact=fish.payara.distributions:payara:$PAYARA_VERSION:zip -DoutputDirectory="$WORK/dl"
    rm -rf "$PAYARA"
    unzip -q "$WORK/dl/payara-$PAYARA_VERSION.zip" -d "$WORK"
    rm -rf "$WORK/dl"
fi
# Payara 5.2022.5 runs on Java 17 (its domain.xml carries the [17|] JVM options); pin the JDK.
JAVA_HOME_17=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")
grep -q '^AS_JAVA=' "$PAYARA/glassfish/config/asenv.conf" || echo "AS_JAVA=\"$JAVA_HOME_17\"" >> "$PAYARA/glassfish/config/asenv.conf"
if ! ls "$DOMAIN"/lib/mariadb-java-client-*.jar >/dev/null 2>&1; then
    log "installing the MariaDB JDBC driver"
    mvn -B -q dependency:copy -Dartifact=$MARIADB_DRIVER -DoutputDirectory="$DOMAIN/lib"
    "$ASADMIN" stop-domain domain1 >/dev/null 2>&1 || true
fi
if ! "$ASADMIN" list-domains | grep -q '^domain1 running'; then
    log "starting domain1"
    "$ASADMIN" start-domain domain1
fi

has() { "$ASADMIN" "$1" 2>/dev/null | grep -qx "$2"; }
has list-jdbc-connection-pools idpPool || "$ASADMIN" create-jdbc-connection-pool \
    --datasourceclassname org.mariadb.jdbc.MariaDbDataSource --restype javax.sql.DataSource \
    --property 'user=idp:password=idp:url=jdbc\:mariadb\://localhost\:3306/idp' idpPool
"$ASADMIN" ping-connection-pool idpPool
has list-jdbc-resources jdbc/idp || "$ASADMIN" create-jdbc-resource --connectionpoolid idpPool jdbc/idp
has list-auth-realms idpRealm || "$ASADMIN" create-auth-realm \
    --classname com.sun.enterprise.security.auth.realm.jdbc.JDBCRealm \
    --property 'jaas-context=jdbcRealm:datasource-jndi=jdbc/idp:user-table=users:user-name-column=login:password-column=password:group-table=user_groups:group-name-column=group_name:digest-algorithm=none' \
    idpRealm

# idpconf: every key the code reads (IDPConfig / IDPParameters, StartupServlet), all on this machine.
# Recreated on every start so that changes here take effect; asadmin needs '.' and ':' escaped.
IDPCONF=(
    ru.melnonor.idp.protocol=http
    ru.melnonor.idp.host=127.0.0.1
    ru.melnonor.idp.port=8080
    ru.melnonor.idp.admin.protocol=http
    ru.melnonor.idp.admin.host=127.0.0.1
    ru.melnonor.idp.admin.port=8080
    ru.melnonor.idp.logging.path=$WORK/log/idp
    ru.melnonor.idp.logging.enabled=0
    ru.melnonor.idp.history.depth.days=-1
    ru.melnonor.idp.history.eraser.batch.size=5000
    ru.melnonor.idp.shell.host=127.0.0.1
    ru.melnonor.idp.shell.port=6668
    ru.melnonor.idp.shell.outer.host=127.0.0.1
    ru.melnonor.idp.shell.outer.port=6668
    ru.melnonor.idp.ws.shell.outer.port=8080
    ru.melnonor.idp.secured.ws.shell.outer.port=8181
    ru.melnonor.idp.shell.timeout=120
    ru.melnonor.idp.token.timeout=120
    ru.melnonor.idp.policy.host=127.0.0.1
    ru.melnonor.idp.policy.port=843
    ru.melnonor.idp.connectors.start.delay.sec=0
    ru.melnonor.idp.json.dumps.directory=$WORK/json-dumps
    ru.melnonor.devinfo.server.url=http://127.0.0.1:8090
    contact_ports=10001
)
props=""
for kv in "${IDPCONF[@]}"; do
    k=${kv%%=*}; v=${kv#*=}
    props+="${props:+:}${k//./\\.}=${v//:/\\:}"
done
has list-custom-resources idpconf && "$ASADMIN" delete-custom-resource idpconf
"$ASADMIN" create-custom-resource --restype java.util.Properties \
    --factoryclass org.glassfish.resources.custom.factory.PropertiesFactory --property "$props" idpconf

# --- deploy ---
log "deploying $WAR"
"$ASADMIN" deploy --force=true --contextroot / --name idp "$WAR"
"$ASADMIN" list-applications | grep -q '^idp ' || { echo "start: idp is not deployed" >&2; exit 1; }
log "idp deployed"

# Wait for REST only when the WAR has it.
if unzip -l "$WAR" 'WEB-INF/classes/ru/melnonor/idp/restapi/ApplicationConfig.class' >/dev/null 2>&1; then
    for _ in $(seq 60); do
        curl -sf -X POST -o /dev/null http://localhost:8080/idp/rest/ping/json && break
        sleep 1
    done
    # The stored connectors and the shell port come up 20 s after deployment (Server's timer).
    for _ in $(seq 60); do
        (exec 3<>/dev/tcp/127.0.0.1/6668) 2>/dev/null && { log "REST answers, connectors and shell port 6668 started"; exit 0; }
        sleep 1
    done
    echo "start: REST or the shell port 6668 does not answer after 60 s" >&2; exit 1
fi
log "no REST in this build, not waiting for /idp/rest/ping/json"
