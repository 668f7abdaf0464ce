package com.elnebex.android.client.host;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elnebex.android.client.R;
import com.elnebex.android.client.onboarding.OnboardingActivity;

import cloudserver.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Hosts the app on Robolectric's Android, as a phone would: the cloud server's stand-in first
 * (stubs/server, data in -Dcloudserver.data), the application, then the launcher activity; the
 * activities and services the app starts are started in turn, and those that finish are
 * destroyed.
 * The README's start command runs start(): it prints the texts on the screen the app settles on,
 * and of a dialog shown over it, and writes it as a PNG (-Dscreenshot=FILE, target/screen.png by
 * default). With -Dlogin=USER:PASSWORD it logs in through the app's login form first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Intents for other apps (a browser, a mail app, a chooser), in the order the app sent them.
     */
    public static final List<Intent> external = new ArrayList<>();

    @Test
    public void start() throws Exception {
        Activity activity = launch();
        String login = System.getProperty("login");
        if (login != null) {
            // As a user would: the login form, then the screen the app goes on to.
            activity.findViewById(R.id.loginBtn).performClick();
            activity = top();
            ((EditText) activity.findViewById(R.id.username)).setText(login.substring(0, login.indexOf(':')));
            ((EditText) activity.findViewById(R.id.password)).setText(login.substring(login.indexOf(':') + 1));
            activity.findViewById(R.id.login).performClick();
            activity = runUntil(() -> !(top() instanceof OnboardingActivity) || dialog() != null);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println(screenText(activity.getWindow().getDecorView()));
        if (dialog() != null) {
            System.out.println("Dialog:");
            System.out.println(screenText(dialog().getWindow().getDecorView()));
        }
        File png = new File(System.getProperty("screenshot", "target/screen.png"));
        screenshot(activity, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Starts the launcher activity and returns the activity the app settles on.
     */
    public static Activity launch() {
        server();
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        stack.clear();
        external.clear();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /**
     * The cloud server's stand-in, started on first use.
     */
    public static CloudServer server() {
        try {
            return CloudServer.start(new File(System.getProperty("cloudserver.data", "target/server/data")));
        } catch (Exception e) {
            throw new IllegalStateException("the cloud server's stand-in did not start", e);
        }
    }

    /**
     * Starts the activity the intent names and returns the activity on top afterwards.
     */
    public static Activity start(Intent intent) {
        push(intent);
        return top();
    }

    /**
     * The activity on top of the app's back stack, once the activities and services started so
     * far are running; null when every activity has finished.
     */
    public static Activity top() {
        Intent next;
        do {
            settle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                push(next);
            } else if (next != null) {
                external.add(next);
            }
        } while (next != null);
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                // As on a phone, a finished activity is destroyed.
                stack.remove(i).pause().stop().destroy();
            }
        }
        if (stack.isEmpty()) {
            return null;
        }
        Activity top = stack.get(stack.size() - 1).get();
        // As a phone draws its screen every frame: views that move as they are drawn (the
        // drawer sliding open) go on.
        View decor = top.getWindow().getDecorView();
        Picture frame = new Picture();
        decor.draw(frame.beginRecording(decor.getWidth(), decor.getHeight()));
        frame.endRecording();
        return top;
    }

    /**
     * The dialog shown on top of the app, or null.
     */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * As Android does for a standard activity: CLEAR_TASK finishes the whole stack, CLEAR_TOP
     * finishes an earlier instance of the same activity and all above it.
     */
    private static void push(Intent intent) {
        Class<? extends Activity> cls = activityClass(intent);
        int from = stack.size();
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            from = 0;
        } else if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = 0; i < stack.size(); i++) {
                if (stack.get(i).get().getClass() == cls && !stack.get(i).get().isFinishing()) {
                    from = i;
                    break;
                }
            }
        }
        for (int i = from; i < stack.size(); i++) {
            stack.get(i).get().finish();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    /**
     * Runs the main looper and the services started so far, until nothing more is pending; ends
     * the services that stopped, as Android does, and lists the running ones where the app asks
     * for them (ActivityManager.getRunningServices).
     */
    public static void settle() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(serviceClass(intent));
            if (stopped != null) {
                stopped.destroy();
            }
        }
        services.values().removeIf(controller -> {
            boolean stopped = shadowOf(controller.get()).isStoppedBySelf();
            if (stopped) {
                controller.destroy();
            }
            return stopped;
        });
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runService(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * As Android does: a service not running yet is created, then each start is delivered to it.
     */
    public static void runService(Intent intent) {
        Class<? extends Service> cls = serviceClass(intent);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, services.size());
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs the app (its main looper, its services, the activities it starts, its background work)
     * until the condition holds, for two minutes at most, as a slow machine may need; returns the
     * activity on top then. The app's clock goes on as the real one does, so its frames and
     * animations run.
     */
    public static Activity runUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            top();
            if (condition.getAsBoolean()) {
                // The condition may itself have run the app on to the next screen: that one is on top.
                return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        Activity top = top();
        throw new AssertionError("the app did not get there; it shows "
                + (top == null ? "nothing" : top.getClass().getSimpleName() + ":\n" + screenText(top.getWindow().getDecorView())));
    }

    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The texts of the views that are shown, one a line, in screen order.
     */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        if (view.isShown()) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    out.append(screenText(group.getChildAt(i)));
                }
            }
        }
        return out.toString();
    }

    public static void screenshot(Activity activity, File png) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
