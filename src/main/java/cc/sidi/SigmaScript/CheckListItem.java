/*
 * Holds one check-list entry: a label and a checked flag, empty and unchecked by default;
 * CheckListAdapter shows both and updates the flag when its checkbox changes.
 */
package cc.sidi.SigmaScript;

public class CheckListItem {

  private String m_strLabel = "";
  private boolean m_bChecked = false;
  
  public CheckListItem() {}
  
  public CheckListItem(String strLabel, boolean boChecked) {
    m_strLabel = strLabel;
    m_bChecked = boChecked;
    }
        
  public String getLabel() { return m_strLabel; }
  public void setLabel(String strText) { m_strLabel = strText; }
   
  public boolean isChecked() { return m_bChecked; }
  public void setChecked(boolean boCheck) { m_bChecked = boCheck; }
  
  }
