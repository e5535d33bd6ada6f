/*
 * Launches the app under Robolectric through Host and checks how it starts. The licence dialog
 * shows first. Accepting it leaves the editor window open, with its title bar, toolbar buttons and
 * script field visible, and a Menu whose first row is New. Rejecting it finishes the activity.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

  /**
   * A view counts as shown only if it exists and it and all its ancestors are visible, so a
   * missing id fails the check instead of throwing.
   */
  private static boolean shown(Activity window, int id) {
    View v = window.findViewById(id);
    return v != null && v.isShown();
  }

  @Test
  public void startShowsLicenceThenEditorAndMenu() throws Exception {
    Activity window = Host.launch();
    assertTrue(Host.app() instanceof SigmaApp);
    assertTrue(window instanceof ScriptWindow);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());

    Host.answerEula(true);
    assertFalse(window.isFinishing());
    // The resource entry name is the failure message, so a failing check names the view that was
    // not shown.
    for (int id : new int[] {R.id.txtTitleBar, R.id.btnMenu, R.id.btnOpen, R.id.btnSave, R.id.btnSnippets, R.id.btnRun, R.id.edtScript}) {
      assertTrue(window.getResources().getResourceEntryName(id), shown(window, id));
    }
    assertEquals(window.getString(R.string.strScriptRun), ((TextView) window.findViewById(R.id.btnRun)).getText().toString());

    window.findViewById(R.id.btnMenu).performClick();
    Host.idle();
    Dialog menu = ShadowDialog.getLatestDialog();
    assertTrue(menu.isShowing());
    ListView list = menu.findViewById(R.id.listMenu);
    // The menu list's first item must be the New label.
    assertEquals(window.getString(R.string.strScriptNew), list.getAdapter().getItem(0));
  }

  @Test
  public void rejectingTheLicenceClosesTheApp() throws Exception {
    Activity window = Host.launch();
    Host.answerEula(false);
    assertTrue(window.isFinishing());
  }
}
