package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Properties;

/**
 * Stand-in for the Android host: starts the IM server, report and media engine stand-ins of
 * stubs/im-server.properties, runs the app in Robolectric, starts its launcher activity, then
 * reads user actions from standard input ({@code tap <id>}, {@code type <id> <text>}, {@code back})
 * and prints the visible texts of the screen after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();

    public static void main(String[] args) throws java.io.IOException {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        ImServer.fromSettings().setLog(System.out);
        RuntimeReportServer.fromSettings();
        Properties settings = ImServer.settings();
        new ReportServer(Integer.parseInt(settings.getProperty("engine.report.port")));
        new StatsServer(Integer.parseInt(settings.getProperty("engine.stats.port")));
        new CompatServer(Integer.parseInt(settings.getProperty("engine.compat.port")));
        Result result = new JUnitCore().run(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(launch);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 3);
            Activity top = stack.peek().get();
            switch (words[0]) {
                case "tap":
                    find(top, words[1]).performClick();
                    break;
                case "type":
                    ((EditText) find(top, words[1])).setText(words.length > 2 ? words[2] : "");
                    break;
                case "back":
                    top.onBackPressed();
                    break;
                default:
                    System.out.println("unknown action: " + words[0]);
                    continue;
            }
            settle();
        }
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        idle();
    }

    /** Runs what the app posted, until nothing more comes for a moment (replies of the servers). */
    private static void idle() throws InterruptedException {
        int quiet = 0;
        while (quiet < 10) {
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private void open(Intent intent) throws Exception {
        if (!stack.isEmpty()) {
            // Pauses and stops the old top activity before the new one is created. Android instead
            // pauses the old activity, creates, starts and resumes the new one, and only then
            // stops the old one, so code that relies on the old activity's onStop coming last sees
            // a different order here.
            stack.peek().pause().stop();
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        settle();
    }

    /** Runs what the app posted, follows started and finished activities, then shows the screen. */
    private void settle() throws Exception {
        idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            open(next);
            return;
        }
        if (stack.peek().get().isFinishing()) {
            // The finishing activity is paused, stopped and destroyed before the one below it
            // restarts. Android instead resumes the one below (onRestart, onStart, onResume)
            // before it calls onStop and onDestroy on the finishing one.
            stack.pop().pause().stop().destroy();
            if (stack.isEmpty()) {
                System.out.println("(app closed)");
                return;
            }
            stack.peek().restart().resume();
            idle();
        }
        print(stack.peek().get());
    }

    private static View find(Activity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + activity.getClass().getSimpleName());
        }
        return view;
    }

    private static void print(Activity activity) {
        System.out.println("-- " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
                    ? view.getResources().getResourceEntryName(view.getId()) : "";
            String shown = text.getText().length() == 0 && text.getHint() != null
                    ? "(" + text.getHint() + ")" : text.getText().toString();
            if (!shown.isEmpty()) {
                System.out.println(name.isEmpty() ? shown : "[" + name + "] " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
