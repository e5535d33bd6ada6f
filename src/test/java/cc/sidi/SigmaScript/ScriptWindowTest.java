/*
 * Exercises ScriptWindow's editing features under Robolectric through its menu, the find and
 * replace popup, the snippet dialog, hardware keys and lifecycle changes. Each test starts from a
 * freshly launched window with the agreement answered, acts through Host helpers, and then reads
 * the editor text, selection, visibility, toasts or the latest dialog or popup. Clicks and keys
 * idle the looper afterwards so that posted work is done before the asserts. The enabled helper
 * inspects a row's built view, because disabled rows stay in the list.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.Configuration;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** ScriptWindow's editing jobs: undo, find, snippets, run/stop, toggles, keys, state on resume. */
@RunWith(RobolectricTestRunner.class)
public class ScriptWindowTest {

  private ScriptWindow w;

  @Before
  public void start() throws Exception {
    w = Host.launch();
    Host.answerEula(true);
  }

  private EditText edt() {
    return w.findViewById(R.id.edtScript);
  }

  private String text() {
    return edt().getText().toString();
  }

  private String s(int id) {
    return w.getString(id);
  }

  /**
   * Finds the row by its label and builds its view through the adapter, because the enabled state
   * lives on that view; a missing label fails the test instead of returning false.
   */
  private static boolean enabled(ListView menu, String label) {
    for (int i = 0; i < menu.getCount(); i++) {
      if (label.equals(menu.getItemAtPosition(i))) return menu.getAdapter().getView(i, null, menu).isEnabled();
    }
    throw new AssertionError("no row " + label);
  }

  /**
   * Reads a control from the latest popup window shown in the app, which is where the find and
   * replace controls live.
   */
  private static View popup(int id) {
    return shadowOf(Host.app()).getLatestPopupWindow().getContentView().findViewById(id);
  }

  private static void click(View v) {
    v.performClick();
    Host.idle();
  }

  /**
   * A full press sends both a down event and an up event, as a hardware key would.
   */
  private void key(int code) {
    w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    Host.idle();
  }

  @Test
  public void findNextWrapsAndSaysNotFound() {
    edt().setText("short");
    ListView menu = Host.menu(w);
    // On the text "short" the Find row is disabled, and picking it anyway must show no popup.
    assertFalse(enabled(menu, s(R.string.strFind)));
    Host.pick(menu, s(R.string.strFind));
    assertNull(shadowOf(Host.app()).getLatestPopupWindow());

    edt().setText("alpha beta alpha gamma!"); // 23 characters
    Host.pick(Host.menu(w), s(R.string.strFind));
    ((EditText) popup(R.id.edtFindWhat)).setText("alpha");
    // Find next selects each match in turn and wraps: first 0–5, then 11–16, then 0–5 again.
    int[][] expected = {{0, 5}, {11, 16}, {0, 5}};
    for (int[] sel : expected) {
      click(popup(R.id.btnFindNext));
      assertEquals(sel[0], edt().getSelectionStart());
      assertEquals(sel[1], edt().getSelectionEnd());
    }
    ((EditText) popup(R.id.edtFindWhat)).setText("zeta");
    click(popup(R.id.btnFindNext));
    // A term with no match produces a not-found toast formatted with that term.
    assertEquals(String.format(s(R.string.strFindNotFoundFormat), "zeta"), Host.toast());
    PopupWindow find = shadowOf(Host.app()).getLatestPopupWindow();
    click(popup(R.id.btnClose));
    assertFalse(find.isShowing());
  }

  @Test
  public void replaceMovesPastTheReplacementAndReplaceAllReports() {
    edt().setText("ab ab ab -- padding!!"); // 21 characters
    Host.pick(Host.menu(w), s(R.string.strFindReplace));
    ((EditText) popup(R.id.edtFindWhat)).setText("ab");
    ((EditText) popup(R.id.edtReplaceWith)).setText("abab");
    // Each Replace changes the next match and moves past the inserted text, so the new "abab" is
    // not matched again; two clicks change only the first two "ab".
    click(popup(R.id.btnReplace));
    click(popup(R.id.btnReplace));
    assertEquals("abab abab ab -- padding!!", text());

    ((EditText) popup(R.id.edtReplaceWith)).setText("x");
    // Replace all then takes every "ab", including those inside the earlier replacements, so "abab
    // abab ab" becomes "xx xx x".
    click(popup(R.id.btnReplaceAll));
    assertEquals("xx xx x -- padding!!", text());
    assertEquals(String.format(s(R.string.streReplaceAllFormat), "ab", "x"), Host.toast());
  }

