/*
 * Runs scripts from the editor's Run button through ScriptService and checks output, error
 * reporting, stopping, the autorun script and the built-in VERSION and cls. Each test gets a
 * freshly launched window with the EULA accepted, and Host.run returns the output text. autorun
 * writes a script file and selects it in the Settings dialog opened by long-pressing Run, before
 * the main script is run.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Scripts run through ScriptService on libLua, from the editor's Run button. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest {

  private Activity window;

  @Before
  public void start() throws Exception {
    window = Host.launch();
    Host.answerEula(true);
  }

  @Test
  public void runPrintsOutput() {
    // print separates values with tabs and ends the line, while io.write adds neither.
    assertEquals("hello\t3\nab", Host.run(window, "print('hello', 1 + 2)\nio.write('a', 'b')"));
  }

  @Test
  public void errorShowsMessageAndHighlightsItsLine() {
    // pause is undefined, so the third line fails.
    String out = Host.run(window, "x = 1\ny = 2\npause(10)\n");
    assertTrue(out, out.contains("! ") && out.contains("attempt to call a nil value (global 'pause')"));
    ScriptEdit edit = window.findViewById(R.id.edtScript);
    // Error lines count from 0, so the third line is 2 and the caret moves to that line's start.
    assertEquals(2, edit.getErrLine());
    assertEquals(edit.getLayout().getLineStart(2), edit.getSelectionStart());
  }

  @Test
  public void stopEndsARunningScript() {
    ((TextView) window.findViewById(R.id.edtScript)).setText("while true do end");
    TextView run = window.findViewById(R.id.btnRun);
    run.performClick();
    // Stop is pressed only once the service reports a running script; the second click on Run acts
    // as Stop and asks for confirmation.
    assertTrue(Host.waitFor(() -> ScriptService.isRunning(Host.app()), 10000));
    run.performClick();
    Host.idle();
    ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
    assertTrue(Host.waitFor(() -> window.getString(R.string.strScriptRun).contentEquals(run.getText()), 10000));
    assertTrue(Host.output(window), Host.output(window).contains("! Script stopped by user"));
  }

  /** Sets the autorun script in Settings, as a user picks its file. */
  private void autorun(String text) throws Exception {
    File autorun = new File(window.getFilesDir(), "auto.lua");
    Files.write(autorun.toPath(), text.getBytes());
    // A long press on Run opens the Settings dialog, where the autorun file is chosen.
    window.findViewById(R.id.btnRun).performLongClick();
    Host.idle();
    ShadowDialog.getLatestDialog().findViewById(R.id.btnScriptAutorun).performClick();
    Host.answerDocument(window, autorun);
  }

  @Test
  public void autorunScriptRunsBeforeTheMainScript() throws Exception {
    autorun("A = 40\nprint('autorun')\n");
    String out = Host.run(window, "print(A + 2)");
    // (?s) lets .* cross newlines: the autorun's output comes first, then the loaded message, then
    // 42 from A = 40 set by the autorun.
    assertTrue(out, out.matches("(?s)autorun\n.*" + window.getString(R.string.strAutorunScriptLoaded) + ".*42\n.*"));
    // The error line counts from the main script's first line, after the autorun's lines.
    Host.run(window, "x = 1\nerror('boom')");
    assertEquals(1, ((ScriptEdit) window.findViewById(R.id.edtScript)).getErrLine());
  }

  @Test
  public void errorLineAfterAutorunWhenTheRunEndsWhileStopped() throws Exception {
    // The three autorun lines come before the main script's lines in the run.
    autorun("a = 1\nb = 2\nc = 3\n");
    ((TextView) window.findViewById(R.id.edtScript)).setText("sleep(1000)\nerror('boom')");
    window.findViewById(R.id.btnRun).performClick();
    assertTrue(Host.waitFor(() -> ScriptService.isRunning(Host.app()), 10000));
    ActivityController<?> c = Host.activities.get(0);
    // sleep(1000) keeps the script running while the window is paused and stopped, so the error
    // occurs while it is not visible.
    c.pause().stop();
    assertTrue(Host.waitFor(() -> !ScriptService.isRunning(Host.app()), 10000));
    c.restart().start().resume();
    Host.idle();
    assertEquals(1, ((ScriptEdit) window.findViewById(R.id.edtScript)).getErrLine());
  }

  @Test
  public void versionAndCls() {
    // cls() clears the output, so only the text printed after it remains.
    assertEquals("second\n", Host.run(window, "print('first') cls() print('second')"));
    String out = Host.run(window, "VERSION");
    // The output holds the app name with its version and build, followed by a line starting with
    // the Lua version.
    assertTrue(out, out.contains(window.getString(R.string.strAppName) + " v1.8.8 (#36)\nLua 5.3"));
  }
}
