/*
 * Drives the plot window end to end. Each test starts the app through Host and accepts the
 * licence, then runs a Lua script, often the Plot sample loaded from the Samples menu, and
 * inspects the newest activity's SigmaPlot view. The Record canvas turns the plot's drawing into
 * text ops, so tests can assert colours, widths and labels and find where to tap. The window,
 * graph and plot fields are shared: run and paused set graph and plot through takeGraph, so one of
 * them must come before menu, key, tapPlot or any plot assertion. The dialog helpers act on the
 * latest dialog shown.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The plot window from the start: the sample "Plot" run from the Samples menu opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class PlotTest {

  /**
   * The editor activity, set by start, which every test calls first, either directly or through
   * loadSample.
   */
  private Activity window;
  /**
   * The newest activity the host started, taken as the plot window, and its plot view below;
   * takeGraph sets both again after each run or pause.
   */
  private ActivityController<? extends Activity> graph;
  private SigmaPlot plot;

  /** Canvas that keeps what the plot draws: "text s x y", "line color width", "circle color r", "rect color l t r b". */
  private static class Record extends Canvas {
    /**
     * One string for each intercepted draw call, in call order; other draw calls go to Canvas
     * itself and are not recorded.
     */
    final List<String> ops = new ArrayList<>();

    /**
     * Draws the view into a bitmap of the view's current size, so the view must already be laid
     * out; a zero width or height makes createBitmap throw.
     */
    Record(View v) {
      super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
      v.draw(this);
    }

    /**
     * Colour as unsigned ARGB hex; for example, opaque white gives "ffffffff", which matches the
     * WHITE constant.
     */
    private static String c(Paint p) {
      return Integer.toHexString(p.getColor());
    }

    @Override
    public void drawText(String s, float x, float y, Paint p) {
      // The text, then x and baseline y as float strings, for example "text 7 120.0 300.0"; at and
      // textStarting read these two last fields.
      ops.add("text " + s + " " + x + " " + y);
    }

    @Override
    public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
      // Lines keep only colour and stroke width, not their ends, so has() can match a curve's
      // style but not its position.
      ops.add("line " + c(p) + " " + p.getStrokeWidth());
    }

    @Override
    public void drawCircle(float x, float y, float r, Paint p) {
      ops.add("circle " + c(p) + " " + r);
    }

    @Override
    public void drawRect(float l, float t, float r, float b, Paint p) {
      ops.add("rect " + c(p) + " " + l + " " + t + " " + r + " " + b);
    }

    boolean has(String op) {
      return ops.contains(op);
    }

    /** Centre of the first text or rect op starting with this prefix. */
    float[] at(String prefix) {
      for (String op : ops) {
        if (!op.startsWith(prefix)) continue;
        String[] f = op.substring(prefix.length()).trim().split(" ");
        // Two fields are a text op's x and baseline y; the 4 px lift moves the tap from the
        // baseline into the glyphs. For example, "text <> 50.0 30.0" with the prefix "text <> "
        // gives (50, 26).
        if (f.length == 2) return new float[] {Float.parseFloat(f[0]), Float.parseFloat(f[1]) - 4};
        // Four fields are a rect's l t r b, so the centre averages each pair; for example, 10 20
        // 30 40 gives (20, 30).
        return new float[] {(Float.parseFloat(f[0]) + Float.parseFloat(f[2])) / 2,
            (Float.parseFloat(f[1]) + Float.parseFloat(f[3])) / 2};
      }
      throw new AssertionError("not drawn: " + prefix + " in " + ops);
    }

    /** The first drawn text starting with this prefix. */
    String textStarting(String prefix) {
      for (String op : ops) {
        // Cuts off "text " and the last two fields, x and y, so a text with spaces stays whole.
        // For example, "text x = 1   y = 2 3.0 9.0" gives "x = 1   y = 2".
        if (op.startsWith("text " + prefix)) return op.substring(5, op.lastIndexOf(' ', op.lastIndexOf(' ') - 1));
      }
      return null;
    }
  }

  /** Starts the app and accepts the licence agreement. */
  private void start() throws Exception {
    window = Host.launch();
    Host.answerEula(true);
  }

  /** Starts the app and loads the sample "Plot" from the Samples menu into the editor. */
  private String loadSample() throws Exception {
    start();
    window.findViewById(R.id.btnMenu).performClick();
    Host.idle();
    // The Samples row leads to a dialog with an options list, and its Plot row puts the sample's
    // text into the editor, which is read back below.
    pick(R.id.listMenu, window.getString(R.string.strScriptSamples));
    pick(R.id.listOpt, "Plot");
    return ((EditText) window.findViewById(R.id.edtScript)).getText().toString();
  }

  /** Runs the sample "Plot" as it is. */
  private void runSample() throws Exception {
    run(loadSample());
  }

  /** Runs a script and takes the newest plot window. */
  private void run(String script) {
    Host.run(window, script);
    takeGraph();
  }

  private void takeGraph() {
    // The last started activity is taken as the plot window, so this relies on Host.serve having
    // started the graph during the run.
    graph = Host.activities.get(Host.activities.size() - 1);
    plot = graph.get().findViewById(R.id.viewPlot);
  }

  /** Waits until the running script asks for input (io.read): the plot is checked in between. */
  private void paused() {
    // Ready only when the newest dialog is showing and has an Enter button, the input dialog of
    // io.read; any other dialog keeps the wait going, and it fails after 30 s.
    assertTrue(Host.waitFor(() -> dialog() != null && dialog().isShowing()
        && dialog().findViewById(R.id.btnEnter) != null, 30000));
    // The graph may have been created while the script ran, so graph and plot are taken again
    // here.
    takeGraph();
  }

  /** Answers the input, so the script goes on. */
  private void goOn() {
    click(R.id.btnEnter);
  }

  private static Dialog dialog() {
    return ShadowDialog.getLatestDialog();
  }

  /** Taps the row with this label in the newest dialog's list. */
  private static void pick(int listId, String label) {
    ListView list = dialog().findViewById(listId);
    // Items are compared by toString, so a row can be a string or any object whose text is the
    // label.
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      if (label.equals(list.getAdapter().getItem(i).toString())) {
        // Calls the list's item-click listener with a freshly built row view, as a tap on that row
        // would.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        Host.idle();
        return;
      }
    }
    fail("no row " + label);
  }

  private void menu(int row) {
    // The plot window's own Menu button, not the editor's; the row's string id is resolved with
    // the graph's resources.
    graph.get().findViewById(R.id.btnMenu).performClick();
    Host.idle();
    pick(R.id.listMenu, graph.get().getString(row));
  }

  private static void click(int id) {
    dialog().findViewById(id).performClick();
    Host.idle();
  }

  private static void tap(View v, float x, float y) {
    long t = SystemClock.uptimeMillis();
    // Down and up at the same point, 50 ms apart and with the same start time, form one short tap
    // rather than a drag.
    v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    Host.idle();
  }

  /** Taps a field at the end of its text. */
  private static void tapEnd(View field) {
    // Two px from the right edge at mid-height puts the cursor after the text, so the DEL keys
    // that follow remove what the field held.
    tap(field, field.getWidth() - 2, field.getHeight() / 2f);
  }

  /** Taps a toolbar item or curve square where the plot draws it. */
  private void tapPlot(String drawnPrefix) {
    // A fresh Record each time, so the tap lands where the plot draws the item now.
    float[] p = new Record(plot).at(drawnPrefix);
    tap(plot, p[0], p[1]);
  }

  private void key(int keyCode) {
    // A full key press, down then up, sent through the activity's dispatch as a hardware key would
    // arrive.
    graph.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    graph.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    Host.idle();
  }

  /** Presses numpad keys by their labels, e.g. "DEL DEL 1 . 5 ENT". */
  private static void numpad(String keys) {
    ViewGroup pad = dialog().findViewById(R.id.grdNumpad);
    for (String k : keys.split(" ")) {
      View found = null;
      for (int i = 0; i < pad.getChildCount(); i++) {
        // If two keys share a label the last one wins; a missing key fails the assertion instead
        // of being skipped.
        if (k.contentEquals(((TextView) pad.getChildAt(i)).getText())) found = pad.getChildAt(i);
      }
      assertNotNull("key " + k, found);
      // Keys are clicked in order, and the looper runs only once, after the last key.
      found.performClick();
    }
    Host.idle();
  }

  private static String toast() {
    // Reads the text field of the toast's custom layout; unlike Host.toast, this throws if no
    // toast has been shown yet.
    return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.txtToast)).getText().toString();
  }

  private String title() {
    return ((TextView) graph.get().findViewById(R.id.txtTitleBar)).getText().toString();
  }

  /**
   * ARGB hex as Record.c writes it: white for the sample's first curve, golden for its second.
   */
  private static final String WHITE = "ffffffff", GOLDEN = "ffe3d199";

  @Test
  public void samplePlotOpensWithTwoCurvesTitleSizesAndStylesAndNoMarker() throws Exception {
    runSample();
    // The run must have opened a ScriptGraph, taken as the newest activity.
    assertTrue(graph.get() instanceof ScriptGraph);
    assertEquals(2, plot.getCurveCount());
    assertEquals("Curve1 - Plot", title());
    Record r = new Record(plot);
    // Curve 1: line only; its size 2 is outside 4..12 and ignored, so it keeps 6.
    assertTrue(r.has("line " + WHITE + " 6.0"));
    assertFalse(r.ops.stream().anyMatch(op -> op.startsWith("circle " + WHITE)));
    // Curve 2: size 4, line and symbols.
    assertTrue(r.has("line " + GOLDEN + " 4.0"));
    assertTrue(r.has("circle " + GOLDEN + " 8.0"));
    // No tap yet: no marker, no readout.
    assertNull(r.textStarting("x = "));
    // Keeps an image of the whole plot window for viewing; the target folder is created if it is
    // missing.
    Host.screenshot(graph.get().getWindow().getDecorView(), new File("target/plot.png"));
  }

  @Test
  public void scriptRemovesUpdatesSavesClosesAndAddsNamedCurves() throws Exception {
    // An absolute path, because the script gets it as a file name; the file is deleted first, so
    // the check below sees only what this run writes.
    File jpg = new File("target/plot-save.jpg").getAbsoluteFile();
    jpg.delete();
    String sample = loadSample();
    ((EditText) window.findViewById(R.id.edtScript)).setText(sample
        + "io.read()\nplot.rem(p, 1)\nio.read()\nplot.update(p)\nio.read()\nplot.save(p, \"" + jpg
        + "\")\nio.read()\nplot.close(p)\n");
    // Pressed directly instead of through Host.run, which would wait for the end; the script stops
    // at each io.read, so each plot call can be checked in between.
    window.findViewById(R.id.btnRun).performClick();
    paused();
    assertEquals(2, plot.getCurveCount());
    goOn();
    paused();
    // Curve 2 moved to the first slot with its own size and style.
    assertEquals(1, plot.getCurveCount());
    assertEquals("Curve2", plot.getCurve(0).getFunction());
    assertEquals(4, plot.getCurve(0).getLineSize());
    assertTrue(plot.getCurve(0).getSymbol());
    // Cleared here, so that the next check shows plot.update itself redrew the view.
    shadowOf(plot).clearWasInvalidated();
    goOn();
    paused();
    assertTrue(shadowOf(plot).wasInvalidated());
    goOn();
    paused();
    byte[] head = Files.readAllBytes(jpg.toPath());
    // A JPEG file begins with the bytes FF D8, so these show that plot.save wrote JPEG data.
    assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {head[0], head[1]});
    goOn();
    // The last answer lets plot.close run, which must finish the graph; the script service must
    // also stop before the next run starts.
    Host.waitFor(() -> graph.get().isFinishing(), 30000);
    assertTrue(graph.get().isFinishing());
    assertTrue(Host.waitFor(() -> !ScriptService.isRunning(Host.app()), 30000));

    // A new plot: a named curve of constant negative data is shown under its name, and drawn.
    run("p = plot.new()\nplot.add(p, {1, 2, 3}, {-2, -2, -2}, \"flat\")");
    assertEquals(1, plot.getCurveCount());
    assertEquals("flat", plot.getCurve(0).getFunction());
    assertTrue(plot.getYmin() < -2 && plot.getYmax() > -2);
    assertTrue(new Record(plot).has("line " + WHITE + " 6.0"));
  }

  @Test
  public void unnamedCurveAfterARemovalTakesTheFirstFreeDefaultName() throws Exception {
    start();
    run("p = plot.new()\nplot.add(p, {1, 2}, {1, 2}, \"a\")\nplot.add(p, {1, 2}, {2, 3})");
    // The first script must end and the service must stop before the second run.
    assertTrue(Host.waitFor(() -> !ScriptService.isRunning(Host.app()), 30000));
    // The unnamed second curve takes Curve2 even though the first curve is named "a".
    assertEquals("Curve2", plot.getCurve(1).getFunction());
    // Removing the first of Curve1..Curve3 frees the name Curve1, which the unnamed fourth curve
    // takes although it lands in the third slot.
    run("p = plot.new()\nfor i = 1, 3 do plot.add(p, {1, 2}, {1, i}) end\nplot.rem(p, 1)\n"
        + "plot.add(p, {1, 2}, {1, 4})");
    assertEquals(3, plot.getCurveCount());
    assertEquals("Curve1", plot.getCurve(2).getFunction());
  }

  @Test
  public void curveAddedIntoAFreedSlotIsDrawnAtTheDefaultSize() throws Exception {
    start();
    // Size 12 is set on the third slot before the removal; the new curve that lands there must
    // still be drawn at 6, in that slot's colour COLOR_CURVE[2].
    run("p = plot.new()\nfor i = 1, 3 do plot.add(p, {1, 2}, {1, i}, \"c\" .. i) end\n"
        + "plot.set(p, 3, \"size\", 12)\nplot.rem(p, 1)\nplot.add(p, {1, 2}, {1, 4}, \"new\")");
    assertTrue(new Record(plot).has("line " + Integer.toHexString(SigmaPlot.COLOR_CURVE[2]) + " 6.0"));
  }

  @Test
  public void menuButtonKeyAndToolbarOpenTheMenuAndBackOrExitClose() throws Exception {
    runSample();
    graph.get().findViewById(R.id.btnMenu).performClick();
    Host.idle();
    ListView list = dialog().findViewById(R.id.listMenu);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
    List<String> labels = new ArrayList<>();
    for (int id : new int[] {R.string.strScale, R.string.strUpdate, R.string.strSettings,
        R.string.strPlotLines, R.string.strHelp, R.string.strExit}) labels.add(graph.get().getString(id));
    // The menu rows must match these labels in this order, read from the graph's own resources.
    assertEquals(labels, rows);
    pick(R.id.listMenu, labels.get(4));
    assertEquals(graph.get().getString(R.string.strHelpScript),
        ((TextView) dialog().findViewById(R.id.txtHelp)).getText().toString());
    // Back closes the help dialog.
    dialog().onBackPressed();
    Host.idle();
    assertFalse(dialog().isShowing());

    // The hardware Menu key opens the same menu, and so does the toolbar's "..." item, tapped
    // where it is drawn.
    key(KeyEvent.KEYCODE_MENU);
    assertTrue(dialog().isShowing());
    assertNotNull(dialog().findViewById(R.id.listMenu));
    dialog().cancel();
    Host.idle();
    tapPlot("text ... ");
    assertNotNull(dialog().findViewById(R.id.listMenu));
    // Exit finishes the plot window.
    pick(R.id.listMenu, labels.get(5));
    assertTrue(graph.get().isFinishing());

    // A new plot window, used for the Back key check.
    run("p = plot.new()\nplot.add(p, {1, 2}, {1, 2})");
    assertFalse(graph.get().isFinishing());
    key(KeyEvent.KEYCODE_BACK);
    assertTrue(graph.get().isFinishing());
  }

  @Test
  public void scaleTypedOnTheNumpadSetsRangeAndLabelsBadEntriesChangeNothing() throws Exception {
    runSample();
    double x0 = plot.getXmin(), x1 = plot.getXmax(), y0 = plot.getYmin(), y1 = plot.getYmax();
    // The "<>" toolbar item opens the scale dialog; the cursor goes to the end of the Xmin field.
    tapPlot("text <> ");
    View xmin = dialog().findViewById(R.id.edtFunctionXmin);
    tapEnd(xmin);
    // Six DELs clear each field before it is typed, and ENT moves on to the next field: Xmin -1,
    // Xmax 7, Ymin -2.5 and Ymax 1E1, which is 10.
    numpad("DEL DEL DEL DEL DEL DEL - 1 ENT DEL DEL DEL DEL DEL DEL 7 ENT "
        + "DEL DEL DEL DEL DEL DEL - 2 . 5 ENT DEL DEL DEL DEL DEL DEL 1 E 1");
    click(R.id.btnApply);
    assertEquals(-1, plot.getXmin(), 0);
    assertEquals(7, plot.getXmax(), 0);
    assertEquals(-2.5, plot.getYmin(), 0);
    assertEquals(10, plot.getYmax(), 0);
    Record r = new Record(plot);
    // The axis labels show the range's ends as plain numbers; for example, 1E1 is drawn as 10.
    for (String label : new String[] {"-1", "7", "-2.5", "10"}) assertEquals(label, r.textStarting(label));

    // Each bad X entry shows its message and leaves the dialog open and the range as it was.
    menu(R.string.strScale);
    Dialog scale = dialog();
    tapEnd(scale.findViewById(R.id.edtFunctionXmin));
    // First an empty Xmin, then "1-", then Xmin 8, which is above Xmax 7; each must be refused
    // with its own message.
    numpad("DEL DEL DEL DEL DEL DEL");
    click(R.id.btnApply);
    assertEquals(graph.get().getString(R.string.strInvalidXrangeMin), toast());
    numpad("1 -");
    click(R.id.btnApply);
    assertEquals(graph.get().getString(R.string.strInvalidXrangeMin), toast());
    numpad("DEL DEL 8");
    click(R.id.btnApply);
    assertEquals(graph.get().getString(R.string.strInvalidRange), toast());
    assertTrue(scale.isShowing());
    assertEquals(-1, plot.getXmin(), 0);
    assertEquals(7, plot.getXmax(), 0);

    // Auto scale closes the dialog and brings back the range the sample opened with.
    click(R.id.btnAutoScale);
    assertFalse(scale.isShowing());
    assertArrayEquals(new double[] {x0, x1, y0, y1},
        new double[] {plot.getXmin(), plot.getXmax(), plot.getYmin(), plot.getYmax()}, 0);
  }

  private static void check(View row, int id) {
    row.findViewById(id).performClick();
    Host.idle();
  }

  @Test
  public void updateDialogEditsDataActivatesAndRemovesCurves() throws Exception {
    runSample();
    tapPlot("text \u21BA ");
    ListView rows = dialog().findViewById(R.id.listCheck);
    assertEquals(2, rows.getChildCount());
    // The first row's refresh button loads Curve1's data as "x y" lines.
    check(rows.getChildAt(0), R.id.btnRefresh);
    assertEquals("Curve1", ((TextView) dialog().findViewById(R.id.txtDataName)).getText().toString());
    EditText data = dialog().findViewById(R.id.edtDataContent);
    assertTrue(data.getText().toString().startsWith("1.0 1.0\n2.0 2.0\n"));
    // Two points replace the data; the y range must grow to hold -5 and 20, and the view must be
    // redrawn.
    data.setText("0 -5\n10 20");
    shadowOf(plot).clearWasInvalidated();
    click(R.id.btnUpdate);
    SigmaCurve c = plot.getCurve(0);
    assertEquals(2, c.getPoints());
    assertArrayEquals(new double[] {0, -5, 10, 20}, new double[] {c.getX(0), c.getY(0), c.getX(1), c.getY(1)}, 0);
    assertTrue(plot.getYmin() <= -5 && plot.getYmax() >= 20);
    assertTrue(shadowOf(plot).wasInvalidated());

    menu(R.string.strUpdate);
    // Checking the second row and applying makes curve 2, index 1, the active curve.
    check(((ListView) dialog().findViewById(R.id.listCheck)).getChildAt(1), R.id.checkItem);
    click(R.id.btnApply);
    assertEquals(1, plot.getCurveActive());
    assertEquals("Curve2 - Plot", title());

    menu(R.string.strUpdate);
    // Cancel with the first row checked must leave a single curve, Curve2 at index 0, as the
    // active curve.
    check(((ListView) dialog().findViewById(R.id.listCheck)).getChildAt(0), R.id.checkItem);
    click(R.id.btnCancel);
    assertEquals(1, plot.getCurveCount());
    assertEquals("Curve2", plot.getCurve(0).getFunction());
    assertEquals(0, plot.getCurveActive());
  }

  @Test
  public void settingsApplyLineSymbolsWidthAndFontToTheActiveCurve() throws Exception {
    runSample();
    menu(R.string.strSettings);
    // Both checkboxes toggle, so the line turns off and symbols turn on; the big options give line
    // size 8 and the big font.
    click(R.id.checkLine);
    click(R.id.checkSymbol);
    click(R.id.optLineSizeBig);
    click(R.id.optFontSizeBig);
    click(R.id.btnApply);
    SigmaCurve c = plot.getCurve(0);
    assertFalse(c.getLine());
    assertTrue(c.getSymbol());
    assertEquals(8, c.getLineSize());
    assertEquals(plot.getFontSizeBig(), plot.getFontSizePx(), 0);
    Record r = new Record(plot);
    // The drawing must follow: the white curve gets circles of radius 12 and no line of width 8.
    assertTrue(r.has("circle " + WHITE + " 12.0"));
    assertFalse(r.has("line " + WHITE + " 8.0"));

    // With symbols off as well, the line comes back on.
    menu(R.string.strSettings);
    click(R.id.checkSymbol);
    click(R.id.btnApply);
    assertTrue(c.getLine());
    assertFalse(c.getSymbol());
  }

  /** Sets plot line n (1..4) in the open Lines dialog. */
  private static void plotLine(int n, boolean horizontal, String pos) {
    // n is 1-based and picks the line's radio button from this array, so an n outside 1..4 throws.
    click(new int[] {R.id.optLineNumber1, R.id.optLineNumber2, R.id.optLineNumber3, R.id.optLineNumber4}[n - 1]);
    click(horizontal ? R.id.optLineHorz : R.id.optLineVert);
    // The checkbox toggles, so this turns on a line that was off; calling it again for the same
    // line would turn that line off.
    click(R.id.checkLine);
    click(R.id.optPlotLineSizeMedium);
    ((EditText) dialog().findViewById(R.id.edtLinePos)).setText(pos);
    click(R.id.btnApply);
  }

  @Test
  public void plotLinesAreSetPerLineAndDrawn() throws Exception {
    runSample();
    menu(R.string.strPlotLines);
    plotLine(2, true, "3.5");
    plotLine(4, false, "2");
    SigmaLine h = plot.getLine(1), v = plot.getLine(3);
    assertEquals(SigmaLine.LINETYPE.HORIZONTAL, h.getType());
    assertEquals(3.5, h.getPos(), 0);
    assertEquals(6, h.getSize());
    assertTrue(h.isEnabled());
    assertEquals(SigmaLine.LINETYPE.VERTICAL, v.getType());
    assertTrue(v.isEnabled());
    assertFalse(plot.getLine(0).isEnabled());
    Record r = new Record(plot);
    // Each plot line is drawn in the colour of the curve with the same index, at width 6 for the
    // medium size.
    assertTrue(r.has("line " + Integer.toHexString(SigmaPlot.COLOR_CURVE[1]) + " 6.0"));
    assertTrue(r.has("line " + Integer.toHexString(SigmaPlot.COLOR_CURVE[3]) + " 6.0"));

    // Choosing a line number loads that line into the controls.
    click(R.id.optLineNumber1);
    assertFalse(((CheckBox) dialog().findViewById(R.id.checkLine)).isChecked());
    click(R.id.optLineNumber2);
    assertTrue(((RadioButton) dialog().findViewById(R.id.optLineHorz)).isChecked());
    assertEquals("3.5", ((EditText) dialog().findViewById(R.id.edtLinePos)).getText().toString());
    Dialog lines = dialog();
    click(R.id.btnClose);
    assertFalse(lines.isShowing());
  }

  @Test
  public void toolbarSquareActivatesACurveAndATapShowsTheNearestPoint() throws Exception {
    runSample();
    // The toolbar's curve squares are rects in each curve's colour; tapping the golden one
    // activates curve 2.
    tapPlot("rect " + GOLDEN + " ");
    assertEquals(1, plot.getCurveActive());
    assertEquals("Curve2 - Plot", title());
    // Bottom left: the nearest point of curve 2 is its first, (1, 2).
    tap(plot, 1, plot.getHeight() - 1);
    Record r = new Record(plot);
    assertEquals("x = 1   y = 2", r.textStarting("x = "));
    assertTrue(r.has("circle " + Integer.toHexString(graph.get().getColor(R.color.itemSelected)) + " 8.0"));
  }

  @Test
  public void plotSurvivesPauseAndResume() throws Exception {
    runSample();
    tapPlot("rect " + GOLDEN + " ");
    tapPlot("text <> ");
    tapEnd(dialog().findViewById(R.id.edtFunctionXmin));
    // Xmin 0 and Xmax 9; the y fields are left alone, so y0 and y1 below are the range that must
    // be kept.
    numpad("DEL DEL DEL DEL DEL DEL 0 ENT DEL DEL DEL DEL DEL DEL 9");
    click(R.id.btnApply);
    menu(R.string.strPlotLines);
    plotLine(4, true, "2.5");
    click(R.id.btnClose);
    double y0 = plot.getYmin(), y1 = plot.getYmax();

    // After a pause and resume the plot must keep its curves, active curve, range and lines, and
    // draw them again.
    graph.pause().resume();
    Host.idle();
    assertEquals(2, plot.getCurveCount());
    assertEquals("Curve2", plot.getCurve(1).getFunction());
    assertEquals(4, plot.getCurve(1).getLineSize());
    assertTrue(plot.getCurve(1).getSymbol());
    assertEquals(1, plot.getCurveActive());
    assertArrayEquals(new double[] {0, 9, y0, y1},
        new double[] {plot.getXmin(), plot.getXmax(), plot.getYmin(), plot.getYmax()}, 0);
    SigmaLine l = plot.getLine(3);
    assertTrue(l.isEnabled());
    assertEquals(SigmaLine.LINETYPE.HORIZONTAL, l.getType());
    assertEquals(2.5, l.getPos(), 0);
    Record r = new Record(plot);
    assertEquals("0", r.textStarting("0"));
    assertEquals("9", r.textStarting("9"));
    assertTrue(r.has("line " + Integer.toHexString(SigmaPlot.COLOR_CURVE[3]) + " 6.0"));
  }

  @Test
  public void styleSetBeforeAnyCurveIsNotReplayedOnAResume() throws Exception {
    start();
    // The style "o" is set before there is any curve; after a resume, the curve added later must
    // still have its line.
    run("p = plot.new()\nplot.set(p, \"style\", \"o\")\nplot.add(p, {1, 2}, {1, 2})");
    graph.pause().resume();
    Host.idle();
    assertTrue(plot.getCurve(0).getLine());
  }

  @Test
  public void titleFromPlotNewIsShownAndSurvivesARecreate() throws Exception {
    start();
    run("p = plot.new(\"My title\")\nplot.add(p, {1, 2}, {1, 2})");
    assertEquals("Curve1 - My title", title());
    // recreate destroys and rebuilds the activity, and the title from plot.new must come back with
    // it.
    graph.recreate();
    Host.idle();
    assertEquals("Curve1 - My title", title());
  }
}
