package cc.sidi.SigmaScript;

/**
 * Label and checked flag for one row. The defaults are an empty label and unchecked.
 */
public class CheckListItem {

  private String m_strLabel = "";
  private boolean m_bChecked = false;
  
  public CheckListItem() {}
  
  public CheckListItem(String strL, boolean boC) {
    m_strLabel = strL;
    m_bChecked = boC;
    }
        
  public String getLabel() { return m_strLabel; }
  public void setLabel(String strText) { m_strLabel = strText; }
   
  public boolean isChecked() { return m_bChecked; }
  public void setChecked(boolean boCheck) { m_bChecked = boCheck; }
  
  }
