#!/usr/bin/env bash
# Makes the first company and its administrator, whose role "Super Administrator" in that company
# grants the permissions "Super Administrator" and "SysAdmin". Run once the server has made the
# schema (after the first start):
#   bash server/setup.sh EMAIL PASSWORD [COMPANY_NAME]
# The password is stored as SecurityUtils.hashPass stores it: lower-case hex SHA-256 of its UTF-8
# bytes. Database settings: the SELRETRA_DB_* variables of server/configure.cli.
set -euo pipefail
[ $# -ge 2 ] || { echo "usage: $0 EMAIL PASSWORD [COMPANY_NAME]" >&2; exit 2; }
PGPASSWORD=${SELRETRA_DB_PASSWORD:-selretra} psql -X -q -v ON_ERROR_STOP=1 -h "${SELRETRA_DB_HOST:-localhost}" \
    -p "${SELRETRA_DB_PORT:-5432}" -U "${SELRETRA_DB_USER:-selretra}" -d "${SELRETRA_DB_NAME:-selretra}" \
    -v email="$1" -v password="$2" -v company="${3:-Compania 1}" <<'SQL'
BEGIN;
INSERT INTO user_schema.permission (ref)
    SELECT n.ref FROM unnest(ARRAY['Super Administrator', 'SysAdmin']) n(ref)
    WHERE NOT EXISTS (SELECT FROM user_schema.permission p WHERE p.ref = n.ref);
WITH c AS (INSERT INTO user_schema.company (name) VALUES (:'company') RETURNING id),
     r AS (INSERT INTO user_schema.role (name, company_id) SELECT 'Super Administrator', id FROM c RETURNING id),
     rp AS (INSERT INTO user_schema.role_permission (role_id, permission_id)
            SELECT r.id, p.id FROM r, user_schema.permission p WHERE p.ref IN ('Super Administrator', 'SysAdmin')),
     u AS (INSERT INTO user_schema.users (email, password, name, hideunofficialdocs, selectedcompany_id)
           SELECT :'email', encode(sha256(convert_to(:'password', 'UTF8')), 'hex'), :'email', false, id FROM c RETURNING id)
INSERT INTO user_schema.user_role (user_id, role_id) SELECT u.id, r.id FROM u, r;
COMMIT;
SQL
echo "Made company ${3:-Compania 1} and its administrator $1"
