#!/usr/bin/env bash
# Runs a command (the tests) beside the SMB server of the devices: Debian's samba on 127.0.0.1,
# port 4450 (remote.smb.port in the pom), with a guest share "public" and a share "private" for the
# user nasuser, password naspass. Everything samba keeps lies in target/samba; the shares are seeded
# anew with a few files and a folder. smbd gets a session of its own: it signals its whole process
# group when it stops. Needs root (samba, useradd).
set -u
here=$(cd "$(dirname "$0")" && pwd)
dir=$(cd "$here/../.." && pwd)/target/samba
port=4450
conf=$dir/smb.conf

[ -f "$dir/pid/smbd.pid" ] && kill "$(cat "$dir/pid/smbd.pid")" 2>/dev/null
rm -rf "$dir/shares"
mkdir -p "$dir"/{private,lock,state,cache,pid,ncalrpc,binddns} "$dir/shares/public/docs/old" "$dir/shares/private"
printf 'Welcome to the shared folder.\n' > "$dir/shares/public/readme.txt"
head -c 200000 /dev/zero | tr "\\0" x > "$dir/shares/public/medium.txt"
printf 'Notes kept in a folder.\n' > "$dir/shares/public/docs/notes.txt"
printf 'An older note.\n' > "$dir/shares/public/docs/old/older.txt"
head -c 20000000 /dev/urandom > "$dir/shares/public/big.bin"
cp "$here/../../src/main/res/drawable/folder.png" "$dir/shares/public/photo.png"
printf 'Only for nasuser.\n' > "$dir/shares/private/secret.txt"
sed "s#@DIR@#$dir#g; s#@PORT@#$port#g" "$here/smb.conf" > "$conf"

id nasuser >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin nasuser
printf 'naspass\nnaspass\n' | pdbedit --configfile="$conf" -a -t -u nasuser >/dev/null 2>&1 \
  || printf 'naspass\nnaspass\n' | smbpasswd -c "$conf" -s -a nasuser >/dev/null

setsid smbd --foreground --no-process-group --debug-stdout --configfile="$conf" > "$dir/smbd.out" 2>&1 &
smbd_pid=$!
for _ in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
  sleep 0.1
done

"$@"
rc=$?
kill $smbd_pid 2>/dev/null
wait $smbd_pid 2>/dev/null
exit $rc
