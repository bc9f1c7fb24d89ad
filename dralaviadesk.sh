#!/usr/bin/env bash
# Starts DralaViaDesk from a built tree (mvn -B package -DskipTests first) on Temurin 25,
# with libtorrent4j's native library. Arguments (.torrent paths, magnet links) go to the app.
# libjsig chains the JVM's signal handlers with those the native library installs; Skia draws in
# software, as an OpenGL driver's libstdc++ clashes with the one inside libtorrent4j.
# libtorrent4j.so is preloaded too: it carries its own libstdc++, whose process-wide locale facet
# ids must be set before Skia loads the system one, or libtorrent's number formatting breaks
# (announces and peer connections are cut off at their first number).
here=$(cd "$(dirname "$0")" && pwd)
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
native="$here/target/native/lib/x86_64/libtorrent4j.so"
export LD_PRELOAD="$JAVA_HOME/lib/libjsig.so:$native"
exec "$JAVA_HOME/bin/java" -Dlibtorrent4j.jni.path="$native" \
  --enable-native-access=ALL-UNNAMED -Dskiko.renderApi=SOFTWARE -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" \
  com.dralavia.desktop.MainKt "$@"
