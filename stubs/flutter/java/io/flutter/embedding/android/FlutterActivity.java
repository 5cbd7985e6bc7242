// Stand-in for the Flutter engine's FlutterActivity: called members only, not Flutter's code.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * As in Flutter, onCreate makes the activity's engine and hands it to configureFlutterEngine.
 */
public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here; Flutter's default registers the generated plugins on the engine.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /**
     * The engine whose Dart side talks to this activity's channels.
     */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
