package cc.sidi.SigmaScript;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric: it starts the app from its launcher intent, and creates the
 * services and activities that the app asks the system to start. The rest is the app's own code.
 */
public final class Host {

  /** Activities that the host started for the app, newest last. */
  public static final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

  private Host() {}

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Starts the manifest's launcher activity, as a launcher would. The app's native library folder
   * is where the build puts libLua and the modules that require() loads, as the package installer
   * sets it on a device.
   */
  @SuppressWarnings("unchecked")
  public static <T extends Activity> T launch() throws Exception {
    activities.clear();
    app().getApplicationInfo().nativeLibraryDir = System.getProperty("java.library.path");
    Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
    ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
    activities.add(controller);
    idle();
    return controller.get();
  }

  /** The licence agreement as a user answers it: Accept or Reject. */
  public static void answerEula(boolean accept) {
    AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
    dlg.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper and serves start requests until the condition holds or time is out. */
  public static boolean waitFor(java.util.function.BooleanSupplier done, long timeoutMs) {
    long end = System.currentTimeMillis() + timeoutMs;
    do {
      serve();
      idle();
      if (done.getAsBoolean()) return true;
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
    } while (System.currentTimeMillis() < end);
    return false;
  }

  /** Creates each service and activity that the app asked the system to start. */
  @SuppressWarnings("unchecked")
  public static void serve() {
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      Robolectric.buildService(ScriptService.class, intent).create().startCommand(0, 1);
    }
    while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
      if (intent.getComponent() == null) continue;  // a document picker: the caller answers it
      try {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        activities.add(Robolectric.buildActivity(cls, intent).setup());
      } catch (ClassNotFoundException e) {
        // Not the app's own activity.
      }
    }
  }

  /** Types the script into the editor, presses Run and waits for the run to end. */
  public static String run(Activity window, String script) {
    ((EditText) window.findViewById(R.id.edtScript)).setText(script);
    TextView run = window.findViewById(R.id.btnRun);
    run.performClick();
    String label = window.getString(R.string.strScriptRun);
    waitFor(() -> label.contentEquals(run.getText()), 60000);
    return output(window);
  }

  /** Answers the activity's latest document request (open or create) with the file, as the system picker would. */
  public static void answerDocument(Activity activity, File file) {
    Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    idle();
  }

  public static String output(Activity window) {
    return ((TextView) window.findViewById(R.id.edtScriptOutput)).getText().toString();
  }

  /** Writes a PNG of the view (an activity's or a dialog's window). */
  public static void screenshot(View root, File file) throws Exception {
    int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bmp));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }

  /**
   * Android parcels a broadcast's intent when it is sent; Robolectric hands on the sender's object,
   * which the app reuses for its next message. The host sends a copy, as Android does.
   */
  @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
  public static class Broadcasts extends ShadowContextImpl {
    @Implementation
    @Override
    protected void sendBroadcast(Intent intent) {
      super.sendBroadcast(new Intent(intent));
    }
  }

  /** Taps the row with this label in a list (menu, options), as a user would. */
  public static void pick(android.widget.ListView list, String label) {
    for (int i = 0; i < list.getCount(); i++) {
      if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
        return;
      }
    }
    throw new AssertionError("no row " + label);
  }

  /** Opens the window's menu with its Menu button and returns the menu's list. */
  public static android.widget.ListView menu(Activity window) {
    window.findViewById(R.id.btnMenu).performClick();
    idle();
    return ShadowDialog.getLatestDialog().findViewById(R.id.listMenu);
  }

  /** Text of the latest message the app showed (SigmaApp.showMessage's toast). */
  public static String toast() {
    android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
    return t == null ? "" : ((TextView) t.getView().findViewById(R.id.txtToast)).getText().toString();
  }

  public static View decor(Dialog dlg) {
    return dlg.getWindow().getDecorView();
  }
}
