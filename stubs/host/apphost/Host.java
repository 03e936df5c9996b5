// Stand-in for the device that hosts the app: it does the host's part only. It starts the
// web-service replacement on the port that the manifest's ws_url names, installs the manifest's
// content providers (Robolectric doesn't), hands the app a push token as Firebase would, starts
// the launcher activity from the manifest's launcher intent, runs the main looper while requests
// are answered, follows each activity that the app starts, and reads or draws what a screen shows.
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import webservice.ShopServer;

public class Host {

    private final List<Activity> started = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    private ShopServer server;
    private boolean providersInstalled;

    /** The port of the manifest's ws_url meta-data. */
    public static int manifestPort() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationInfo ai = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
        return Uri.parse(ai.metaData.getString("ws_url")).getPort();
    }

    public ShopServer startServer() throws Exception {
        server = ShopServer.start(manifestPort());
        return server;
    }

    public void stop() {
        if (server != null)
            server.stop();
    }

    /**
     * Installs the manifest's content providers, as a device does before the app runs, then
     * starts the activity that the manifest's launcher intent resolves to; at the first start it
     * then hands the app a push token, as Firebase does.
     */
    @SuppressWarnings("unchecked")
    public Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        boolean firstStart = !providersInstalled;
        if (firstStart) {
            try {
                for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                        PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
                    Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
            } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            providersInstalled = true;
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        ResolveInfo info = found.get(0);
        launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = start(launcher);
        if (firstStart)
            handPushToken(app);
        return activity;
    }

    /**
     * Does Firebase's part at the app's first start: hands a token that it makes to the
     * manifest's messaging service (the one that takes MESSAGING_EVENT), through onNewToken.
     */
    @SuppressWarnings("unchecked")
    private static void handPushToken(Application app) {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo info : app.getPackageManager().queryIntentServices(event, 0)) {
            try {
                Class<? extends FirebaseMessagingService> cls = (Class<? extends FirebaseMessagingService>) Class.forName(info.serviceInfo.name);
                Robolectric.buildService(cls).create().get().onNewToken("device-" + UUID.randomUUID());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Starts an activity for an intent, as the system would. */
    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null)
                return null;
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            controllers.add(controller);
            started.add(controller.get());
            return controller.get();
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Runs the main looper (and its clock) for a while, so that replies and posted tasks run. */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause();
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean())
                return true;
            pause();
        }
        return condition.getAsBoolean();
    }

    /** The intent of the next activity that the app asked to start, or null. */
    public Intent nextStartedIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the app starts another activity, and starts it; returns it, or
     * null when nothing was started in time.
     */
    public Activity follow(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next = nextStartedIntent();
            if (next != null) {
                Activity activity = start(next);
                if (activity != null)
                    return activity;
            }
            pause();
        }
        return null;
    }

    /** Follows started activities until one of the given class is reached. */
    public <T extends Activity> T followTo(Class<T> cls, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        Activity activity;
        while ((activity = follow(Math.max(1, end - System.currentTimeMillis()))) != null) {
            if (cls.isInstance(activity))
                return cls.cast(activity);
        }
        return null;
    }

    public List<Activity> started() {
        return started;
    }

    /** Closes every screen of the app, newest first, as when the user leaves it. */
    public void closeAll() {
        for (int i = controllers.size() - 1; i >= 0; i--) {
            if (!controllers.get(i).get().isDestroyed())
                controllers.get(i).pause().stop().destroy();
        }
        controllers.clear();
    }

    /** The visible text of a screen, one view a line, in drawing order. */
    public static String screenText(Activity activity) {
        return screenText(activity.getWindow().getDecorView());
    }

    /** The visible text under a view. */
    public static String screenText(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0)
                sb.append(text.toString().trim()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), sb);
        }
    }

    /** Draws the screen at a phone's size into a PNG file. */
    public static void savePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void pause() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
