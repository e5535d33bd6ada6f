/*
 * Drives ScriptWindow's settings dialog, its output settings dialog and the output pane's
 * long-press menu under Robolectric, checking that each control changes the editor or output at
 * once and that output choices outlast a restart. Each test starts from a freshly launched window
 * with the agreement answered, opens a dialog by a menu pick or a long press, and reads the newest
 * dialog from ShadowDialog. Every click goes through click, which idles the looper so that work
 * the click posted has run before the assertions read the views.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** ScriptWindow's settings: the settings dialog, the output settings and the output's own menu. */
@RunWith(RobolectricTestRunner.class)
public class ScriptWindowSettingsTest {

  /**
   * The activity under test; a test that relaunches reassigns it, and the helpers look views up
   * through whatever it holds at the time.
   */
  private ScriptWindow w;

  @Before
  public void start() throws Exception {
    w = Host.launch();
    // Answered before any test step, so each test begins with the agreement already accepted.
    Host.answerEula(true);
  }

  private ScriptEdit edt() {
    return w.findViewById(R.id.edtScript);
  }

  private ScriptOutput out() {
    return w.findViewById(R.id.edtScriptOutput);
  }

  /**
   * Menu rows, labels and toasts are compared with their resource text, so the expected strings
   * are looked up here rather than written out.
   */
  private String s(int id) {
    return w.getString(id);
  }

  private static View in(Dialog dlg, int id) {
    return dlg.findViewById(id);
  }

  /**
   * Idling after the click lets the work the click posted finish before the caller asserts.
   */
  private static void click(View v) {
    v.performClick();
    Host.idle();
  }

  /**
   * A long press on the Run button opens the settings dialog, and the newest dialog is returned,
   * so nothing else may open a dialog in between.
   */
  private Dialog settings() {
    w.findViewById(R.id.btnRun).performLongClick();
    Host.idle();
    return ShadowDialog.getLatestDialog();
  }

  /**
   * Output height is held as the pane's LinearLayout weight, and the cast fails if the pane's
   * layout params are of another type.
   */
  private static float weight(View v) {
    return ((LinearLayout.LayoutParams) v.getLayoutParams()).weight;
  }

  @Test
  public void settingsDialogAppliesEachControlAtOnce() {
    Host.pick(Host.menu(w), s(R.string.strScriptSettings));
    Dialog dlg = ShadowDialog.getLatestDialog();
    ScriptEdit e = edt();
    // The starting values are captured so each checkbox click can be checked as a flip, whatever
    // the saved defaults are.
    boolean lines = e.getShowLinesNumber(), grid = e.getShowGrid(), cursor = e.getShowCursor();
    boolean syntax = e.getHighlightSyntax();
    click(in(dlg, R.id.checkShowLinesNumber));
    click(in(dlg, R.id.checkShowEditorGrid));
    click(in(dlg, R.id.checkShowEditorCursor));
    click(in(dlg, R.id.checkHighlightSyntax));
    assertEquals(!lines, e.getShowLinesNumber());
    assertEquals(!grid, e.getShowGrid());
    assertEquals(!cursor, e.getShowCursor());
    assertEquals(!syntax, e.getHighlightSyntax());

    click(in(dlg, R.id.optEditorThemeDark));
    assertEquals(ScriptEdit.EDITORTHEME.DARK, e.getTheme());
    // The theme also sets the output's text colour: dark gives light grey text and light gives
    // black.
    assertEquals(Color.LTGRAY, out().getCurrentTextColor());
    click(in(dlg, R.id.optEditorThemeLight));
    assertEquals(ScriptEdit.EDITORTHEME.LIGHT, e.getTheme());
    assertEquals(Color.BLACK, out().getCurrentTextColor());

    // Each button moves both the editor and the output by 2, so one increase and then two
    // decreases end at font - 2; for example, 14 goes to 16 and then to 12.
    float font = e.getFontSize();
    click(in(dlg, R.id.btnScriptFontIncrease));
    assertEquals(font + 2, e.getFontSize(), 0);
    assertEquals(font + 2, out().getFontSize(), 0);
    click(in(dlg, R.id.btnScriptFontDecrease));
    click(in(dlg, R.id.btnScriptFontDecrease));
    assertEquals(font - 2, e.getFontSize(), 0);
    assertEquals(font - 2, out().getFontSize(), 0);

    // One button toggles output visibility, and while the output is hidden its label switches to
    // the short view-output text.
    TextView view = (TextView) in(dlg, R.id.btnViewOuptut);
    click(view);
    assertEquals(View.INVISIBLE, out().getVisibility());
    assertEquals(s(R.string.strViewOuptutShort), view.getText().toString());
    click(view);
    assertEquals(View.VISIBLE, out().getVisibility());

    // Auto-clear off: the second run's output follows the first; print run time adds a line.
    click(in(dlg, R.id.checkAutoclean));
    click(in(dlg, R.id.checkPrintRunTime));
    // OK closes the dialog; the two runs that follow check that auto-clear is off and that the run
    // time is printed.
    click(in(dlg, R.id.btnOK));
    assertFalse(dlg.isShowing());
    Host.run(w, "print('one')");
    String both = Host.run(w, "print('two')");
    assertTrue(both, both.contains("one") && both.contains("two") && both.contains(s(R.string.strRunTime) + " = "));
  }

