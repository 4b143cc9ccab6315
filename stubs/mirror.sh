#!/usr/bin/env bash
# Stand-in for the Termux mirror, the Termux bootstrap and Google's platform zip, built into $1
# and served by stubs/kotlin/stubs/LoopbackMirror.kt. The packages are small trees packed with
# Debian's dpkg-deb; their programs hand on to this machine's own (python3, node, the JDK,
# Debian's aapt and apksigner, r8's D8 and the Kotlin compiler), and clang and gradle are plain
# stand-ins. Arguments: output folder, android-all jar, r8 jar, file holding the Kotlin compiler's
# classpath.
set -e
out=$1; jar=$2; r8=$3; kcp=$(cat "$4")
kstd=$(tr ':' '\n' <<<"$kcp" | grep '/kotlin-stdlib-[0-9.]*\.jar$')
repo=$out/termux/apt/termux-main; work=$out.src; idx=$repo/dists/stable/main/binary-aarch64/Packages
rm -rf "$out" "$work"; mkdir -p "$(dirname "$idx")" "$repo/pool"
jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
py=$(python3 -c 'import sys; print(sys.executable)')
U=data/data/com.termux/files/usr

# pkg NAME VERSION DEPENDS COMPRESSION [PATH CONTENT]...: one .deb and its entry in the index
pkg() {
  local n=$1 v=$2 d=$3 z=$4 t=$work/$1 f=pool/$1_$2_aarch64.deb; shift 4
  mkdir -p "$t/DEBIAN" "$t/$U/share/doc/$n"
  printf 'Package: %s\nVersion: %s\nArchitecture: aarch64\nMaintainer: stub\nDescription: stand-in\n' "$n" "$v" >"$t/DEBIAN/control"
  echo "$n stand-in" >"$t/$U/share/doc/$n/README"
  while [ $# -gt 0 ]; do
    mkdir -p "$(dirname "$t/$U/$1")"; printf '#!/bin/sh\n%s\n' "$2" >"$t/$U/$1"; chmod 755 "$t/$U/$1"; shift 2
  done
  dpkg-deb -Z"$z" --root-owner-group -b "$t" "$repo/$f" >/dev/null
  printf 'Package: %s\nVersion: %s\nFilename: %s\nSize: %s\n' "$n" "$v" "$f" "$(stat -c %s "$repo/$f")" >>"$idx"
  [ -z "$d" ] || echo "Depends: $d" >>"$idx"
  echo >>"$idx"
}

pkg libc++ 27b "" none
pkg libffi 3.4.6 "" gzip
pkg nodejs 20.11.1 "libc++ (>= 25)" xz bin/node 'exec /usr/bin/node "$@"'
pkg python 3.11.7 "libc++ (>= 25), libffi-static | libffi" xz bin/python3 "unset PYTHONHOME; exec $py \"\$@\""
j=lib/jvm/java-17-openjdk/bin
pkg openjdk-17 17.0.9 libc++ xz $j/java "exec $jhome/bin/java \"\$@\"" $j/javac "exec $jhome/bin/javac \"\$@\"" \
  $j/keytool "exec $jhome/bin/keytool \"\$@\""
# aapt2 compile packs the resource folder into the zip; link hands it to Debian's aapt, which reads
# Debian's framework-res.apk in place of the android.jar given with -I.
pkg aapt 13.0.0 "" xz bin/aapt2 'c=$1; shift
while [ $# -gt 1 ]; do case $1 in --dir) r=$2;; --manifest) m=$2;; --java) j=$2;; -o) o=$2;; esac; shift 2; done
if [ "$c" = compile ]; then cd "$r" && exec /usr/bin/zip -qr "$o" .; fi
t=$(/usr/bin/mktemp -d); /usr/bin/unzip -q "$1" -d "$t"
exec /usr/bin/aapt package -f -M "$m" -S "$t" -I /usr/share/android-framework-res/framework-res.apk -J "$j" -F "$o"'
pkg apksigner 33.0.1 "openjdk-17" xz bin/apksigner "PATH=/usr/bin:/bin exec /usr/bin/apksigner \"\$@\""
pkg d8 8.5.35 "openjdk-17" xz bin/d8 "exec $jhome/bin/java -cp $r8 com.android.tools.r8.D8 \"\$@\""
# kotlinc puts the Kotlin standard library on the -classpath it is given; the android-all jar that
# stands in for android.jar marks nullability that the SDK's jar leaves to warnings
pkg kotlinc 2.1.0 "openjdk-17" xz bin/kotlinc "n=\$#; p=
for a; do [ \"\$p\" = -classpath ] && a=\"\$a:$kstd\"; set -- \"\$@\" \"\$a\"; p=\$a; done; shift \$n
exec $jhome/bin/java -cp $kcp org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -Xnullability-annotations=@android.annotation:warn \"\$@\""
pkg gradle 8.7 "openjdk-17" xz bin/gradle 'echo "Gradle 8.7 (stand-in)"'
pkg clang 18.1.8 "" xz bin/clang 'echo "clang 18.1.8 (stand-in)"'

# the bootstrap: SYMLINKS.txt links the shells and the programs of the packages Termux's bootstrap carries to this machine's own
b=$work/bootstrap; d=$out/termux/termux-packages/releases/latest/download; mkdir -p "$b" "$d"
for f in $(dpkg -L coreutils findutils diffutils grep sed tar gzip unzip zip 2>/dev/null | grep -E '^(/usr)?/bin/') $(type -P bash sh awk); do
  [ -x "$f" ] && echo "$f←./bin/${f##*/}"; done >"$b/SYMLINKS.txt"
(cd "$b" && zip -qr "$d/bootstrap-aarch64.zip" .)

# the platform zip holds the android-all jar as android-34/android.jar
p=$work/platform/android-34; d=$out/android/repository; mkdir -p "$p" "$d"; ln -s "$jar" "$p/android.jar"
(cd "$p/.." && zip -0 -qr "$d/platform-34-ext7_r03.zip" android-34)
