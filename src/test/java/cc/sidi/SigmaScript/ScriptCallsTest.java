/*
 * Checks the script calls that reach the app (toasts, alerts, text windows, io.read input dialogs,
 * sound, notifications, vibration, timing, device info and the parser) by running real scripts and
 * reading Robolectric shadows. press types a script and clicks Run, and end waits until the Run
 * label returns and then reads the output. showing finds the newest visible dialog that holds a
 * given view by scanning shown dialogs from last to first, and waitShowing polls it first. Some
 * tests interleave lifecycle calls, a Stop, or a ScriptService built by hand with a running
 * script, so the order of press, dialog answers and end matters.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Script calls to the app (droid.*, io.read, timing, parser.*), each through a real script run. */
@RunWith(RobolectricTestRunner.class)
public class ScriptCallsTest {

  private static Activity start() throws Exception {
    Activity window = Host.launch();
    Host.answerEula(true);
    return window;
  }

  /** Types the script (null: keeps the editor's text) and presses Run. */
  private static void press(Activity window, String script) {
    // Passing null runs whatever the editor already holds, such as a sample just loaded from the
    // menu.
    if (script != null) ((EditText) window.findViewById(R.id.edtScript)).setText(script);
    window.findViewById(R.id.btnRun).performClick();
  }

  /** Waits until the Run button reads Run again (views looked up anew: a resume rebuilds them). */
  private static String end(Activity window) {
    String label = window.getString(R.string.strScriptRun);
    // The label is compared with contentEquals because getText returns a CharSequence; if Run does
    // not come back within 30 seconds the test fails here.
    assertTrue(Host.waitFor(() -> label.contentEquals(((TextView) window.findViewById(R.id.btnRun)).getText()), 30000));
    return Host.output(window);
  }

  /** The newest showing dialog that holds the view, or null. */
  private static Dialog showing(int id) {
    List<Dialog> all = ShadowDialog.getShownDialogs();
    // Dismissed dialogs stay in the shown list, so each one is checked for isShowing, from newest
    // to oldest.
    for (int i = all.size() - 1; i >= 0; i--)
      if (all.get(i).isShowing() && all.get(i).findViewById(id) != null) return all.get(i);
    return null;
  }

  private static Dialog waitShowing(int id) {
    // The wait result is ignored: on timeout this returns null and the caller's assertion or
    // dereference fails.
    Host.waitFor(() -> showing(id) != null, 10000);
    return showing(id);
  }

  private static void back(Dialog dlg) {
    // A dialog cancels on the Back key's up event after it has seen the down event, so both are
    // sent before idling.
    dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dlg.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    Host.idle();
  }

  private static void pick(Dialog dlg, int listId, String row) {
    ListView list = dlg.findViewById(listId);
    // Rows are matched by the adapter item's text; a missing row fails the test with that row's
    // name.
    for (int i = 0; i < list.getAdapter().getCount(); i++)
      if (row.equals(list.getAdapter().getItem(i))) {
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.idle();
        return;
      }
    throw new AssertionError(row);
  }

  private static boolean titleRowShown(Dialog dlg) {
    // The alert's title row is looked up by the platform's alertTitle id and counts only when it
    // is actually shown.
    View title = dlg.findViewById(Resources.getSystem().getIdentifier("alertTitle", "id", "android"));
    return title != null && title.isShown();
  }

