// Stand-in for the Android platform around the app, on Robolectric: it binds Paho's MqttService
// (Robolectric creates no bound services), launches the manifest's launcher activity, starts the
// activities the app asks for and drops the ones it finishes, and acts as a user would: typing,
// clicking, the options menu, the list and the back key. screen() tells what the screen shows.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.anastr.speedviewlib.SpeedView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final MqttService service = Robolectric.buildService(MqttService.class).create().get();
    private int toastsSeen;

    public Host() {
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MqttService.class), service.onBind(new Intent()));
    }

    /** Closes the app: its activities, and the MQTT service with its connections. */
    public void close() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            activities.remove(i).pause().stop().destroy();
        }
        service.onDestroy();
    }

    /** Opens the manifest's launcher activity, as the launcher does. */
    public Activity launch() {
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    public Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activities.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        follow();
        return current();
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Starts what the app asked to start and destroys what it finished. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            start(next);
        }
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (activities.get(i).get().isFinishing()) {
                activities.remove(i).pause().stop().destroy();
            }
        }
    }

    /** Lets the main thread run for a while, as time passes on a device. */
    public void run(long millis) {
        waitFor(() -> false, millis);
    }

    /** Runs the main thread until the condition holds; false if it didn't within the time. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            follow();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** A view of the current screen by its id name, or else by the text it shows. */
    public View view(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id == 0 ? null : activity.findViewById(id);
        return view != null ? view : find(activity.getWindow().getDecorView(),
                v -> v.isShown() && v instanceof TextView && ((TextView) v).getText().toString().trim().equals(name));
    }

    public String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    public void type(String name, String text) {
        ((EditText) view(name)).setText(text);
    }

    /** Clicks a button of the open dialog, or a view of the screen. */
    public void click(String name) {
        Dialog dialog = dialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getText().toString().equals(name)) {
                    button.performClick();
                    run(100);
                    return;
                }
            }
        }
        View view = view(name);
        if (view == null) {
            throw new IllegalArgumentException("nothing to click: " + name);
        }
        view.performClick();
        run(100);
    }

    public void menu(String name) {
        Activity activity = current();
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        run(100);
    }

    /** Taps a row of the list on screen. */
    public void item(int position) {
        RecyclerView list = (RecyclerView) find(current().getWindow().getDecorView(), v -> v instanceof RecyclerView);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        run(100);
    }

    public void back() {
        Dialog dialog = dialog();
        if (dialog != null) {
            dialog.dismiss();
        } else {
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        run(100);
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the open dialog, or null. */
    public String dialogMessage() {
        Dialog dialog = dialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The text of the latest toast. */
    public String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The name of the app's drawable behind a view, or null. */
    public String drawable(View view) {
        if (view.getBackground() == null) {
            return null;
        }
        for (String name : new String[]{"red_round_status_transparent", "green_round_status_transparent",
                "switch_on_bar_transparent", "switch_off_bar_transparent"}) {
            int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
            if (app.getDrawable(id).getConstantState() == view.getBackground().getConstantState()) {
                return name;
            }
        }
        return null;
    }

    /** The value the gauge was last moved to. */
    public static float gauge(SpeedView gauge) {
        try {
            Field speed = SpeedView.class.getDeclaredField("speed");
            speed.setAccessible(true);
            return speed.getFloat(gauge);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the screen shows, a line a view; then the open dialog and any new toast. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + current().getTitle() + " (" + current().getClass().getSimpleName() + ")\n");
        describe(current().getWindow().getDecorView().findViewById(android.R.id.content), out);
        String message = dialogMessage();
        if (message != null) {
            out.append("dialog: ").append(message).append('\n');
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            out.append("toast: ").append(toast()).append('\n');
        }
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;
        String image = drawable(view);
        if (view instanceof EditText) {
            out.append(name).append(": [").append(((EditText) view).getText()).append(view.isEnabled() ? "]" : "] (locked)");
        } else if (view instanceof Button) {
            out.append("(").append(((Button) view).getText()).append(")");
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText());
        } else if (view instanceof SpeedView) {
            out.append("gauge at ").append(gauge((SpeedView) view));
        } else if (!(view instanceof ImageView) && view instanceof ViewGroup) {
            StringBuilder children = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), children);
            }
            boolean row = view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL;
            out.append(row ? children.toString().trim().replace("\n", "  ") + "\n" : children);
            return;
        }
        out.append(image == null ? "" : " <" + image + ">").append('\n');
    }

    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
