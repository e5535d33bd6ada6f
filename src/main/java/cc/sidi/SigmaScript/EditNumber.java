/*
 * An EditText that maps touches to text offsets itself and draws its own cursor bar. When the
 * field is focused with input type TYPE_NULL, onTouchEvent lets the base class handle the event,
 * then moves the selection to the offset from getOffsetForPositionT, which clamps the touch into
 * the padded, scrolled text area and the visible lines. onDraw paints a vertical bar at the
 * selection end, then draws the text. resetData runs in both constructors, since it creates the
 * Rect and Paint scratch objects onDraw uses.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.EditText;

public class EditNumber extends EditText {

  private Rect m_RectTmp = null;
  private Rect m_RectLine = null;
  private Paint m_Paint = null;
  
  public EditNumber(Context context) {
    super(context);
    resetData();
    }
     
  public EditNumber(Context context, AttributeSet attrs) {
    super(context, attrs);
    resetData();
    }
 
  /**
   * If allocation fails the fields stay null, so onDraw's cursor step throws, is caught, and only
   * the base text is drawn.
   */
  public void resetData() {
    try {
      m_RectTmp = new Rect();
      m_RectLine = new Rect();
      m_Paint = new Paint();
      addTextChangedListener(new TextWatcher() {
        public void afterTextChanged(Editable editable) {
          };
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          };
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          };
        });
      }
    catch (Throwable tb) { 
      m_RectTmp = null;
      m_RectLine = null;
      m_Paint = null;
      }
    }
    
  private int getLineAtCoordinateT(float y) {
    y -= getTotalPaddingTop();
    y = Math.max(0.0f, y);
    y = Math.min(getHeight() - getTotalPaddingBottom() - 1, y);
    y += getScrollY();
    return getLayout().getLineForVertical((int)y);
    }
    
  private float convertToLocalHorizontalCoordinateT(float x) {
    x -= getTotalPaddingLeft();
    x = Math.max(0.0f, x);
    x = Math.min(getWidth() - getTotalPaddingRight() - 1, x);
    x += getScrollX();
    return x;
    }
    
  private int getOffsetAtCoordinateT(int line, float x) {
    x = convertToLocalHorizontalCoordinateT(x);
    return getLayout().getOffsetForHorizontal(line, x);
    }
    
  /**
   * Returns -1 before the text has a layout.
   */
  public int getOffsetForPositionT(float x, float y) {
    int iOffset = 0;
    int iLine = 0;
    Layout layoutTmp = null;
    
    if (getLayout() == null) return -1;
    iLine = getLineAtCoordinateT(y);
    try {
      // With several lines the hit line is kept inside the visible range: a line above the first
      // visible one becomes first plus one, one below the last becomes last minus one, so first 3
      // and hit 2 gives 4, then it is clamped to 0 through lineCount minus one.
      if (getLineCount() > 1) {
        int iMax = getHeight();
        int iScrollY = getScrollY();
        int iMin = 0;
        layoutTmp = getLayout();
        if (layoutTmp != null) {
          iMin = layoutTmp.getLineForVertical(iScrollY);
          iMax = layoutTmp.getLineForVertical(iScrollY + iMax);
          if (iLine < iMin)
            iLine = iMin + 1;
          else if (iLine > iMax)
            iLine = iMax - 1;
          if (iLine < 0)
            iLine = 0;
          else if (iLine >= getLineCount())
            iLine = getLineCount() - 1;
          }
        }
      }
    catch (Throwable tb) {}
    iOffset = getOffsetAtCoordinateT(iLine, x);
    return iOffset;
    }
    
  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    try {
      super.onTouchEvent(ev);
      if (isFocused())
        if  (getInputType() == InputType.TYPE_NULL) {
          if (getLineCount() > 1) {
            if (ev.getAction() == MotionEvent.ACTION_UP)    
              setSelection(getOffsetForPositionT(ev.getX(), ev.getY()));
            // Multi-line fields consume every event but only move the selection on ACTION_UP.
            return true;
            }
          else
            setSelection(getOffsetForPositionT(ev.getX(), ev.getY()));
          }
      }
    catch (Throwable tb) {}
    return true;
    }

  private void drawCursor(Canvas canvas, int iPaddingLeft, int iPaddingRight, Rect rect) {
    int iOffsetEnd = 0;
    float fStartMaj = 0;
    float fWidthPen = 2;
    Layout layout = null;
    
    try {
      if (! isFocused()) return;
      iOffsetEnd = getSelectionEnd();
      layout = getLayout();
      fStartMaj = layout.getPrimaryHorizontal(iOffsetEnd) + getPaddingLeft();
      m_Paint.setColor(getContext().getColor(R.color.cursorlight));
      // The pen is one density-independent pixel converted to pixels; at density 1.5 that is 1.5,
      // raised to 2 by the clamp below.
      fWidthPen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, getResources().getDisplayMetrics());
      // keep the cursor pen between 2 and 6 pixels wide
      if (fWidthPen < 2.0f) fWidthPen = 2.0f;
      else if (fWidthPen > 6.0f) fWidthPen = 6.0f;
      m_Paint.setStrokeWidth(fWidthPen);
      canvas.drawLine(fStartMaj, rect.top, fStartMaj, rect.bottom, m_Paint);
      }
    catch (Throwable tb) {}  
    }
    
  @Override
  protected void onDraw(Canvas canvas) {

    try {
      if (isFocused()) {
        m_Paint.set(getPaint());
        // The bar's line comes from the selection start while its x position, in drawCursor, comes
        // from the selection end.
        int iLine = getLayout().getLineForOffset(getSelectionStart());
        getDrawingRect(m_RectTmp);
        int iPaddingLeft = m_RectTmp.left + getPaddingLeft();
        int iPaddingRight = m_RectTmp.right - getPaddingRight();
        getLineBounds(iLine, m_RectLine);
        drawCursor(canvas, iPaddingLeft, iPaddingRight, m_RectLine);
        }
      }
    catch (Throwable tb) {}    
    // Drawing the cursor first lets the text paint over it.
    super.onDraw(canvas);
    }
    
  }
