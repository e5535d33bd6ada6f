/*
 * Binds a list of CheckListItem objects to rows inflated from listrow_check, each holding a
 * checkbox and a ButtonRefresh. The checkbox tag carries the row position, so one shared listener
 * writes checked changes back into the matching item, and getCheckList later gathers the checked
 * ones. Each row's button gets its position and the listener passed to setButtonClickListener,
 * which should be set before rows are bound.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import java.util.ArrayList;

public class CheckListAdapter extends BaseAdapter {

  private Context m_Context = null;
  private LayoutInflater m_Inflater = null;
  private ArrayList<CheckListItem> m_List = null;
  /**
   * One listener serves every row; it finds the item through the Integer tag set in getView and
   * drops any failure.
   */
  private final CompoundButton.OnCheckedChangeListener m_CheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
    public void onCheckedChanged(CompoundButton buttonView, boolean boChecked) {
      try {
        CheckListItem item = getCheckListItem((Integer)buttonView.getTag());
        item.setChecked(boChecked);
        }
      catch (Throwable tb) {}
      }
    };     
  private View.OnClickListener m_ButtonClickListener = null;
  
  public CheckListAdapter(Context ctx, ArrayList<CheckListItem> list) {
    super();
    m_Context = ctx;
    m_Inflater = (LayoutInflater)m_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    m_List = list;
    }
   
   public CheckListItem getCheckListItem(int iPos) { 
      return (CheckListItem)getItem(iPos); 
      }               

   /**
    * Returns a new list of the checked items in list order, or null if building it fails, for
    * example when the adapter was given a null list.
    */
   public ArrayList<CheckListItem> getCheckList() {
     ArrayList<CheckListItem> listItems = null;
     
     try {
       listItems = new ArrayList<CheckListItem>();
       for (CheckListItem item : m_List)
         if (item.isChecked())       
           listItems.add(item);
       }
     catch (Throwable tb) {
       listItems = null;
       }
     return listItems;  
     }

   public void setButtonClickListener(View.OnClickListener listener) {
     m_ButtonClickListener = listener;  
     }
    
   /**
    * A null list reports zero rows instead of throwing.
    */
   public int     getCount()       { 
     try {
       return m_List.size();
       }
     catch (Throwable tb) {
       return 0;
       }
     }

   public Object  getItem(int pos) { 
     Object obj = null;
     
     try {
       obj = m_List.get(pos);
       }
     catch (Throwable tb) {
       obj = null;
       }
     return obj;
     }
   
   public long    getItemId(int pos) { return pos; }
   
   public View getView(int pos, View vw, ViewGroup vg) {
   
     if (vw == null) vw = m_Inflater.inflate(R.layout.listrow_check, vg, false);
   
     try {
       CheckListItem item = getCheckListItem(pos);
       CheckBox box = vw.findViewById(R.id.checkItem);
       box.setText(item.getLabel());
       box.setOnCheckedChangeListener(m_CheckedChangeListener);
       // The tag is set before setChecked, so on a recycled row the listener fired by setChecked
       // updates the item for this position, not the row's previous one.
       box.setTag(pos);
       box.setChecked(item.isChecked());
       ButtonRefresh btn = vw.findViewById(R.id.btnRefresh);
       btn.setPos(pos);
       btn.setOnClickListener(m_ButtonClickListener);
       btn.setTextColor(Color.WHITE);
       btn.setTextSize(16.0f);
       }  
     catch (Throwable tb) {}
      
     return vw;
     }
    
   }
