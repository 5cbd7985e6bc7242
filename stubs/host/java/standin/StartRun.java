// Runs the start inside Robolectric's Android; used by Start, not a test.
package standin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartRun {
    @Test
    public void play() throws Exception {
        // The app's own println lines go to stderr, so stdout holds only the JSON lines.
        PrintStream json = System.out;
        System.setOut(System.err);
        try {
            DartSide dart = DartSide.start(json);
            dart.play(Files.readAllLines(Paths.get(System.getProperty("standin.script"))));
        } finally {
            System.setOut(json);
        }
    }
}
