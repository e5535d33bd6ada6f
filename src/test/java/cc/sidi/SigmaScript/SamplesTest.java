/*
 * Runs the bundled sample scripts end to end, each picked from the Samples menu of a freshly
 * launched window after the EULA is accepted. run appends extra print lines to the sample's text
 * and returns the output. numbers then pulls the numeric fields that follow a tag on its line.
 * plotOpened counts live ScriptGraph windows and compares the count with the one saved in graphs
 * by the previous call, so it reports only windows opened since then. One test first imports a
 * generated data file for the Baseline sample, and another checks that module errors end the run
 * with a located message.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The samples that call the engine's modules, picked from Menu → Samples and run. */
@RunWith(RobolectricTestRunner.class)
public class SamplesTest {

  private ScriptWindow w;

  @Before
  public void start() throws Exception {
    w = Host.launch();
    Host.answerEula(true);
  }

  /** Picks the sample (replacing the text that the last run left), adds the lines at its end, runs it and returns the output. */
  private String run(String sample, String more) {
    Host.pick(Host.menu(w), w.getString(R.string.strScriptSamples));
    // After an earlier run the editor holds text, so Samples may first show a replace question
    // with no list; pressing Yes there leads on to the list dialog.
    if (ShadowDialog.getLatestDialog().findViewById(R.id.listOpt) == null) {
      ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
      Host.idle();
    }
    Host.pick(ShadowDialog.getLatestDialog().findViewById(R.id.listOpt), sample);
    // The sample's text is read back from the editor and the probe lines are appended, so the run
    // is the sample followed by the extra prints.
    return Host.run(w, ((EditText) w.findViewById(R.id.edtScript)).getText() + more);
  }

  /** The numbers that follow the tag on its line, up to the first word that is none. */
  private static double[] numbers(String out, String tag) {
    assertTrue(out, out.contains(tag));
    // Takes the rest of the tag's line and splits it on whitespace and square brackets, so "[-1.02
    // 1.00909]" gives "-1.02" and "1.00909"; a bracket left at the very start would give an empty
    // first token, which is why tags such as "x = [" include it.
    String[] f = out.substring(out.indexOf(tag) + tag.length()).split("\n")[0].trim().split("[\\s\\[\\]]+");
    // Parsing stops at the first token not made only of digits, signs, points and e, so trailing
    // words after the numbers are dropped.
    return java.util.Arrays.stream(f).takeWhile(t -> t.matches("[-+.0-9e]+")).mapToDouble(Double::parseDouble).toArray();
  }

  /**
   * Number of plot windows seen at the last plotOpened call; it starts at 0 for each test
   * instance.
   */
  private int graphs;

  /** Whether the last run opened a new plot window. */
  private boolean plotOpened() {
    int before = graphs;
    graphs = (int) Host.activities.stream().filter(a -> a.get() instanceof ScriptGraph).count();
    return graphs > before;
  }

  @Test
  public void odeSolvesTheDampedOscillator() {
    // Lua's print separates its arguments with tabs, hence the tag "y\t" followed by y[10] and
    // y[100].
    double[] y = numbers(run("Diff. equations", "print('y', y[10], y[100])\n"), "y\t");
    assertEquals(1.16924, y[0], 1e-3);
    assertEquals(-0.160078, y[1], 1e-3);
    assertTrue(plotOpened());
  }

