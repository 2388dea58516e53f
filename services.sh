#!/usr/bin/env bash
# Installs and starts the services the tests talk to; safe to run again while they are up.
#   RabbitMQ node bm1 on port 5672, guest / changeme                (001_com's built-in login)
#   RabbitMQ node bm2 on port 5673, guest / PASSWORD_PLACEHOLDER    (002_core's built-in login)
#   aws-ses-v2-local (Amazon SES stand-in) on port 8005, mail it got at GET /store
#   s3rver (Amazon S3 stand-in) on port 4568, data in /tmp/landelix-services/s3
set -euo pipefail
RUN=/tmp/landelix-services
mkdir -p "$RUN"

if ! command -v rabbitmq-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server >/dev/null
fi

# Both nodes and rabbitmqctl read the Erlang cookie from this HOME.
export HOME="$RUN"
CTL=/usr/lib/rabbitmq/bin/rabbitmqctl

start_rabbit() {
    local name=$1 port=$2 dist=$3 password=$4
    if ! "$CTL" -n "$name@localhost" status >/dev/null 2>&1; then
        mkdir -p "$RUN/$name"
        RABBITMQ_NODENAME="$name@localhost" RABBITMQ_NODE_PORT="$port" RABBITMQ_DIST_PORT="$dist" \
        RABBITMQ_MNESIA_BASE="$RUN/$name/mnesia" RABBITMQ_LOG_BASE="$RUN/$name/log" \
        RABBITMQ_PID_FILE="$RUN/$name/pid" \
            /usr/lib/rabbitmq/bin/rabbitmq-server -detached
        "$CTL" -n "$name@localhost" wait "$RUN/$name/pid" --timeout 120 >/dev/null
    fi
    "$CTL" -n "$name@localhost" change_password guest "$password" >/dev/null
}

start_rabbit bm1 5672 25672 changeme
start_rabbit bm2 5673 25673 PASSWORD_PLACEHOLDER
# The npm stand-ins, installed from stubs/package-lock.json.
STUBS="$(cd "$(dirname "$0")" && pwd)/stubs"
[ -d "$STUBS/node_modules" ] || (cd "$STUBS" && npm ci --no-audit --no-fund --silent)

listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

start_npm() {
    local port=$1; shift
    if ! listening "$port"; then
        nohup "$STUBS/node_modules/.bin/$@" >"$RUN/$1.log" 2>&1 &
        for _ in $(seq 100); do listening "$port" && return; sleep 0.2; done
        echo "$1 did not start on port $port" >&2; return 1
    fi
}

start_npm 8005 aws-ses-v2-local --host 127.0.0.1 --port 8005
mkdir -p "$RUN/s3"
start_npm 4568 s3rver -d "$RUN/s3" -a 127.0.0.1 -p 4568 --allow-mismatched-signatures --silent
echo "services up"