  @Test
  public void toastAlertAndDispShowWhatTheScriptSends() throws Exception {
    Activity window = start();
    Host.run(window, "droid.toast('hello')\ndroid.alert('Title', 'Body')\ndroid.disp('Head', 'Text')\n");
    assertEquals("hello", ShadowToast.getTextOfLatestToast());
    // The alert is found by android.R.id.message, which the disp window lacks; disp is found by
    // its own txtShowText view.
    AlertDialog alert = (AlertDialog) showing(android.R.id.message);
    assertEquals("Body", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    assertTrue(titleRowShown(alert));
    Dialog disp = showing(R.id.txtShowText);
    assertEquals("Head", ((TextView) disp.findViewById(R.id.txtShowTextTitle)).getText().toString());
    assertEquals("Text", ((TextView) disp.findViewById(R.id.txtShowText)).getText().toString());
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertFalse(alert.isShowing());

    // A blank title gives no title row; a cancelled alert stays closed when the window resumes.
    press(window, "droid.alert(' ', 'Body2')\nsleep(1500)\n");
    alert = (AlertDialog) waitShowing(android.R.id.message);
    assertEquals("Body2", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    assertFalse(titleRowShown(alert));
    back(alert);
    assertFalse(alert.isShowing());
    // The newest controller is the window launched by start.
    ActivityController<?> controller = Host.activities.get(Host.activities.size() - 1);
    controller.pause().resume();
    Host.idle();
    // After the resume no alert is showing, so a cancelled alert is not shown again.
    assertNull(showing(android.R.id.message));
    end(window);
  }

  @Test
  public void inputDialogAnswersTheWaitingScript() throws Exception {
    Activity window = start();
    // The input opens while a text window shows (one with a blank title: no title row).
    press(window, "droid.disp(' \\n', 'Enter a number')\nlocal n = io.read('*n')\nprint(n * 2)\n");
    Dialog input = waitShowing(R.id.edtScriptInput);
    assertNotNull(input);
    Dialog disp = showing(R.id.txtShowText);
    assertTrue(disp.isShowing());
    assertNull(disp.findViewById(R.id.txtShowTextTitle));
    EditText edit = input.findViewById(R.id.edtScriptInput);
    // The '*n' format gives a numeric input class; masking drops the flag bits.
    assertEquals(InputType.TYPE_CLASS_NUMBER, edit.getInputType() & InputType.TYPE_MASK_CLASS);
    edit.setText("21");
    input.findViewById(R.id.btnEnter).performClick();
    // The entered 21 is doubled by the script to 42.
    assertTrue(end(window).contains("42"));
    assertFalse(input.isShowing());

    // Cancel (Back) answers with the text typed so far; a blank last print is no prompt.
    press(window, "print()\nlocal s = io.read('*a')\nprint('[' .. s .. ']')\n");
    input = waitShowing(R.id.edtScriptInput);
    assertEquals(window.getString(R.string.strScriptInput), ((TextView) input.findViewById(R.id.lblScriptInput)).getText().toString());
    edit = input.findViewById(R.id.edtScriptInput);
    assertEquals(InputType.TYPE_CLASS_TEXT, edit.getInputType() & InputType.TYPE_MASK_CLASS);
    edit.setText(" abc ");
    back(input);
    // " abc " is answered as "abc", so the text is trimmed before it reaches the script.
    assertTrue(end(window).contains("[abc]"));
  }

  @Test
  public void stopReleasesInputAndNextRunOnTheSameServiceGetsFullDeviceTime() throws Exception {
    Activity window = start();
    File sound = new File(window.getFilesDir(), "sound.wav");
    // The file holds 2048 zero bytes; the shadow player gets media info for its file URI with a
    // 60000 ms duration and no preparation delay.
    Files.write(sound.toPath(), new byte[2048]);
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(window, Uri.parse("file://" + sound.getCanonicalPath())),
        new ShadowMediaPlayer.MediaInfo(60000, 0));
    ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
    // The create listener keeps the shadow of the player the app makes, so its final state can be
    // checked.
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> player[0] = shadow);

    press(window, "local s = io.read('*a')\nprint('after input')\n");
    Intent intent = shadowOf(Host.app()).getNextStartedService();
    // The app's start request is taken from the shadow application and run by a service built here
    // with start id 1.
    ServiceController<ScriptService> service = Robolectric.buildService(ScriptService.class, intent).create().startCommand(0, 1);
    waitShowing(R.id.edtScriptInput);
    // Pressing Run while the script waits for input acts as Stop; Yes confirms it.
    window.findViewById(R.id.btnRun).performClick();
    Host.idle();
    ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
    // Stopping releases the pending io.read without letting the script reach its print.
    assertFalse(end(window).contains("after input"));

    // A start request that reaches the service before it stops itself is run by the same instance.
    press(window, "tic() droid.play('" + sound.getCanonicalPath() + "', 300) local p = toc()\n"
        + "tic() droid.notify('T', 'x') local n = toc()\ntic() droid.vibrate(300) local v = toc()\n"
        + "print(string.format('p=%.0f n=%.0f v=%.0f', p, n, v))\n");
    // The second start request goes to the same service instance with start id 2.
    service.withIntent(shadowOf(Host.app()).getNextStartedService()).startCommand(0, 2);
    String out = end(window);
    Matcher m = Pattern.compile("p=(\\d+) n=(\\d+) v=(\\d+)").matcher(out);
    assertTrue(out, m.find());
    long p = Long.parseLong(m.group(1)), n = Long.parseLong(m.group(2)), v = Long.parseLong(m.group(3));
    // tic and toc measure in milliseconds: play(path, 300) must return after about 300 ms although
    // the media lasts 60 s, notify must take at least 2000 ms and vibrate(300) at least 300 ms.
    assertTrue("play " + p, p >= 300 && p < 1500);
    assertTrue("notify " + n, n >= 2000 && n < 3500);
    assertTrue("vibrate " + v, v >= 300 && v < 1500);
    // The player is released once playback stops.
    assertEquals(ShadowMediaPlayer.State.END, player[0].getState());
    Vibrator vibrator = window.getSystemService(Vibrator.class);
    assertEquals(300, shadowOf(vibrator).getMilliseconds());
    assertFalse(shadowOf(vibrator).isVibrating());
  }