  @Test
  public void dataFitsTransformsAndStripsTheBaseline() throws Exception {
    String out = run("Data Fit", "print('chi', chi, iters)\n");
    assertTrue(out, out.startsWith("pars = [-1.02 1.00909]"));
    assertEquals(0.19418, numbers(out, "chi\t")[0], 1e-4);
    assertTrue(plotOpened());

    // The FFT spectrum is checked at two points: tfd[5] near 5 at frequency f[5] near 1, and
    // tfd[30] far from the peak below 0.5.
    out = run("FFT", "print('peak', tfd[5], f[5], tfd[30])\n");
    assertTrue(out, out.startsWith("data.fft: 256 points"));
    double[] peak = numbers(out, "peak\t");
    assertEquals(5, peak[0], 0.3);
    assertEquals(1, peak[1], 0.01);
    assertTrue(peak[2] < 0.5);

    // data.txt: a peak of 50 at x = 100 on a baseline of 10, imported into the app folder.
    File txt = new File(w.getCacheDir(), "data.txt");
    StringBuilder sb = new StringBuilder("# x\ty\n");
    // Row values are 10 + 50·exp(-((x-100)/5)²): 60 at x = 100, and at x = 20 the exponent is
    // -256, leaving the baseline of 10.
    for (int x = 0; x < 200; x++) sb.append(x).append('\t').append(10 + 50 * Math.exp(-Math.pow((x - 100) / 5.0, 2))).append('\n');
    Files.write(txt.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    // Select module with the document answered copies the file into the app folder, where the
    // Baseline sample loads data.txt.
    Host.pick(Host.menu(w), w.getString(R.string.strSelectModule));
    Host.answerDocument(w, txt);
    out = run("Baseline", "print('conv', conv and 1 or 0, #datax)\n");
    // conv is printed as 1 when true, and #datax must equal the 200 data rows.
    assertEquals(List.of(1.0, 200.0), List.of(numbers(out, "conv\t")[0], numbers(out, "conv\t")[1]));
    List<String> saved = Files.readAllLines(new File(SigmaApp.APPDIR + "data_corrected.txt").toPath());
    assertEquals("# Corrected data", saved.get(0));
    assertEquals("100\t100", saved.get(101));
    assertTrue(saved.get(21), Math.abs(Double.parseDouble(saved.get(21).split("\t")[1])) < 0.01);
    assertTrue(plotOpened());
  }

  @Test
  public void optimMinimizesAndFindsAZero() {
    double[] x = numbers(run("Optimization", ""), "x = [");
    assertEquals(2, x[0], 1e-3);
    assertEquals(1, x[1], 1e-3);
    // x*x with a root at -0.618034 is what the Zero sample prints first, followed by its f(x)
    // value.
    assertTrue(run("Zero of a function", "").startsWith("x = -0.618034   f(x) = "));
  }

  @Test
  public void aesEncryptsTheNistVectorAndDecryptsIt() {
    // printbytes(outp) prints the encrypted block once more, so the output must end with that
    // block, a tab and two newlines.
    String out = run("AES encryption", "printbytes(outp)\n");
    assertTrue(out, out.contains("Decrypted:\n{ 0x6BC1BEE22E409F96E93D7E117393172A }"));
    assertTrue(out, out.endsWith("{ 0x3AD77BB40D7A3660A89ECAF32466EF97 }\t\n\n"));
  }

  @Test
  public void sqlDatabaseStoresAndReadsRows() {
    String out = run("SQL database", "");
    // The whole output is compared: each stored row comes back as tab-separated fields preceded by
    // a blank line.
    assertEquals("\n\t1\tfirst\tfirst description\n\n\t2\tsecond\tsecond description\n", out);
    assertTrue(new File(SigmaApp.APPDIR + "database.sqlite").isFile());
  }

  @Test
  public void lmapmShowsTheSquareRootOfTwoTo65DigitsFromTheLibraryFolder() {
    String out = run("LMAPM", "print(libpath())\n");
    // libpath() must return the same folder as the JVM's java.library.path property.
    assertTrue(out, out.endsWith("\n" + System.getProperty("java.library.path") + "\n"));
    assertTrue(out, out.contains("lmapm.sqrt(2)  \t1.4142135623730950488016887242096980785696718753769480731766797380\n"));
  }

  @Test
  public void moduleErrorsEndTheRunWithTheirMessage() {
    String out = run("Baseline", "");
    assertTrue(out, out.contains("! script:4: data.load: cannot open " + SigmaApp.APPDIR + "data.txt"));
    // The data table has 15 entries, not a multiple of 16, so lcrypt rejects it.
    out = Host.run(w, "lcrypt = require('lcrypt')\nlcrypt.encrypt({1,2,3,4,5,6,7,8,9,10,11,12,13,14,15}, {"
        + "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0})\n");
    assertTrue(out, out.contains("! script:2: lcrypt: the data must be a multiple of 16 bytes"));
    // x*x + 1 is 5 at both -2 and 2 and positive in between, so root finding has no sign change to
    // use.
    out = Host.run(w, "function f(x) return x*x + 1 end\nx = optim.root('f', -2, 2)\n");
    assertTrue(out, out.contains("! script:2: optim.root: no sign change in [-2.0, 2.0]"));
  }
}
