#!/usr/bin/env bash
# Device stand-in launcher, not a device: runs the module stand-in (stubs/modules.py) in a network
# namespace of its own, ipsetup-modules, joined to this machine by a veth pair: this machine is
# 10.150.0.1/24, the modules 10.150.0.2/24. The app binds UDP 1500, 7777 and 7778 on the wildcard
# address, so the modules can't bind them beside it on this machine; point the app at this link's
# broadcast address with -Dipsetup.broadcastAddress=10.150.0.255.
#
# Usage (as root): stubs/modules.sh [modules.py options] [-- command ...]
# With a command, it runs that command on this machine once the modules are up; without one, it
# runs until stopped. Either way it takes the namespace down at its end.
set -eu
here=$(cd "$(dirname "$0")" && pwd)
ns=ipsetup-modules
options=()
while [ $# -gt 0 ] && [ "$1" != "--" ]; do options+=("$1"); shift; done
[ $# -gt 0 ] && shift

down() {
    [ -z "${modules:-}" ] || kill "$modules" 2>/dev/null || true
    ip netns del "$ns" 2>/dev/null || true
    ip link del ipsetup0 2>/dev/null || true
}
down
trap down EXIT
trap 'exit 143' TERM INT
ip netns add "$ns"
ip link add ipsetup0 type veth peer name ipsetup1 netns "$ns"
ip addr add 10.150.0.1/24 broadcast 10.150.0.255 dev ipsetup0
ip link set ipsetup0 up
ip -n "$ns" addr add 10.150.0.2/24 broadcast 10.150.0.255 dev ipsetup1
ip -n "$ns" link set ipsetup1 up

if [ $# -eq 0 ]; then
    ip netns exec "$ns" python3 -u "$here/modules.py" "${options[@]}" &
    modules=$!
    wait "$modules"
else
    ip netns exec "$ns" python3 -u "$here/modules.py" "${options[@]}" > >(sed -u 's/^/[modules] /') &
    modules=$!
    until ip netns exec "$ns" ss -Hlun | grep -q ':7778 '; do sleep 0.1; done
    "$@"
fi
