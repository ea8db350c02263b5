#!/usr/bin/env bash
# Installs PostgreSQL from Debian's packages when missing, starts it, and makes the role and the
# databases selretra uses: selretra (the start command's) and selretra_it (the integration tests',
# emptied by every `mvn verify`). Run as root; safe to run again.
set -euo pipefail
user=${SELRETRA_DB_USER:-selretra}
password=${SELRETRA_DB_PASSWORD:-selretra}

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
service postgresql start

runuser -u postgres -- psql -v ON_ERROR_STOP=1 -q -v user="$user" -v password="$password" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'user') WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user')\gexec
ALTER ROLE :"user" PASSWORD :'password';
SELECT format('CREATE DATABASE %I OWNER %I', d, :'user') FROM unnest(ARRAY['selretra', 'selretra_it']) d
    WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = d)\gexec
SQL
