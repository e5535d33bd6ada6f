/*
 * Checks ScriptEdit's syntax colouring and key handling. editor puts a bare ScriptEdit into a
 * plain activity, sets its text and lays it out at 480 by 800 pixels, so code that needs the text
 * layout has lines to work on. spans returns the ForegroundColorSpan objects covering a range. One
 * test launches the full ScriptWindow so that colouring runs by itself after a text change and
 * after scrolling.
 */
package cc.sidi.SigmaScript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScriptEditTest {

  private static ScriptEdit editor(String text) {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ScriptEdit edit = new ScriptEdit(activity, null);
    activity.setContentView(edit);
    edit.setContent(text);
    // Without measure and layout, getLayout would have no lines for highlighting or selection to
    // use.
    edit.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    edit.layout(0, 0, 480, 800);
    return edit;
  }

  private static ForegroundColorSpan[] spans(ScriptEdit edit, int start, int end) {
    return edit.getText().getSpans(start, end, ForegroundColorSpan.class);
  }

  private static void press(ScriptEdit edit, int keyCode) {
    // Only the key-down event is sent; the editor reacts to it alone.
    edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
  }

  @Test
  public void loadstringIsColouredAsLibraryWord() {
    ScriptEdit edit = editor("loadstring print");
    edit.highlightSyntax();
    // "loadstring" spans offsets 0 to 10 and "print" 11 to 16.
    ForegroundColorSpan[] load = spans(edit, 0, 10);
    ForegroundColorSpan[] print = spans(edit, 11, 16);
    assertEquals(1, load.length);
    assertEquals(0, edit.getText().getSpanStart(load[0]));
    assertEquals(10, edit.getText().getSpanEnd(load[0]));
    assertEquals(print[0].getForegroundColor(), load[0].getForegroundColor());
  }

  @Test
  public void closingBracketsDoNotColourCodeAboveAsComment() {
    // Line 0 is a closed block comment, so "w = 3" is code, although line 2 ends with "]]".
    ScriptEdit edit = editor("--[[ note ]]\nw = 3\nz = t[a[1]]");
    edit.highlightSyntax();
    // Offset 13 is the "w" just after the 12-character comment line and its newline, and it must
    // carry no colour.
    assertEquals(0, spans(edit, 13, 14).length);
  }

  @Test
  public void closingBracketsEndACommentOnlyWhenABlockIsOpen() throws Exception {
    ScriptWindow w = Host.launch();
    Host.answerEula(true);
    ScriptEdit edit = w.findViewById(R.id.edtScript);
    String code = "local a = 1\nfunction f()\nreturn 2\nend\nv = t[a[1]]\n";
    // The comment block is 40 lines long, so it runs past the visible area.
    edit.setText(code + "--[[\n" + "note\n".repeat(40) + "]]");
    Host.idle();
    // The colour used for comments is read from the span over the "--[[" that opens the block.
    int comment = spans(edit, code.length(), code.length() + 4)[0].getForegroundColor();
    for (ForegroundColorSpan s : spans(edit, 0, code.length() - 1)) assertNotEquals(comment, s.getForegroundColor());
    // Scrolled so that the block opens above the view: its end is still a comment.
    edit.scrollTo(0, edit.getLayout().getLineTop(edit.getLineCount() - 3));
    Host.idle();
    // The last two characters are the closing "]]".
    assertEquals(comment, spans(edit, edit.length() - 2, edit.length())[0].getForegroundColor());
  }

  @Test
  public void enterOnBlankLastLineAddsALine() {
    ScriptEdit edit = editor("x\n\n");
    // Offset 2 is the start of the empty line after "x"; Enter there must add exactly one more
    // newline.
    edit.setSelection(2);
    press(edit, KeyEvent.KEYCODE_ENTER);
    assertEquals("x\n\n\n", edit.getText().toString());
  }

  @Test
  public void snippetOnLastLineOpensNoEmptyLine() {
    ScriptEdit edit = editor("x\n");
    edit.setSelection(1);
    // The snippet starts with its own newline; on the last line that newline takes the place of a
    // new empty line, giving "x\ncls() \n".
    edit.insertText("\ncls() \n", true);
    assertEquals("x\ncls() \n", edit.getText().toString());
  }

  @Test
  public void delRemovesSelectionStartingAtZero() {
    ScriptEdit edit = editor("abc\ndef");
    edit.selectAll();
    press(edit, KeyEvent.KEYCODE_DEL);
    // With everything selected from offset 0, one Del leaves the editor empty.
    assertEquals("", edit.getText().toString());
  }
}
