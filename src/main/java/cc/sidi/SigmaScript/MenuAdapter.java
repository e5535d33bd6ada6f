/*
 * An ArrayAdapter of menu strings whose rows can be shown disabled. initStatus sizes a per-row
 * flag array with all rows enabled, enableStatus changes one flag, and getView styles the txtItem
 * view and applies the flag, white text for enabled and gray for disabled.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends ArrayAdapter<String> {

  private boolean[] m_arrStatus = null;

  public MenuAdapter(Context context, int resource, List<String> items) {
    super(context, resource, items);
    }

  /**
   * Replaces any previous flags; a negative count throws and is ignored, leaving the old array.
   */
  public void initStatus(int iNum) {
    try {
      m_arrStatus = new boolean[iNum];
      for (int iPos = 0; iPos < iNum; iPos++)
        m_arrStatus[iPos] = true;
      }  
    catch (Throwable tb) {}
    }

  public void enableStatus(int iPos, boolean boStatus) {
    try {
      m_arrStatus[iPos] = boStatus;
      }  
    catch (Throwable tb) {}
    }
  
  @Override  
  public View getView(int iPos, View cvtView, ViewGroup parent) {
    View vw = super.getView(iPos, cvtView, parent);
    TextView txtView = vw.findViewById(R.id.txtItem);
    ViewGroup.LayoutParams prms = null;
    int iDimPadding = 0;

    try {
      prms = txtView.getLayoutParams();
      prms.width = ViewGroup.LayoutParams.MATCH_PARENT;
      prms.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      txtView.setLayoutParams(prms);
      txtView.setSingleLine(true);
      // Six density-independent pixels truncated to whole pixels, for example 12 at density 2.
      iDimPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6.0f, txtView.getResources().getDisplayMetrics());
      txtView.setPadding(iDimPadding, iDimPadding, iDimPadding, iDimPadding);
      // Before initStatus, or past the array's end, the text view keeps whatever enabled state it
      // had.
      try {
        txtView.setEnabled(m_arrStatus[iPos]);
        }
      catch (Throwable tb) {}
      txtView.setTextColor(txtView.isEnabled() ? Color.WHITE : Color.GRAY);
      }
    catch (Throwable tb) {}
    return vw;
    }

  }
