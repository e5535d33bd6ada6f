package cc.sidi.SigmaScript;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.Button;

/**
 * Pixel sizes of the dialogs, input boxes and buttons, from R.dimen.boxsize and R.dimen.boxpadding
 * and the display metrics. Button widths are measured from their text the way
 * SigmaApp.calcDialogWidth measures them.
 */
public class SigmaSize {

  private final Context m_Context;
  private final DisplayMetrics m_Metrics;

  public SigmaSize(Context context) {
    m_Context = context;
    m_Metrics = context.getResources().getDisplayMetrics();
  }

  private int dp(float value) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, m_Metrics);
  }

  /** Padding of a box or a numpad key, in px. */
  public int getPadding() {
    return m_Context.getResources().getDimensionPixelSize(R.dimen.boxpadding);
  }

  /** Width of one input box in px; the numpad, two boxes and two paddings wide, fits the screen. */
  public int getViewSize() {
    int size = m_Context.getResources().getDimensionPixelSize(R.dimen.boxsize);
    return Math.min(size, (m_Metrics.widthPixels - 2 * getPadding()) / 2);
  }

  /** Height of one line of the numpad keys' 14sp text, in px. */
  public int getCharSize() {
    Paint paint = new Paint();
    paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, m_Metrics));
    return (int) Math.ceil(paint.getFontSpacing());
  }

  /** Width of a list dialog: as wide as the numpad, within the screen. */
  public int getDialogWidth() {
    return Math.min(2 * getViewSize() + 2 * getPadding(), m_Metrics.widthPixels);
  }

  private float measure(Button button, String extra) {
    TextPaint paint = button.getPaint();
    return paint.measureText(extra) + paint.measureText(button.getText().toString()) + dp(16);
  }

  public void resizeButtons(Button button1, Button button2) {
    resizeButtons(button1, button2, null);
  }

  /** Gives the buttons (the third may be null) one width, that of the widest text, within the screen. */
  public void resizeButtons(Button button1, Button button2, Button button3) {
    Button[] buttons = {button1, button2, button3};
    float width = 0;
    int count = 0;
    for (Button button : buttons) {
      if (button == null) continue;
      width = Math.max(width, measure(button, "WW"));
      ++count;
    }
    int px = (int) Math.ceil(Math.min(width, (float) m_Metrics.widthPixels / Math.max(count, 1)));
    for (Button button : buttons) {
      if (button != null) button.setWidth(px);
    }
  }

  /** A button whose text changes (View/Hide): wider margins so either text fits. */
  public void resizeButtonLarge(Button button) {
    button.setWidth((int) Math.ceil(Math.min(measure(button, "WWWW"), m_Metrics.widthPixels)));
  }
}