  @Test
  public void snippetsGoInAtTheCursor() {
    edt().setText("a = 1\nb = 2");
    // Offset 5 is the end of the first line, just before the newline.
    edt().setSelection(5);
    click(w.findViewById(R.id.btnSnippets));
    Dialog dlg = ShadowDialog.getLatestDialog();
    assertEquals(s(R.string.strScriptSnippetsLong), ((TextView) dlg.findViewById(R.id.txtTitle)).getText().toString());
    Host.pick(dlg.findViewById(R.id.listOpt), "cls");
    // The inserted text is a newline followed by "cls() ", so the snippet takes its own line ahead
    // of the existing newline.
    assertEquals("a = 1\ncls() \nb = 2", text());

    edt().setSelection(0);
    Host.pick(Host.menu(w), s(R.string.strScriptSnippets));
    Host.pick(ShadowDialog.getLatestDialog().findViewById(R.id.listOpt), "io.read");
    // At offset 0 the io.read snippet goes in with no leading newline and runs straight into the
    // old text.
    assertTrue(text(), text().startsWith("io.read(\"*a\")a = 1"));
  }

  @Test
  public void runStopAndWhatIsDisabledWhileRunning() {
    assertEquals("ok\n", Host.run(w, "print('ok')"));
    Host.pick(Host.menu(w), s(R.string.strScriptRunLong));
    TextView run = w.findViewById(R.id.btnRun);
    // The Run button's label goes back to Run when the script ends; the wait polls for up to 30
    // seconds.
    Host.waitFor(() -> s(R.string.strScriptRun).contentEquals(run.getText()), 30000);
    assertTrue(Host.output(w), Host.output(w).contains("ok"));

    // sleep(30000) keeps the service running long enough for the menu to be inspected during the
    // run.
    edt().setText("sleep(30000)");
    click(run);
    assertTrue(Host.waitFor(() -> ScriptService.isRunning(w), 10000));
    assertEquals(s(R.string.strStopScript), run.getText().toString());
    ListView menu = Host.menu(w);
    // Each of these rows is disabled while a script runs, and picking New anyway leaves the editor
    // text unchanged.
    int[] off = {R.string.strScriptNew, R.string.strScriptOpen, R.string.strScriptSaveAs, R.string.strScriptPriv,
        R.string.strSelectModule, R.string.strModulesManager, R.string.strScriptSamples};
    for (int id : off) assertFalse(s(id), enabled(menu, s(id)));
    assertTrue(enabled(menu, s(R.string.strStopScript)));
    Host.pick(menu, s(R.string.strScriptNew));
    assertEquals("sleep(30000)", text());

    Host.pick(Host.menu(w), s(R.string.strStopScript));
    // Stopping asks for confirmation, and Yes ends the run so that the label returns to Run.
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btnYes));
    assertTrue(Host.waitFor(() -> s(R.string.strScriptRun).contentEquals(run.getText()), 20000));
    assertFalse(ScriptService.isRunning(w));
  }

  @Test
  public void outputPaneAndKeyboardToggle() {
    View out = w.findViewById(R.id.edtScriptOutput);
    Host.pick(Host.menu(w), s(R.string.strHideOuptut));
    assertEquals(View.INVISIBLE, out.getVisibility());
    Host.pick(Host.menu(w), s(R.string.strViewOuptut));
    assertEquals(View.VISIBLE, out.getVisibility());

    Host.pick(Host.menu(w), s(R.string.strKeyboardHide));
    // Hiding the keyboard sets the editor's input type to TYPE_NULL, and showing it again restores
    // a type other than TYPE_NULL.
    assertEquals(InputType.TYPE_NULL, edt().getInputType());
    Host.pick(Host.menu(w), s(R.string.strKeyboardShow));
    assertNotEquals(InputType.TYPE_NULL, edt().getInputType());
  }

  @Test
  public void menuKeyHelpExitAndBack() throws Exception {
    // The Menu key opens the same list as a dialog that holds a listMenu view.
    key(KeyEvent.KEYCODE_MENU);
    Dialog menu = ShadowDialog.getLatestDialog();
    assertTrue(menu.isShowing());
    Host.pick(menu.findViewById(R.id.listMenu), s(R.string.strHelp));
    Dialog help = ShadowDialog.getLatestDialog();
    assertTrue(help.isShowing());
    assertEquals(s(R.string.strHelpScript), ((TextView) help.findViewById(R.id.txtHelp)).getText().toString());
    help.cancel();
    Host.idle();

    Host.pick(Host.menu(w), s(R.string.strExit));
    // Exit finishes the activity; the relaunch then checks that Back finishes it as well.
    assertTrue(w.isFinishing());

    w = Host.launch();
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(w.isFinishing());
  }

  @Test
  public void stateSurvivesPauseResumeAndRotation() throws Exception {
    // The setup opens a.lua, appends two lines, flips line numbers and leaves Help open, so the
    // checks that follow cover the dialog, text, title, setting and undo history.
    File a = new File(w.getCacheDir(), "a.lua");
    Files.write(a.toPath(), "a = 1\n".getBytes(StandardCharsets.UTF_8));
    click(w.findViewById(R.id.btnOpen));
    Host.answerDocument(w, a);
    edt().append("b = 2\n");
    edt().append("c = 3\n");
    w.findViewById(R.id.btnRun).performLongClick(); // settings
    Host.idle();
    click(ShadowDialog.getLatestDialog().findViewById(R.id.checkShowLinesNumber));
    click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOK));
    Host.pick(Host.menu(w), s(R.string.strHelp));

    ActivityController<?> c = Host.activities.get(0);
    // Stops and restarts the same controller rather than relaunching, so the state must survive
    // within one activity instance.
    c.pause().stop().restart().start().resume();
    Host.idle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(R.id.txtHelp, ShadowDialog.getLatestDialog().findViewById(R.id.txtHelp).getId());
    ShadowDialog.getLatestDialog().cancel();
    Host.idle();
    // The expected text has a space after "a = 1" as loaded from the file, followed by the two
    // appended lines.
    checkState("a = 1 \nb = 2\nc = 3\n");
    // Undo removes only the last append, leaving two lines.
    Host.pick(Host.menu(w), s(R.string.strScriptUndo));
    assertEquals("a = 1 \nb = 2\n", text());

    Host.pick(Host.menu(w), s(R.string.strHelp));
    Configuration land = new Configuration(w.getResources().getConfiguration());
    land.orientation = Configuration.ORIENTATION_LANDSCAPE;
    // The rotation must keep both the undone text and the redo history, so redo afterwards brings
    // the third line back.
    c.configurationChange(land);
    Host.idle();
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    ShadowDialog.getLatestDialog().cancel();
    Host.idle();
    checkState("a = 1 \nb = 2\n");
    Host.pick(Host.menu(w), s(R.string.strScriptRedo));
    assertEquals("a = 1 \nb = 2\nc = 3\n", text());
  }

  /**
   * Shared checks: the text, the title taken from the file name, line numbers off after the
   * earlier toggle, and Recent and Undo enabled; it then cancels the menu dialog it opened.
   */
  private void checkState(String script) {
    assertEquals(script, text());
    assertEquals("a.lua", ((TextView) w.findViewById(R.id.txtTitleBar)).getText().toString());
    assertFalse(((ScriptEdit) edt()).getShowLinesNumber());
    ListView menu = Host.menu(w);
    assertTrue(enabled(menu, s(R.string.strScriptRecent)));
    assertTrue(enabled(menu, s(R.string.strScriptUndo)));
    ShadowDialog.getLatestDialog().cancel();
    Host.idle();
  }
}
