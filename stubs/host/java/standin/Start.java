// The app's start under Robolectric (its host here): Android starts MainActivity and the
// Dart-side stand-in plays a script. Not part of the app.
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    /** Usage: Start script.jsonl; prints one JSON line per event, result and error. */
    public static void main(String[] args) {
        System.setProperty("standin.script", args[0]);
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
