// Stands in for the uni-app x runtime (io.dcloud.uts), which loads this plug-in and is served by
// no registry: the host's activity and its results, the "main" and "io" dispatchers, and timers
// on the main looper.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
private val ioExecutor = Executors.newSingleThreadExecutor { Thread(it, "uts-io").apply { isDaemon = true } }
private val timers = HashMap<Int, Runnable>()
private var nextTimerId = 0

class UTSDispatcher(private val name: String) {
	fun async(task: (Any?) -> Unit, param: Any?) {
		if (name == "io") ioExecutor.execute { task(param) } else mainHandler.post { task(param) }
	}
}

object UTSAndroid {
	@Volatile
	private var activity: Activity? = null
	private val resultListeners = ArrayList<(Int, Int, Intent?) -> Unit>()

	/** The host's side: the activity that runs the page. */
	fun attach(activity: Activity) {
		this.activity = activity
	}

	/** The host's side: hands an activity result to the listeners registered at that moment. */
	fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		resultListeners.toList().forEach { it(requestCode, resultCode, data) }
	}

	fun getAppContext(): Context? = activity?.applicationContext

	fun getUniActivity(): Activity? = activity

	fun onAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
		resultListeners.add(callback)
	}

	fun offAppActivityResult(callback: (Int, Int, Intent?) -> Unit) {
		resultListeners.remove(callback)
	}

	fun getDispatcher(name: String): UTSDispatcher = UTSDispatcher(name)
}

fun setTimeout(callback: () -> Unit, timeout: Number): Number {
	val id = ++nextTimerId
	val runnable = Runnable {
		timers.remove(id)
		callback()
	}
	timers[id] = runnable
	mainHandler.postDelayed(runnable, timeout.toLong())
	return id
}

fun clearTimeout(id: Number) {
	timers.remove(id.toInt())?.let { mainHandler.removeCallbacks(it) }
}
