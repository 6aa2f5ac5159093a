#!/bin/sh
# Builds target/native/libgojni.so for this machine from the Go package client with gobind,
# leaves gobind's go/*.java in target/gobind/java, and builds the stand-in target/native/server.
# Usage: build.sh VERSION
set -e
cd "$(dirname "$0")/../../.."
root=$(pwd)
gen=target/gobind
rm -rf $gen
go tool gobind -lang=go,java -outdir=$gen tunnel/src/main/go/client
rm -r $gen/java/client
cd $gen/src/gobind
# gobind writes its glue for Android; these files build for this machine under other names.
for f in seq_android.go seq_android.c client_android.c universe_android.c; do
	mv $f ${f%_android.*}_jni.${f##*.}
done
echo '#include <jni.h>
JNIEXPORT void JNICALL Java_go_Seq_setContext(JNIEnv *env, jclass clazz, jobject ctx) {}' >context_jni.c
ar rc liblog.a
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
export CGO_ENABLED=1 CGO_LDFLAGS="-L$(pwd)"
export CGO_CFLAGS="-O2 -g -D__GOBIND_ANDROID__ -Wno-incompatible-pointer-types -I$jdk/include -I$jdk/include/linux -I$root/stubs"
cd "$root"
go build -buildmode=c-shared -ldflags "-X tunnel/src/main/go/client.VERSION=$1" -o target/native/libgojni.so ./$gen/src/gobind
go build -o target/native/server ./stubs/server
