/*
 * Exercises ScriptWindow's file jobs against real files. Scripts are written into the cache folder
 * and handed to the window through Host.answerDocument as if chosen in the document picker; the
 * tests then check the editor text, the title bar, the bytes saved and the toasts. The helpers
 * read the editor and title, write and read files as UTF-8, click a view in the newest dialog and
 * idle, and take the first activity through stop and restart to resume so that kept state can be
 * checked. Several steps depend on the order of prompts: a save question or warning comes before
 * the picker when the text is unsaved.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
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

/** ScriptWindow's file jobs: New, Open, Save, Save as, Save private, Recent, modules, samples. */
@RunWith(RobolectricTestRunner.class)
public class ScriptWindowFileTest {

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

  private String title() {
    return ((TextView) w.findViewById(R.id.txtTitleBar)).getText().toString();
  }

  private File file(String name, String content) throws Exception {
    File f = new File(w.getCacheDir(), name);
    Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return f;
  }

  private static String read(File f) throws Exception {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  private static void click(int id) {
    ShadowDialog.getLatestDialog().findViewById(id).performClick();
    Host.idle();
  }

  private void resume() {
    ActivityController<?> c = Host.activities.get(0);
    // The full stop and restart cycle makes the window restore its state, such as the title and
    // the recent list.
    c.pause().stop().restart().start().resume();
    Host.idle();
  }

  @Test
  public void openEditSaveAndSaveAs() throws Exception {
    File a = file("a.lua", "x = 1\n\n\nprint(x)\t\n");
    w.findViewById(R.id.btnOpen).performClick();
    Host.answerDocument(w, a);
    // Opening reshapes the text: "x = 1\n\n\nprint(x)\t\n" shows as "x = 1 \n\nprint(x) \n", each
    // code line ending in one space and the two blank lines merged into one.
    assertEquals("x = 1 \n\nprint(x) \n", text());
    assertEquals("a.lua", title());

    edt().append("y = 2 \n");
    w.findViewById(R.id.btnSave).performClick();
    Host.idle();
    // Save writes the editor text as shown, including the added spaces, back to the opened file.
    assertEquals("x = 1 \n\nprint(x) \ny = 2 \n", read(a));
    assertEquals(w.getString(R.string.strScriptSaved), Host.toast());

    edt().append("z = 3 \n");
    // The long Save menu entry also writes to the same file.
    Host.pick(Host.menu(w), w.getString(R.string.strScriptSaveLong));
    assertTrue(read(a).endsWith("z = 3 \n"));

    File b = file("b.lua", "");
    Host.pick(Host.menu(w), w.getString(R.string.strScriptSaveAs));
    Host.answerDocument(w, b);
    // Save as writes the same text to the new file and renames the title.
    assertEquals(read(a), read(b));
    assertEquals("b.lua", title());

    // A .txt name with no module to copy takes the editor text.
    File t = file("t.txt", "old");
    Host.pick(Host.menu(w), w.getString(R.string.strScriptSaveAs));
    Host.answerDocument(w, t);
    // The old "old" content of t.txt is replaced by the editor text.
    assertEquals(read(a), read(t));

    Host.pick(Host.menu(w), w.getString(R.string.strScriptOpen));
    Host.answerDocument(w, file("c.lua", "print(3)\n"));
    assertEquals("print(3) \n", text());
    assertEquals("c.lua", title());
  }

  @Test
  public void undoRightAfterOpenKeepsTheOpenedScript() throws Exception {
    w.findViewById(R.id.btnOpen).performClick();
    Host.answerDocument(w, file("b.lua", "b = 2\n"));
    Host.pick(Host.menu(w), w.getString(R.string.strScriptUndo));
    // Undo right after opening leaves the opened text in place.
    assertEquals("b = 2 \n", text());
  }

  @Test
  public void newAndOpenAskBeforeDroppingUnsavedText() throws Exception {
    File a = file("a.lua", "x = 1\n");
    w.findViewById(R.id.btnOpen).performClick();
    Host.answerDocument(w, a);

    // Named and changed: "Save it?" Yes saves, then New empties the editor.
    edt().append("y = 22222\n");
    Host.pick(Host.menu(w), w.getString(R.string.strScriptNew));
    assertEquals(w.getString(R.string.strSaveScriptQuestion),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
    click(R.id.btnYes);
    // The appended line is saved as typed, without the trailing space that opening adds.
    assertEquals("x = 1 \ny = 22222\n", read(a));
    // New leaves a single space in the editor, not an empty text.
    assertEquals(" ", text());

    // No drops the change without saving; Open then asks the picker.
    w.findViewById(R.id.btnOpen).performClick();
    Host.answerDocument(w, a);
    edt().append("lost = 1\n");
    w.findViewById(R.id.btnOpen).performClick();
    Host.idle();
    // No drops the unsaved change; the picker answer that follows still opens c.lua.
    click(R.id.btnNo);
    assertEquals("x = 1 \ny = 22222\n", read(a));
    Host.answerDocument(w, file("c.lua", "c = 3\n"));
    assertEquals("c = 3 \n", text());

    // Unnamed and longer than 10 characters: a warning; No keeps the text, Yes drops it.
    Host.pick(Host.menu(w), w.getString(R.string.strScriptNew));
    // The text has 15 characters and no file name, more than the 10 that trigger the warning.
    edt().setText("unnamed = 12345");
    Host.pick(Host.menu(w), w.getString(R.string.strScriptNew));
    assertEquals(w.getString(R.string.strScriptNotSavedWarning),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
    click(R.id.btnNo);
    assertEquals("unnamed = 12345", text());
    Host.pick(Host.menu(w), w.getString(R.string.strScriptNew));
    click(R.id.btnYes);
    assertEquals(" ", text());
  }

  @Test
  public void savePrivateKeepsItsNameAndSavesInPlace() throws Exception {
    edt().setText("mine = 1\n");
    Host.pick(Host.menu(w), w.getString(R.string.strScriptPriv));
    ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edtFilename)).setText("mine");
    click(R.id.btnSave);
    File mine = new File(SigmaApp.APPDIR + "mine.lua");
    assertEquals("mine = 1\n", read(mine));
    assertEquals("mine.lua", title());

    resume();
    assertEquals("mine.lua", title());
    edt().append("two = 2\n");
    w.findViewById(R.id.btnSave).performClick();
    Host.idle();
    // After a resume, Save still writes to mine.lua in place and starts no picker.
    assertNull(shadowOf(w).getNextStartedActivityForResult());
    assertEquals("mine = 1\ntwo = 2\n", read(mine));
  }

  @Test
  public void recentListKeepsTwelveNewestFirstAcrossResume() throws Exception {
    // Thirteen files f00 to f12 are opened in turn; the list keeps only the 12 newest, so f00
    // drops out.
    for (int i = 0; i <= 12; i++) {
      w.findViewById(R.id.btnOpen).performClick();
      Host.answerDocument(w, file(String.format("f%02d.lua", i), "n = " + i + "\n"));
    }
    String reset = w.getString(R.string.strScriptRecentReset);
    // The list is checked twice, once before and once after a resume.
    for (int round = 0; round < 2; round++) {
      Host.pick(Host.menu(w), w.getString(R.string.strScriptRecent));
      ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listOpt);
      // The 12 file rows are followed by the reset entry, 13 rows in all.
      assertEquals(13, list.getCount());
      for (int i = 0; i < 12; i++) {
        assertEquals(String.format("f%02d.lua", 12 - i), list.getItemAtPosition(i));
      }
      assertEquals(reset, list.getItemAtPosition(12));
      ShadowDialog.getLatestDialog().cancel();
      Host.idle();
      resume();
    }

    // Changed text: "Save it?" Yes saves f12.lua, then f05.lua opens.
    edt().append("m = 12\n");
    Host.pick(Host.menu(w), w.getString(R.string.strScriptRecent));
    Host.pick(ShadowDialog.getLatestDialog().findViewById(R.id.listOpt), "f05.lua");
    click(R.id.btnYes);
    // Yes to the save question writes f12.lua with the appended line before f05.lua opens.
    assertEquals("n = 12 \nm = 12\n", read(new File(w.getCacheDir(), "f12.lua")));
    assertEquals("n = 5 \n", text());
    assertEquals("f05.lua", title());

    Host.pick(Host.menu(w), w.getString(R.string.strScriptRecent));
    Host.pick(ShadowDialog.getLatestDialog().findViewById(R.id.listOpt), reset);
    // Confirming the reset empties the list, so the Recent row in the menu is disabled.
    click(R.id.btnYes);
    ListView menu = Host.menu(w);
    int row = 0;
    while (!w.getString(R.string.strScriptRecent).equals(menu.getItemAtPosition(row))) row++;
    assertFalse(menu.getAdapter().getView(row, null, menu).isEnabled());
  }

