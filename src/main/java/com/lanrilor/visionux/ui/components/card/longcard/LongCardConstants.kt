/*
 * Milliseconds per second, used to turn long-card timestamps into seconds.
 */
package com.lanrilor.visionux.ui.components.card.longcard

const val SECOND = 1000
