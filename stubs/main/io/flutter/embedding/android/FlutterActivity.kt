/*
 * Stand-in for Flutter's FlutterActivity (io.flutter is served by no registry). onCreate makes a
 * FlutterEngine and hands it to configureFlutterEngine, where the app registers its channels; the
 * engine stays reachable so that the start can play the Dart side.
 */
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    var flutterEngine: FlutterEngine? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine()
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
