/*
 * Checks ScriptService.isErrorOccurred: output counts as an error when it starts with "! " or "\n!
 * ", while "!x" without a space, a later "!", and null do not.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptServiceTest {

  @Test
  public void errorOutputStartsWithBangOrNewlineBang() {
    assertTrue(ScriptService.isErrorOccurred("! bad"));
    assertTrue(ScriptService.isErrorOccurred("\n! bad"));
    assertFalse(ScriptService.isErrorOccurred("!x"));
    assertFalse(ScriptService.isErrorOccurred("ok !"));
    assertFalse(ScriptService.isErrorOccurred(null));
  }
}
