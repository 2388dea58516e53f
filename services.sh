#!/usr/bin/env bash
# Installs and starts the services the tests talk to; safe to run again while they are up.
#   RabbitMQ node bm1 on port 5672, guest / changeme                (001_com's built-in login)
#   RabbitMQ node bm2 on port 5673, guest / PASSWORD_PLACEHOLDER    (002_core's built-in login)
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
echo "services up"
