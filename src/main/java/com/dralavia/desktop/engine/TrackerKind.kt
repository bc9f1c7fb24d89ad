/*
 * Lists the four states a tracker entry can report.
 */
package com.dralavia.desktop.engine

enum class TrackerKind { WORKING, UPDATING, NOT_WORKING, NOT_CONTACTED }
