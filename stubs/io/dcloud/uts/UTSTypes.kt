// Stands in for the uni-app x runtime (io.dcloud.uts), which loads this plug-in and is served by
// no registry: only the types that the plug-in uses.
package io.dcloud.uts

/** Marks a field of a result type that must always be set. */
annotation class JsonNotNull

/** The base of the plug-in's option and result types. */
open class UTSObject

/** The base of the options that a page's script hands in. */
open class UTSJSONObject

/** A JavaScript array: a real list with JavaScript's length, push and join. */
open class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	fun join(separator: String): String = joinToString(separator)
}

/** A page's callback, handed in by the page's script; the plug-in invokes it. */
abstract class UTSCallback {
	abstract fun invoke(vararg args: Any?): Any?
}
