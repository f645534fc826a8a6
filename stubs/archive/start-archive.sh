#!/usr/bin/env bash
# Stand-in for the remote DICOM archive: starts Orthanc (Debian's orthanc) as AE ACRDCM4CHEE on
# 127.0.0.1, answering whatever AE title it is called by and C-FIND with any key of the stored
# files, with the proxy PROXYSERVER at 127.0.0.1 as its move destination, and loads the sample
# images made with dump2dcm (Debian's dcmtk) from the dumps beside this script.
# Usage: start-archive.sh [PORT] [FOLDER] [PROXY_PORT]   (defaults: 11112, archive-data, 5105)
# It returns once the samples are stored; stop the archive with: kill $(cat FOLDER/archive.pid)
set -e
here=$(cd "$(dirname "$0")" && pwd)
port=${1:-11112}
mkdir -p "${2:-archive-data}"
folder=$(cd "${2:-archive-data}" && pwd)
proxy_port=${3:-5105}
mkdir -p "$folder/samples"
cat > "$folder/orthanc.json" <<END
{
  "Name" : "ACRDCM4CHEE",
  "StorageDirectory" : "$folder/storage",
  "IndexDirectory" : "$folder/index",
  "Plugins" : [ ],
  "HttpServerEnabled" : false,
  "DicomAet" : "ACRDCM4CHEE",
  "DicomPort" : $port,
  "DicomCheckCalledAet" : false,
  "StorageAccessOnFind" : "Always",
  "DicomAlwaysAllowEcho" : true,
  "DicomAlwaysAllowFind" : true,
  "DicomAlwaysAllowGet" : true,
  "DicomAlwaysAllowMove" : true,
  "DicomAlwaysAllowStore" : true,
  "DicomModalities" : {
    "proxy" : [ "PROXYSERVER", "127.0.0.1", $proxy_port ]
  }
}
END
for dump in "$here"/*.dump; do
  dump2dcm "$dump" "$folder/samples/$(basename "$dump" .dump).dcm"
done
Orthanc "$folder/orthanc.json" > "$folder/orthanc.log" 2>&1 &
echo $! > "$folder/archive.pid"
for i in $(seq 50); do
  echoscu -aec ACRDCM4CHEE 127.0.0.1 "$port" > /dev/null 2>&1 && break
  sleep 0.2
done
storescu -aec ACRDCM4CHEE 127.0.0.1 "$port" "$folder"/samples/*.dcm
echo "Archive ACRDCM4CHEE listening on port $port (process $(cat "$folder/archive.pid")), data in $folder"
