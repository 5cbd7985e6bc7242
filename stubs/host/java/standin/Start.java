// The app's start under Robolectric (its host here): Android starts MainActivity and the
// Dart-side stand-in plays a script. Not part of the app.
package standin;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public final class Start {
    /**
     * Usage: Start script.jsonl (prints one JSON line per event, result and error), or Start
     * ClassName to run an example class the same way.
     */
    public static void main(String[] args) throws ClassNotFoundException {
        Class<?> run = StartRun.class;
        if (args[0].endsWith(".jsonl")) {
            System.setProperty("standin.script", args[0]);
        } else {
            run = Class.forName(args[0]);
        }
        Result result = JUnitCore.runClasses(run);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
