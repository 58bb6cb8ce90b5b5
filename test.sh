#!/usr/bin/env bash
# The whole test run: mvn test, then the mDNS test (FindNasTest) in a network namespace of its
# own, where multicast passes over loopback; Maven runs offline there, everything fetched before.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B test
unshare -n sh -c 'ip link set lo up && ip link set lo multicast on && ip route add 224.0.0.0/4 dev lo &&
  mvn -B -o surefire:test -Dtest=FindNasTest'
