package ca.zalvorio.hattrick;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import ca.zalvorio.hattrick.api.HatTrickApiFactory;
import ca.zalvorio.hattrick.library.AuthTokenStore;
import ca.zalvorio.hattrick.ui.SectionActivity;
import ca.zalvorio.hattrick.ui.SignInActivity;
import ca.zalvorio.hattrick.util.DownloadService;
import ca.zalvorio.hattrick.util.Util;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.Store;

/**
 * The backend stand-in for one test, on a free port, with the app's endpoint setting pointed at
 * it and no one signed in; and the test's activities, one resumed at a time as on a device, all
 * closed at the end.
 */
public class Backend extends ExternalResource {

    public BackendServer server;
    private final List<ActivityController<?>> mActivities = new ArrayList<>();
    private ActivityController<?> mResumed;

    @Override
    protected void before() throws Throwable {
        // A device's shared storage is there, and it is on Wi-Fi; Robolectric's storage starts out
        // removed and its network as mobile data.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // As on a device, the public folders lie in the shared storage's root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        setNetwork(NetworkInfo.State.CONNECTED);
        server = new BackendServer(0, new File("stubs/server/seed.json"));
        server.start();
        AuthTokenStore.clearAuthToken();
        setEndpoint(server.getBaseUrl());
    }

    /** Points the app's endpoint setting at the URL. */
    public static void setEndpoint(String url) {
        HatTrickApiFactory.resetApi();
        Util.getPermanentPrefs().edit().putString(HatTrickApiFactory.PREFS_ENDPOINT_KEY, url).commit();
    }

    @Override
    protected void after() {
        pauseResumed();
        for (ActivityController<?> activity : mActivities) {
            activity.destroy();
        }
        // Lets the process see that its last activity stopped, as it would before a next start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        server.stop();
    }

    /** Sets the Wi-Fi network, the device's only one, connected or not. */
    public static void setNetwork(NetworkInfo.State state) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
    }

    /**
     * Runs the services the app has started, as the system would: an IntentService's work on a
     * thread of its own, while the main looper goes on.
     */
    public static void runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            IntentServiceController<DownloadService> service = Robolectric.buildIntentService(DownloadService.class, intent).create();
            Intent work = intent;
            Thread worker = new Thread(() -> {
                try {
                    Method onHandleIntent = DownloadService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(service.get(), work);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            waitFor(() -> !worker.isAlive());
            service.destroy();
        }
    }

    public <T extends Activity> T start(Class<T> activity) {
        return start(activity, new Intent(RuntimeEnvironment.getApplication(), activity));
    }

    /** Starts the activity, pausing and stopping the one that was resumed. */
    public <T extends Activity> T start(Class<T> activity, Intent intent) {
        return start(activity, intent, null);
    }

    private <T extends Activity> T start(Class<T> activity, Intent intent, Bundle savedState) {
        pauseResumed();
        ActivityController<T> controller = Robolectric.buildActivity(activity, intent);
        if (savedState == null) {
            controller.setup();
        } else {
            controller.setup(savedState);
        }
        mActivities.add(controller);
        mResumed = controller;
        return controller.get();
    }

    /**
     * Brings the activity back as after its process was killed in the background: it is stopped,
     * its state saved and it is destroyed; a new one, with no instances kept, starts from that
     * state.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T restore(T activity) {
        for (ActivityController<?> controller : mActivities) {
            if (controller.get() == activity) {
                if (mResumed == controller) {
                    pauseResumed();
                }
                Bundle state = new Bundle();
                controller.saveInstanceState(state).destroy();
                mActivities.remove(controller);
                return start((Class<T>) activity.getClass(), activity.getIntent(), state);
            }
        }
        throw new AssertionError("not started here");
    }

    /** Brings back an activity that an other one had covered, as Back would. */
    public void resume(Activity activity) {
        for (ActivityController<?> controller : mActivities) {
            if (controller.get() == activity) {
                pauseResumed();
                controller.restart().resume();
                mResumed = controller;
            }
        }
    }

    private void pauseResumed() {
        if (mResumed != null) {
            mResumed.pause().stop();
            mResumed = null;
        }
    }

    /** Signs in through the sign-in screen and waits until it opens the home screen. */
    public SignInActivity signIn(String email, String password) {
        SignInActivity activity = start(SignInActivity.class);
        ((EditText) activity.findViewById(R.id.form_email)).setText(email);
        ((EditText) activity.findViewById(R.id.form_password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
        return activity;
    }

    /** Signs in a seeded account (password hunter22) and returns the server's record of it. */
    public Store.User signedIn(String email) {
        waitForStarted(signIn(email, "hunter22"), SectionActivity.class);
        return server.getStore().userByEmail(email);
    }

    /** Waits until the activity starts the given one, and returns the intent it used. */
    public static Intent waitForStarted(Activity activity, Class<?> next) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent intent;
            while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(next.getName())) {
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The texts on the activity's screen, once it has laid out what came in. */
    public static List<String> texts(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static String snackbarText(Activity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Runs the main looper, and its clock, until the condition holds, as the app's replies come in. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
