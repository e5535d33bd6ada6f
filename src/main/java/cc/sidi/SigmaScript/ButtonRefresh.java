/*
 * A Button that also stores an integer row position; CheckListAdapter sets it with setPos when
 * binding a row, and a click handler can read it back with getPos.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class ButtonRefresh extends Button {

  private int m_iPos = 0;

  public ButtonRefresh() {
    super(null);
    }
 
  public ButtonRefresh(Context context) {
    super(context);
    }
  
  public ButtonRefresh(Context context, AttributeSet attrs) {
    super(context, attrs);
    }
 
  public ButtonRefresh(Context context, AttributeSet attrs, int iDefStyle) {
    super(context, attrs, iDefStyle);
    }

  public int getPos() { return m_iPos; }

  public void setPos(int iPos) { m_iPos = iPos; }

  }
