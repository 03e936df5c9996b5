// The app's start (README): stands in for a phone. It starts the web-service replacement, starts
// the app from the manifest's launcher intent, follows each screen that the app opens, and
// prints each screen's visible text and writes a PNG of it to target/screens/.
// Run: mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import apphost.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class AppHost {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        host.startServer();
        try {
            Activity activity = host.launch();
            int n = 0;
            while (activity != null) {
                host.run(1500);
                show(activity, ++n);
                activity = host.follow(15000);
            }
        } finally {
            host.stop();
        }
    }

    private static void show(Activity activity, int n) throws Exception {
        File png = new File("target/screens/" + n + "-" + activity.getClass().getSimpleName() + ".png");
        Host.savePng(activity, png);
        System.out.println("==== Screen " + n + ": " + activity.getClass().getSimpleName() + " (" + png + ")");
        System.out.println(Host.screenText(activity));
    }
}
