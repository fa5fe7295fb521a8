#!/usr/bin/env bash
# Starts the backend stand-in: PostgreSQL with PostGIS, then parse-server with the app's cloud code
# on http://localhost:1337/parse. Installs what is missing first; run again, it does nothing twice.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/.run"
port=${PORT:-1337}
db=${DB_NAME:-yak}
role=${DB_USER:-yak}
password=${DB_PASSWORD:-yak}
export PORT=$port APP_ID=${APP_ID:-yak} MASTER_KEY=${MASTER_KEY:-yak-master-key}
export DATABASE_URI=${DATABASE_URI:-postgres://$role:$password@localhost:5432/$db}
mkdir -p "$run"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] \
    || ! command -v pg_ctlcluster >/dev/null || ! ls /usr/share/postgresql/15/extension/postgis.control >/dev/null 2>&1; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql postgresql-15-postgis-3 aapt android-framework-res >/dev/null
fi
if [ ! -d "$here/node_modules/parse-server" ]; then
  (cd "$here" && npm ci --no-audit --no-fund --loglevel=error)
fi

if ! pg_lsclusters -h 15 main 2>/dev/null | grep -q online; then
  pg_ctlcluster 15 main start
fi
as_postgres() { PGOPTIONS=--client-min-messages=warning runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ -z "$(as_postgres -c "SELECT 1 FROM pg_roles WHERE rolname = '$role'")" ]; then
  as_postgres -c "CREATE ROLE \"$role\" LOGIN PASSWORD '$password'"
fi
if [ -z "$(as_postgres -c "SELECT 1 FROM pg_database WHERE datname = '$db'")" ]; then
  as_postgres -c "CREATE DATABASE \"$db\" OWNER \"$role\""
fi
as_postgres -d "$db" -c "CREATE EXTENSION IF NOT EXISTS postgis"

health="http://localhost:$port/parse/health"
up() { node -e "fetch('$health').then((r) => process.exit(r.ok ? 0 : 1), () => process.exit(1))"; }
if ! up; then
  cd "$run"
  nohup node "$here/index.js" >"$run/parse-server.log" 2>&1 &
  echo $! >"$run/parse-server.pid"
  cd "$here"
  for _ in $(seq 1 120); do
    up && break
    sleep 0.5
  done
  up || { cat "$run/parse-server.log"; exit 1; }
fi

# Peek's places: loaded from peeks.json into each class that is still empty.
node - "$here/peeks.json" <<'JS'
const rows = require(process.argv[2]);
const base = `http://localhost:${process.env.PORT}/parse/classes/`;
const headers = { 'X-Parse-Application-Id': process.env.APP_ID, 'X-Parse-Master-Key': process.env.MASTER_KEY, 'Content-Type': 'application/json' };
(async () => {
  for (const [className, places] of Object.entries(rows)) {
    const { results } = await (await fetch(`${base}${className}?limit=1`, { headers })).json();
    if (results.length > 0) continue;
    for (const { name, latitude, longitude } of places) {
      const location = { __type: 'GeoPoint', latitude, longitude };
      const res = await fetch(base + className, { method: 'POST', headers, body: JSON.stringify({ name, location }) });
      if (!res.ok) throw new Error(`${className}: ${await res.text()}`);
    }
  }
})().catch((e) => { console.error(e); process.exit(1); });
JS
echo "parse-server is up on http://localhost:$port/parse"