  @Test
  public void timerSamplePrintsTheSleptTime() throws Exception {
    Activity window = start();
    // The menu is opened by its button here instead of through Host.menu, then Samples and Timer
    // are picked from their lists.
    window.findViewById(R.id.btnMenu).performClick();
    Host.idle();
    pick(ShadowDialog.getLatestDialog(), R.id.listMenu, window.getString(R.string.strScriptSamples));
    pick(ShadowDialog.getLatestDialog(), R.id.listOpt, "Timer");
    press(window, null);
    Matcher m = Pattern.compile("Elapsed ms = ([0-9.]+)").matcher(end(window));
    assertTrue(m.find());
    double ms = Double.parseDouble(m.group(1));
    // The Timer sample's elapsed time must be at least 200 ms and under one second.
    assertTrue("elapsed " + ms, ms >= 200 && ms < 1000);
  }

  @Test
  public void appAndDeviceInfoCallsReturnWhatJavaComputes() throws Exception {
    Activity window = start();
    String appdir = SigmaApp.getMainDirectory(window);
    String out = Host.run(window, "local d = droid.appdir()\nprint(d)\n"
        + "print(droid.createdir(d .. 'made'), droid.direxists(d .. 'made'), droid.createdir('/tmp/sigma_out'), droid.direxists('/tmp'))\n"
        + "droid.log('note')\ndroid.log('! bad')\n"
        + "print(droid.memusage())\nprint(droid.meminfo())\nprint(droid.cpuinfo())\nprint('[' .. droid.cpufreq() .. ']')\n");
    // A folder inside the app folder can be created and is reported as existing, while
    // /tmp/sigma_out is refused and /tmp is reported false; memusage output starts with "Pss = ".
    assertTrue(out, out.startsWith(appdir + "\ntrue\ttrue\tfalse\tfalse\nPss = "));
    assertTrue(new File(appdir, "made").isDirectory());
    assertFalse(new File("/tmp/sigma_out").exists());
    // droid.log writes under the app's tag: plain text as INFO, and text starting with "! " as
    // ERROR.
    assertTrue(ShadowLog.getLogsForTag("cc.sidi.SigmaScript").stream().anyMatch(l -> l.type == Log.INFO && l.msg.equals("note")));
    assertTrue(ShadowLog.getLogsForTag("cc.sidi.SigmaScript").stream().anyMatch(l -> l.type == Log.ERROR && l.msg.equals("! bad")));
    assertTrue(out, out.contains("\nMemTotal:"));
    assertTrue(out, out.contains("\nprocessor"));
    File freq = new File("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
    // When this machine has no cpufreq file the script is expected to print an empty string
    // between the brackets.
    String hz = freq.exists() ? new String(Files.readAllBytes(freq.toPath())).trim() : "";
    assertTrue(out, out.contains("[" + hz + "]"));
  }

  @Test
  public void parserCallsGoThroughSigmaParser() throws Exception {
    Activity window = start();
    String out = Host.run(window, "parser.init()\nparser.set('x', 5)\n"
        + "print(parser.eval('2*x+1'), parser.get('x'), parser.count())\n"
        + "print(parser.evalf('x^2', 3), parser.solve('x-2'))\nprint(parser.eval('2*+'))\n");
    // With x = 5: 2*x+1 prints 11, get gives 5.0, one variable is counted, x^2 at 3 is 9, x-2
    // solves to 2, and the malformed '2*+' yields a line starting "! ".
    assertTrue(out, out.startsWith("11\t5.0\t1\n9\t2\n! "));
  }
}
