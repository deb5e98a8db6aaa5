// Stands in for the uni-app x runtime (io.dcloud.uts), which loads this plug-in and is served by
// no registry: the globals and the Number and String helpers that the plug-in calls, with
// JavaScript's meaning (every Number is a double).
package io.dcloud.uts

import kotlin.text.indexOf as textIndexOf
import kotlin.text.lastIndexOf as textLastIndexOf
import kotlin.text.substring as textSubstring

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))

	fun warn(vararg args: Any?) = System.err.println(args.joinToString(" "))

	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}

object Math {
	fun min(a: Number, b: Number): Number = kotlin.math.min(a.toDouble(), b.toDouble())
}

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

/** A whole number prints without a fraction: 2.0 gives "2". */
fun Number.toString(radix: Int): String {
	val value = toDouble()
	return if (value % 1.0 == 0.0) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

fun String.indexOf(searchString: String): Number = textIndexOf(searchString)

fun String.lastIndexOf(searchString: String): Number = textLastIndexOf(searchString)

/** Out-of-range ends are clamped, and the ends are swapped when start is past end. */
fun String.substring(start: Number, end: Number = length): String {
	val from = start.toInt().coerceIn(0, length)
	val to = end.toInt().coerceIn(0, length)
	return textSubstring(kotlin.math.min(from, to), kotlin.math.max(from, to))
}

fun String.toLowerCase(): String = lowercase()
