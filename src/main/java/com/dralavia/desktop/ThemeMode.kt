/*
 * Theme choice, saved by enum name and read back with valueOf.
 */
package com.dralavia.desktop

enum class ThemeMode { SYSTEM, LIGHT, DARK }
