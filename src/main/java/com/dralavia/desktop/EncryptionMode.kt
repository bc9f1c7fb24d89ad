package com.dralavia.desktop

/** Режим шифрования соединений с пирами. */
enum class EncryptionMode { PREFER, REQUIRE, DISABLE }
