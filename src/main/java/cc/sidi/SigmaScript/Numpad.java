/*
 * A four-column grid of keypad buttons that types into registered EditNumber fields in place of
 * the system keyboard. addEdit sizes a field, sets its input type to TYPE_NULL and adds listeners
 * that make it the current target when it gains focus. A button click is turned into a
 * NumpadButton by the adapter's processClick, and processInput edits the current target at its
 * selection start; ENTER walks focus through the fields in the order they were added.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class Numpad extends GridView {

  private NumpadAdapter m_NumpadAdapter = null;
  /**
   * Registration order, which ENTER follows to move focus.
   */
  private final List<EditNumber> m_arrEdit = new ArrayList<EditNumber>();
  /**
   * Stays null until a registered field gains focus; key presses before that throw in processInput
   * and are ignored.
   */
  private EditNumber m_Edit = null;
  
  public Numpad(Context context) {
    super(context);
    resetData();
    }
       
   public Numpad(Context context, AttributeSet attrs) {
     super(context, attrs);
     resetData();
     }
     
  public void addEdit(EditNumber edt) {
    addEdit(edt, false);
    }
  
  public void addEdit(EditNumber edt, boolean boMultiline) {
    try {
      int iPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0f, getResources().getDisplayMetrics());
      edt.setPadding(iPadding, iPadding, iPadding, iPadding);
      SigmaSize prmSz = new SigmaSize(getContext());
      int iSize = prmSz.getViewSize();
      // Example: a view size of 200 and padding 8 make a multi-line field 408 wide against 200 for
      // a single-line one.
      edt.setWidth(boMultiline ? 2 * iSize + iPadding : iSize);
      edt.setOnFocusChangeListener(new OnFocusChangeListener() {
        public void onFocusChange(View view, boolean boFocus) {
          // Losing focus leaves m_Edit unchanged, so the last focused field stays the target.
          if (boFocus) 
            m_Edit = (EditNumber)view;
          }     
        });
      edt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int id, KeyEvent event) {
          EditNumber edt = (EditNumber)v;
          if (edt.isFocused())
            m_Edit = edt;
          return false;  
          }        
        });
      // TYPE_NULL keeps the soft keyboard away and switches on EditNumber's own touch-to-cursor
      // handling.
      edt.setInputType(InputType.TYPE_NULL);
      if (boMultiline) {
        edt.setSingleLine(false);
        edt.setLines(3);
        }
      else
        edt.setSingleLine(true);
      m_arrEdit.add(edt);
      }
    catch (Throwable tb) {}
    }
    
  public void resetData() {
    try {
      // Fields registered before a later call are forgotten and must be added again.
      m_arrEdit.clear();
      m_NumpadAdapter = new NumpadAdapter(getContext());
      m_NumpadAdapter.setOnButtonClickListener(new View.OnClickListener() {
       public void onClick(View vw) {
         NumpadButton but = m_NumpadAdapter.processClick(vw);
         // Clicks that map to NULLKEY produce no input.
         if (but != NumpadButton.NULLKEY) processInput(but);
         }
       });
      setAdapter(m_NumpadAdapter);
      setNumColumns(4);
      setBackgroundColor(getContext().getColor(R.color.mainBackground));
      }
    catch (Throwable tb) { m_NumpadAdapter = null; }
    }
      
  public void updateSize() {
    try {
      SigmaSize prmSz = new SigmaSize(getContext());
      int iPadding = prmSz.getPadding();
      int iSize = prmSz.getViewSize();
      ViewGroup.LayoutParams prmsLay = getLayoutParams();
      // Width fits two view sizes plus padding on each side; height follows the content.
      prmsLay.width = 2 * iSize + 2 * iPadding;
      prmsLay.height = ViewGroup.LayoutParams.WRAP_CONTENT;
      setLayoutParams(prmsLay);
      setPadding(0, 0, 0, 0);
      }
    catch (Throwable tb) { m_NumpadAdapter = null; }
    }

  private void processInput(NumpadButton key) {
    int iPos = 0;
    
    try {
      iPos = m_Edit.getSelectionStart();
      // A field with no selection gives a negative start, and the key is ignored.
      if (iPos < 0) return;
      switch (key) {
        case DELETE :
          {
          // DELETE removes the character before the cursor and steps back: with "123" and cursor 3
          // the text becomes "12" with cursor 2; at position 0 nothing happens.
          if (iPos < 1) return;
          if (m_Edit.getText().toString().length() < 1) return;
          m_Edit.getText().replace(iPos - 1, iPos, "");
          m_Edit.setSelection(iPos - 1, iPos - 1);
          break;
          }
        case ZERO :
          {
          // Each character key inserts its own text at the cursor.
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case ONE :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case TWO :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case THREE :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case  FOUR :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case  FIVE :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case SIX :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case  SEVEN :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case  EIGHT :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case NINE :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case MINUS :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case EEXP :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case DOT :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case PLUS :
          {
          m_Edit.getText().insert(iPos, key.getText());
          break;
          }  
        case ENTER:
          {
          // Multi-line fields take a newline; in a single-line field ENTER moves focus to the next
          // registered field, and the last one keeps focus.
          if (m_Edit.getLineCount() > 1)
            m_Edit.getText().insert(iPos, "\n");
          else {
            // move focus to the next registered field, if any
            if (m_arrEdit.size() >= 2)
              for (int i = 0; i < m_arrEdit.size(); i++)
                if (m_arrEdit.get(i) == m_Edit) {
                  if (i < m_arrEdit.size() - 1)
                    m_arrEdit.get(i + 1).requestFocus();
                  break;
                  }
            // If requestFocus already switched m_Edit through the focus listener, this puts the
            // cursor at the end of the newly focused field.
            m_Edit.setSelection(m_Edit.getText().length(), m_Edit.getText().length());  
            }
          break;
          }  
        default :
          {
          // Any key without its own case inserts a question mark.
          m_Edit.getText().insert(iPos, "?");
          break;
          }
        }
      }
    catch (Throwable tb) {}    
    }
    
  }
