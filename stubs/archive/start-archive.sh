#!/usr/bin/env bash
# Stand-in for the remote DICOM archive: starts dcmqrscp (Debian's dcmtk) as AE ACRDCM4CHEE on
# 127.0.0.1, with the proxy PROXYSERVER at 127.0.0.1 as a known move destination, and loads the
# sample images made with dump2dcm from the dumps beside this script.
# Usage: start-archive.sh [PORT] [FOLDER] [PROXY_PORT]   (defaults: 11112, archive-data, 5105)
# It returns once the samples are stored; stop the archive with: kill $(cat FOLDER/dcmqrscp.pid)
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-11112}
mkdir -p "${2:-archive-data}"
folder=$(cd "${2:-archive-data}" && pwd)
proxy_port=${3:-5105}
mkdir -p "$folder/db" "$folder/samples"
cat > "$folder/dcmqrscp.cfg" <<END
NetworkTCPPort  = $port
MaxPDUSize      = 16384
MaxAssociations = 16
HostTable BEGIN
proxy = (PROXYSERVER, 127.0.0.1, $proxy_port)
HostTable END
VendorTable BEGIN
VendorTable END
AETable BEGIN
ACRDCM4CHEE $folder/db RW (100, 64mb) ANY
AETable END
END
for dump in "$here"/*.dump; do
  dump2dcm "$dump" "$folder/samples/$(basename "$dump" .dump).dcm"
done
dcmqrscp -c "$folder/dcmqrscp.cfg" "$port" > "$folder/dcmqrscp.log" 2>&1 &
echo $! > "$folder/dcmqrscp.pid"
for i in $(seq 50); do
  echoscu -aec ACRDCM4CHEE 127.0.0.1 "$port" > /dev/null 2>&1 && break
  sleep 0.2
done
storescu -aec ACRDCM4CHEE 127.0.0.1 "$port" "$folder"/samples/*.dcm
echo "Archive ACRDCM4CHEE listening on port $port (process $(cat "$folder/dcmqrscp.pid")), data in $folder"
