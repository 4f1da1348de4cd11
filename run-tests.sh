#!/usr/bin/env bash
# Builds and runs the tests. The SSHDirectory tests need an ssh server: this starts
# OpenSSH's sshd on 127.0.0.1, with its own host and client keys in a temporary folder
# (installing Debian's openssh-server where it is missing), hands the tests the
# connection string as -Dssh.connection, and stops sshd when the tests end.
set -euo pipefail
cd "$(dirname "$0")"

if [ ! -x /usr/sbin/sshd ]; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q openssh-server
fi

tmp=$(mktemp -d)
trap '[ -f "$tmp/sshd.pid" ] && kill "$(cat "$tmp/sshd.pid")"; rm -rf "$tmp"' EXIT
port=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
ssh-keygen -q -t ed25519 -N '' -f "$tmp/host_key"
ssh-keygen -q -t ed25519 -N '' -f "$tmp/client_key"
cp "$tmp/client_key.pub" "$tmp/authorized_keys"
chmod 700 "$tmp"
cat > "$tmp/sshd_config" <<CONFIG
ListenAddress 127.0.0.1
Port $port
HostKey $tmp/host_key
AuthorizedKeysFile $tmp/authorized_keys
PidFile $tmp/sshd.pid
PasswordAuthentication no
KbdInteractiveAuthentication no
PermitRootLogin prohibit-password
UsePAM no
StrictModes no
CONFIG
cat > "$tmp/ssh_config" <<CONFIG
Host backend-test
    HostName 127.0.0.1
    Port $port
    User $(id -un)
    IdentityFile $tmp/client_key
    IdentitiesOnly yes
    BatchMode yes
    StrictHostKeyChecking no
    UserKnownHostsFile /dev/null
    LogLevel ERROR
CONFIG
mkdir -p /run/sshd
/usr/sbin/sshd -f "$tmp/sshd_config" -E "$tmp/sshd.log"
ssh -F "$tmp/ssh_config" backend-test true || { cat "$tmp/sshd.log"; exit 1; }

mvn -B test "-Dssh.connection=-F $tmp/ssh_config backend-test"