  @Test
  public void modulesAreImportedListedOpenedSavedAndDeleted() throws Exception {
    Host.pick(Host.menu(w), w.getString(R.string.strModulesManager));
    // The module scan runs in the background, so the toast for an empty folder is awaited.
    assertTrue(Host.waitFor(() -> w.getString(R.string.strModulesNotLoaded).equals(Host.toast()), 5000));
    Host.pick(Host.menu(w), w.getString(R.string.strSelectModule));
    Host.answerDocument(w, file("bad.bin", "x"));
    // A .bin file is refused with the extension toast.
    assertEquals(w.getString(R.string.strModuleNotSelectedExt), Host.toast());
    Host.pick(Host.menu(w), w.getString(R.string.strSelectModule));
    Host.answerDocument(w, file("mod.lua", "return 7\n"));
    // The import copies the file's bytes unchanged into the app folder, without the spaces that
    // opening adds.
    assertEquals("return 7\n", read(new File(SigmaApp.APPDIR + "mod.lua")));
    Host.pick(Host.menu(w), w.getString(R.string.strSelectModule));
    Host.answerDocument(w, file("data.txt", "1 2 3\n"));

    // The manager scans the app's folder in the background, then lists the modules.
    Host.pick(Host.menu(w), w.getString(R.string.strModulesManager));
    // The list dialog appears only after the background scan, hence the wait before reading it.
    Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listOpt) != null, 5000);
    Dialog list = ShadowDialog.getLatestDialog();
    assertEquals(w.getString(R.string.strModulesManagerLong),
        ((TextView) list.findViewById(R.id.txtTitle)).getText().toString());
    Host.pick(list.findViewById(R.id.listOpt), "mod.lua");
    click(R.id.btnCancel); // Open
    assertEquals("return 7 \n", text());
    assertEquals("mod.lua", title());

    File copy = file("copy.txt", "");
    Host.pick(Host.menu(w), w.getString(R.string.strModulesManager));
    Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listOpt) != null, 5000);
    Host.pick(ShadowDialog.getLatestDialog().findViewById(R.id.listOpt), "data.txt");
    click(R.id.btnNo); // Save copy
    // The copy's target is chosen through the picker, and it receives the module's bytes
    // unchanged.
    Host.answerDocument(w, copy);
    assertEquals("1 2 3\n", read(copy));

    Host.pick(Host.menu(w), w.getString(R.string.strModulesManager));
    Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listOpt) != null, 5000);
    Host.pick(ShadowDialog.getLatestDialog().findViewById(R.id.listOpt), "data.txt");
    click(R.id.btnYes); // Delete
    // Delete first asks for confirmation; the second Yes removes the file from the app folder.
    assertEquals(w.getString(R.string.strDeleteModuleQuestion),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtMessage)).getText().toString());
    click(R.id.btnYes);
    assertFalse(new File(SigmaApp.APPDIR + "data.txt").exists());
  }

  @Test
  public void samplesWarnBeforeReplacingUnsavedText() throws Exception {
    // The unnamed text has 16 characters, enough to bring up the warning before samples replace
    // it.
    edt().setText("unsaved = 123456");
    Host.pick(Host.menu(w), w.getString(R.string.strScriptSamples));
    click(R.id.btnNo);
    assertEquals("unsaved = 123456", text());

    Host.pick(Host.menu(w), w.getString(R.string.strScriptSamples));
    click(R.id.btnYes);
    Dialog samples = ShadowDialog.getLatestDialog();
    assertEquals(w.getString(R.string.strScriptSamplesLong),
        ((TextView) samples.findViewById(R.id.txtTitle)).getText().toString());
    Host.pick(samples.findViewById(R.id.listOpt), "Hello world");
    // The Hello world sample is loaded with the same line reshaping that opening a file applies.
    assertEquals("-- Lua \n\ncls() \nio.write(\"Hello world!\\n\")   \n", text());
    ListView menu = Host.menu(w);
    int row = 0;
    while (!w.getString(R.string.strScriptUndo).equals(menu.getItemAtPosition(row))) row++;
    // After a sample is loaded the Undo row in the menu is disabled.
    assertFalse(menu.getAdapter().getView(row, null, menu).isEnabled());
  }
}
