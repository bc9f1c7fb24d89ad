#!/usr/bin/env bash
# Starts DralaViaDesk from a built tree (mvn -B package -DskipTests first) on Temurin 25,
# with libtorrent4j's native library. Arguments (.torrent paths, magnet links) go to the app.
# libjsig chains the JVM's signal handlers with those the native library installs; Skia draws in
# software, as an OpenGL driver's libstdc++ clashes with the one inside libtorrent4j.
here=$(cd "$(dirname "$0")" && pwd)
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
export LD_PRELOAD="$JAVA_HOME/lib/libjsig.so"
exec "$JAVA_HOME/bin/java" -Dlibtorrent4j.jni.path="$here/target/native/lib/x86_64/libtorrent4j.so" \
  --enable-native-access=ALL-UNNAMED -Dskiko.renderApi=SOFTWARE -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
  com.dralavia.desktop.MainKt "$@"
