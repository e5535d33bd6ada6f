/*
 * Checks SigmaParser's evaluation, number formatting and root finding on expressions whose results
 * are known. eval runs doParse and parses the returned text as a double, so a result in another
 * format fails at the parse rather than at the comparison. The parser is built from the
 * Robolectric application cast to SigmaApp.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SigmaParserTest {

  private SigmaParser parser;

  @Before
  public void setUp() {
    parser = new SigmaParser((SigmaApp) RuntimeEnvironment.getApplication());
  }

  private double eval(String expr) {
    return Double.parseDouble(parser.doParse(expr));
  }

  @Test
  public void factShortcutTakesOnlyAWholeCall() {
    // fact(3)*2 is 6*2 = 12 and fac(4)+1 is 24+1 = 25, so the shortcut covers only the call
    // itself.
    assertEquals(12.0, eval("fact(3)*2"), 0.0);
    assertEquals(25.0, eval("fac(4)+1"), 0.0);
  }

  @Test
  public void erfBelowThresholdIsExact() {
    assertEquals(0.32862675945912743, eval("erf(0.3)"), 1e-15);
    assertEquals(0.49261347321793797, eval("erf(0.46875)"), 1e-15);
  }

  @Test
  public void tanhSaturatesForLargeArguments() {
    assertEquals(1.0, eval("tanh(800)"), 0.0);
    assertEquals(-1.0, eval("tanh(-800)"), 0.0);
  }

  @Test
  public void roundFormatKeepsWholeValuesBeyondLong() {
    // 1e19 is above Long.MAX_VALUE (about 9.22e18) and must still print as a whole value; infinity
    // prints as the infinity sign.
    assertEquals("1e+19", SigmaParser.roundFormat(1e19));
    assertEquals("\u221e", SigmaParser.roundFormat(Double.POSITIVE_INFINITY));
  }

  @Test
  public void divisionSignDivides() {
    assertEquals(3.0, eval("6\u00F72"), 0.0);
  }

  @Test
  public void factorialEndsItsToken() {
    // 3!+1 = 7, 3!*2 = 12 and 3!^2 = 36: the factorial applies to 3 before each following
    // operator.
    assertEquals(7.0, eval("3!+1"), 0.0);
    assertEquals(12.0, eval("3!*2"), 0.0);
    assertEquals(36.0, eval("3!^2"), 0.0);
  }

  @Test
  public void powerTakesANegativeExponent() {
    // 2^-3 = 1/8 = 0.125.
    assertEquals(0.125, eval("2^-3"), 0.0);
  }

  @Test
  public void solveWalkingLeftKeepsBracketOneStepWide() {
    // f(-3) > 0 and rising, f(3) > 0: the scan walks left to the root at -4.05. A bracket
    // reaching past 3.05, the other root, has the same sign at both ends.
    assertEquals(-4.05, Double.parseDouble(parser.doSolve("(x+4.05)*(3.05-x)")), 1e-4);
  }
}
