// Stand-in for the Flutter engine's host activity, which no registry here serves: it only makes an
// engine when created and hands it to configureFlutterEngine, so the app's channels get joined.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private static long nextEngineId = 1L;
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(nextEngineId++);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here, unlike Flutter's FlutterActivity, which registers the app's generated plugins.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
