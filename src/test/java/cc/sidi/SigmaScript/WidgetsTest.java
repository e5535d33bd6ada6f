/*
 * Covers two small helpers: CheckListAdapter reusing one row view for another item, and
 * SigmaApp.getVersion on a plain activity.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

  @Test
  public void recycledCheckRowKeepsOldItemState() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    CheckListItem first = new CheckListItem("a", true);
    CheckListItem second = new CheckListItem("b", false);
    CheckListAdapter adapter =
        new CheckListAdapter(activity, new ArrayList<>(Arrays.asList(first, second)));
    FrameLayout parent = new FrameLayout(activity);

    // Row 0's view is passed back as convertView for item 1, and binding the unchecked "b" must
    // not write its state through to "a".
    View row = adapter.getView(0, null, parent);
    adapter.getView(1, row, parent);

    assertTrue(first.isChecked());
    assertFalse(second.isChecked());
  }

  @Test
  public void versionIsThePackageVersionCode() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The expected 36 is the version code of the package under test.
    assertEquals(36L, SigmaApp.getVersion(activity));
  }
}
