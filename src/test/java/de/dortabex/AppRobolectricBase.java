package de.dortabex;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.dropbox.core.android.AuthActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;

import org.junit.After;
import org.junit.runner.RunWith;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import de.dortabex.activities.MainActivity;
import de.dortabex.cloud.drive.DriveConnector;
import de.dortabex.cloud.dropbox.DropboxV2Helper;
import de.dortabex.controller.SyncModusController;
import de.dortabex.controller.WeatherController;
import de.dortabex.helpers.DeviceHelper;
import de.dortabex.helpers.DropboxClientFactory;
import de.dortabex.helpers.DropboxHelper;
import de.dortabex.helpers.GoogleDriveHelper;
import de.dortabex.helpers.Helper;
import de.dortabex.persistence.AutoCompleter;
import de.dortabex.persistence.SqlManager;
import de.dortabex.prefs.SharedPreference;
import de.dortabex.ui.custom.CustomProgressHud;
import de.greenrobot.event.EventBus;
import de.dortabex.activities.NewBuildersDiaryActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the app from its start, MainActivity, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRobolectricBase {

    /** Singletons of the app and its libraries: each test is a new process on the phone, so they start empty. */
    private static final Class<?>[] SINGLETONS = {AppContext.class, SharedPreference.class, AutoCompleter.class,
            GoogleDriveHelper.class, DropboxHelper.class, DropboxV2Helper.class, DropboxClientFactory.class,
            WeatherController.class, SyncModusController.class, CustomProgressHud.class, Helper.class,
            DeviceHelper.class, EventBus.class};

    /** Google Sign-In keeps the signed-in account in the singletons of these classes of play-services-auth 20.7.0. */
    private static final String[] SIGN_IN_STORES = {"com.google.android.gms.auth.api.signin.internal.Storage",
            "com.google.android.gms.auth.api.signin.internal.zbn"};

    @After
    public void endProcess() throws Exception {
        CONTROLLERS.clear();
        // androidx' FileProvider keeps the paths of the last process; the class locks on the map, so it is emptied
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        SqlManager.getInstance().setDatabaseName("");
        // Dropbox's sign-in keeps its last result for Auth in a static field
        AuthActivity.result = null;
        for (String name : SIGN_IN_STORES) {
            Class<?> store = Class.forName(name);
            for (Field field : store.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == store) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the main looper and the app's background work (loaders, tasks) run until the condition holds. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    /** The activities that a test started, with their lifecycles, so that a child pauses its parent as on the phone. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    protected static MainActivity startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that {@code from} started last, as Android would: {@code from} is paused and stopped. */
    protected static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<?> parent = CONTROLLERS.get(from);
        if (parent != null) {
            parent.pause().stop();
        }
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        CONTROLLERS.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Hands the result of a finished child activity back to the activity that started it, which comes back to the front. */
    protected static void returnResult(Activity parent, Activity child, int requestCode) {
        backTo(parent, child, () -> shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent()));
    }

    /** The child is done and its parent comes back to the front; {@code beforeResume} runs as the parent restarts. */
    protected static void backTo(Activity parent, Activity child, Runnable beforeResume) {
        ActivityController<?> childController = CONTROLLERS.remove(child);
        if (childController != null) {
            childController.pause();
        }
        ActivityController<?> parentController = CONTROLLERS.get(parent);
        if (parentController != null) {
            parentController.restart();
        }
        beforeResume.run();
        if (parentController != null) {
            parentController.resume();
        }
        if (childController != null) {
            childController.stop().destroy();
        }
        idle();
    }

    /** The lifecycle of an activity that a test started. */
    protected static ActivityController<?> controllerOf(Activity activity) {
        return CONTROLLERS.get(activity);
    }

    protected static View dialogView(FragmentActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog.getDialog().getWindow().getDecorView();
    }

    /** Google Sign-In's screen, answered as the service does: it keeps the account and hands it back. */
    protected static void signInToGoogle(Activity main, String email) {
        ShadowActivity.IntentForResult signIn = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("no sign-in started", signIn);
        assertEquals(DriveConnector.REQ_SIGN_IN, signIn.requestCode);
        GoogleSignInAccount account = keepGoogleAccount(main, email);
        shadowOf(main).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        idle();
    }

    /** The account that Google Sign-In's store (zbn in play-services-auth 20.7.0) keeps, in memory and in its preferences. */
    protected static GoogleSignInAccount keepGoogleAccount(Context context, String email) {
        GoogleSignInAccount account = GoogleSignInAccount.fromAccount(new Account(email, "com.google"));
        zbn.zbc(context).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        return account;
    }

    /** A new install: MainActivity opens the welcome screen, where a diary of that name is created. */
    protected static MainActivity startWithNewDiary(String name) {
        MainActivity main = startMain();
        NewBuildersDiaryActivity welcome = startNext(main, NewBuildersDiaryActivity.class);
        welcome.findViewById(R.id.button_new_builderdiary).performClick();
        idle();
        View dialog = dialogView(welcome, "CreateBuildersDiaryDialogFragment");
        ((EditText) dialog.findViewById(R.id.edit_name)).setText(name);
        dialog.findViewById(R.id.button_save).performClick();
        idle();
        returnResult(main, welcome, MainActivity.REQUEST_CODE_NEW_BUILDERSDIARY);
        return main;
    }
}
