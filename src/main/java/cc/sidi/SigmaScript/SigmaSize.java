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

    private int dp(float fValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, fValue, m_Metrics);
    }

    /**
     * Padding of a box or a numpad key, in px.
     */
    public int getPadding() {
        return m_Context.getResources().getDimensionPixelSize(R.dimen.boxpadding);
    }

    /**
     * Width of one input box in px; the numpad, two boxes and two paddings wide, fits the screen.
     */
    public int getViewSize() {
        int iSize = m_Context.getResources().getDimensionPixelSize(R.dimen.boxsize);
        return Math.min(iSize, (m_Metrics.widthPixels - 2 * getPadding()) / 2);
    }

    /**
     * Height of one line of the numpad keys' 14sp text, in px.
     */
    public int getCharSize() {
        Paint pntText = new Paint();
        pntText.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, m_Metrics));
        return (int) Math.ceil(pntText.getFontSpacing());
    }

    /**
     * Width of a list dialog: as wide as the numpad, within the screen.
     */
    public int getDialogWidth() {
        return Math.min(2 * getViewSize() + 2 * getPadding(), m_Metrics.widthPixels);
    }

    private float measure(Button btn, String strExtra) {
        TextPaint pntText = btn.getPaint();
        return pntText.measureText(strExtra) + pntText.measureText(btn.getText().toString()) + dp(16);
    }

    public void resizeButtons(Button btn1, Button btn2) {
        resizeButtons(btn1, btn2, null);
    }

    /**
     * Gives the buttons one width, that of the widest text, within the screen. A null button, such
     * as a missing third one, is left out.
     */
    public void resizeButtons(Button btn1, Button btn2, Button btn3) {
        float fWidth = 0;
        int iCount = 0;
        if (btn1 != null) {
            fWidth = Math.max(fWidth, measure(btn1, "WW"));
            iCount++;
        }
        if (btn2 != null) {
            fWidth = Math.max(fWidth, measure(btn2, "WW"));
            iCount++;
        }
        if (btn3 != null) {
            fWidth = Math.max(fWidth, measure(btn3, "WW"));
            iCount++;
        }
        // No button is wider than its share of the screen; for example, three buttons on a
        // 1080 px screen get at most 360 px each.
        int iWidth = (int) Math.ceil(Math.min(fWidth, (float) m_Metrics.widthPixels / Math.max(iCount, 1)));
        if (btn1 != null)
            btn1.setWidth(iWidth);
        if (btn2 != null)
            btn2.setWidth(iWidth);
        if (btn3 != null)
            btn3.setWidth(iWidth);
    }

    /**
     * A button whose text changes (View/Hide): wider margins so either text fits.
     */
    public void resizeButtonLarge(Button btn) {
        btn.setWidth((int) Math.ceil(Math.min(measure(btn, "WWWW"), m_Metrics.widthPixels)));
    }
}
