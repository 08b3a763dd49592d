/*
 * Narrows wider integers to smaller integer types by clamping out-of-range values to the target's
 * minimum or maximum, so the sign is kept instead of wrapping. Each function checks both bounds
 * first and converts only values that already fit.
 */
package com.garvozo.omron.fins.util

/**
 * These are somewhat nieve implementations of maintain-the-sign clamping.
 *
 */

fun Short.toByteSaturated(): Byte = when {
  // For example, 300 becomes 127, where a plain toByte would give 44.
  this > Byte.MAX_VALUE -> Byte.MAX_VALUE
  this < Byte.MIN_VALUE -> Byte.MIN_VALUE

  else -> this.toByte()
}

fun Int.toByteSaturated(): Byte = when {
  this > Byte.MAX_VALUE -> Byte.MAX_VALUE
  this < Byte.MIN_VALUE -> Byte.MIN_VALUE
  else -> this.toByte()
}

fun Int.toShortSaturated(): Short = when {
  this > Short.MAX_VALUE -> Short.MAX_VALUE
  // For example, -40000 clamps to -32768.
  this < Short.MIN_VALUE -> Short.MIN_VALUE
  else -> this.toShort()
}

fun Long.toByteSaturated(): Byte = when {
  this > Byte.MAX_VALUE -> Byte.MAX_VALUE
  this < Byte.MIN_VALUE -> Byte.MIN_VALUE

  else -> this.toInt().toByte()
}

fun Long.toShortSaturated(): Short = when {
  this > Short.MAX_VALUE -> Short.MAX_VALUE
  this < Short.MIN_VALUE -> Short.MIN_VALUE

  else -> this.toInt().toShort()
}

fun Long.toIntSaturated(): Int = when {
  this > Int.MAX_VALUE -> Int.MAX_VALUE
  this < Int.MIN_VALUE -> Int.MIN_VALUE
  else -> this.toInt()
}