  @Test
  public void autorunIsSetByClickAndClearedByLongPress() throws Exception {
    // The script in the cache dir defines hello(), so a later run can call it only while the file
    // is set as autorun.
    File auto = new File(w.getCacheDir(), "auto.lua");
    Files.write(auto.toPath(), "function hello() print('from autorun') end\n".getBytes(StandardCharsets.UTF_8));
    click(in(settings(), R.id.btnScriptAutorun));
    // Answering the document request with the file sets it as autorun, and the toast confirms
    // this.
    Host.answerDocument(w, auto);
    assertEquals(s(R.string.strScriptAutorunSet), Host.toast());
    assertTrue(Host.run(w, "hello()").contains("from autorun"));

    Dialog dlg = settings();
    View btn = in(dlg, R.id.btnScriptAutorun);
    btn.performLongClick();
    click(btn); // the click that ends the long press opens no picker
    assertEquals(s(R.string.strScriptAutorunReset), Host.toast());
    // No activity was started for a result, so the long press reset the autorun without opening
    // the document picker, and the dialog stays open.
    assertNull(shadowOf(w).getNextStartedActivityForResult());
    assertTrue(dlg.isShowing());
    click(in(dlg, R.id.btnCancel));
    // After the reset, hello is no longer defined before the run, so its text is absent from the
    // output.
    assertFalse(Host.run(w, "hello()").contains("from autorun"));
  }

  @Test
  public void outputSettingsAndHeightSurviveARestart() throws Exception {
    Host.pick(Host.menu(w), s(R.string.strScriptSettingsOutput));
    Dialog dlg = ShadowDialog.getLatestDialog();
    click(in(dlg, R.id.btnViewOuptut));
    assertEquals(View.INVISIBLE, out().getVisibility());
    click(in(dlg, R.id.btnViewOuptut));
    assertEquals(View.VISIBLE, out().getVisibility());

    // The medium, large and small heights map to weights 0.4, 0.6 and 0.2.
    click(in(dlg, R.id.optOutputHeightMedium));
    assertEquals(0.4f, weight(out()), 1e-6);
    click(in(dlg, R.id.optOutputHeightLarge));
    assertEquals(0.6f, weight(out()), 1e-6);
    click(in(dlg, R.id.checkPrintRunTime));
    click(in(dlg, R.id.checkAutoclean));
    click(in(dlg, R.id.btnOK));

    // Destroying the first controller and launching again checks that the height, run-time and
    // auto-clear choices were stored and not only held in the views.
    Host.activities.get(0).pause().stop().destroy();
    w = Host.launch();
    assertEquals(0.6f, weight(out()), 1e-6);
    Host.pick(Host.menu(w), s(R.string.strScriptSettingsOutput));
    dlg = ShadowDialog.getLatestDialog();
    assertTrue(((RadioButton) in(dlg, R.id.optOutputHeightLarge)).isChecked());
    assertTrue(((CheckBox) in(dlg, R.id.checkPrintRunTime)).isChecked());
    assertFalse(((CheckBox) in(dlg, R.id.checkAutoclean)).isChecked());
    click(in(dlg, R.id.optOutputHeightSmall));
    assertEquals(0.2f, weight(out()), 1e-6);
  }

  /**
   * Long-pressing the output opens a menu dialog, and the row whose label matches is picked from
   * its listMenu.
   */
  private void outputMenu(int label) {
    out().performLongClick();
    Host.idle();
    Host.pick(ShadowDialog.getLatestDialog().findViewById(R.id.listMenu), s(label));
  }

  @Test
  public void outputLongPressMenu() {
    Host.run(w, "print('hello')");
    // Turning the run time on from this menu shows up later as the checked box in the settings
    // dialog.
    outputMenu(R.string.strPrintRunTimeYes);
    outputMenu(R.string.strScriptOutputClear);
    assertEquals("", Host.output(w));
    outputMenu(R.string.strScriptSettings);
    Dialog dlg = ShadowDialog.getLatestDialog();
    assertTrue(dlg.isShowing());
    assertTrue(((CheckBox) in(dlg, R.id.checkPrintRunTime)).isChecked());
    click(in(dlg, R.id.btnCancel));
    outputMenu(R.string.strHideOuptut);
    assertEquals(View.INVISIBLE, out().getVisibility());
  }
}
