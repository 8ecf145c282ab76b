#!/bin/bash
# Stops IDP's Payara domain, MariaDB and the MQTT broker (the application stays deployed). Can be run again.
set -uo pipefail
cd "$(dirname "$0")"
ASADMIN=.work/payara5/bin/asadmin
if [ -x "$ASADMIN" ] && "$ASADMIN" list-domains 2>/dev/null | grep -q '^domain1 running'; then
    echo "stop: stopping domain1"
    "$ASADMIN" stop-domain domain1 || { echo "stop: stop-domain failed" >&2; exit 1; }
fi
if command -v mysqladmin >/dev/null && mysqladmin ping --silent >/dev/null 2>&1; then
    echo "stop: stopping MariaDB"
    service mariadb stop >/dev/null 2>&1 || mysqladmin -uroot shutdown
    for _ in $(seq 30); do mysqladmin ping --silent >/dev/null 2>&1 || break; sleep 1; done
    ! mysqladmin ping --silent >/dev/null 2>&1 || { echo "stop: MariaDB still running" >&2; exit 1; }
fi
pkill -x mosquitto && echo "stop: stopped mosquitto"
echo "stop: stopped"
