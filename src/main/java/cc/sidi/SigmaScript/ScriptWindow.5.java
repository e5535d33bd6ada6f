package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;

/**
 * Activity holding the script editor, the output pane and the run button; it also serves as their
 * click, long-click and focus listener.
 */
public class ScriptWindow
    extends Activity
    implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener
{
  /**
   * Which dialog is up. Both menus here set it back to NONE whenever their dialog closes or fails
   * to open.
   */
  private enum WINDOWSHOWN
  {
    NONE
  , HELP
  , SNIPPETS
  , SAMPLES
  , SELECTFILE
  , SETTINGS
  , SETTINGSOUTPUT
  , RUNMODE
  , DROID_INPUT
  , DROID_ALERT
  , DROID_DISP
  , RECENTFILES
  , FIND
  }

  /**
   * Menu labels. The toggle rows are rewritten in place, so the list keeps whichever label it last
   * showed.
   */
  private List<String> m_listMenu;
  private String m_strSelectedMenuItem;
  private List<String> m_listContextMenuOutput;
  private String m_strSelectedContextMenuItemOutput;
  /**
   * The one dialog slot shared by every popup. A menu does not open while this dialog is showing,
   * and it is set to null on close so the next popup can be created.
   */
  private Dialog m_Dialog;
  private ScriptEdit m_edtScript;
  private ScriptOutput m_edtScriptOutput;
  private Button m_btnRun;
  private SigmaUndoRedo m_UndoRedo;
  private final RecentScripts m_RecentScripts;
  private final ModulesManager m_ModulesManager;
  
  //--------------------------------------------------------------------------------------------------------------------------------
  private void showMenu()
  {
    try
    {
      // Open at most one popup; a second menu key press while the dialog is up does nothing.
      if (m_Dialog != null)
      {
        if (m_Dialog.isShowing())
          return;
      }

      // Cleared so that closing the menu without choosing a row (back key, outside touch) runs no
      // action in the dismiss listener.
      m_strSelectedMenuItem = "";
      createDialog(false);
      if (m_Dialog == null)
        return;

      m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      m_Dialog.setContentView(R.layout.sigmamenu);
      m_Dialog.setCancelable(true);

      // update the dynamic menu items
      int iIndexOutputShown = m_listMenu.lastIndexOf(getResources().getString(R.string.strHideOuptut));
      // The row may hold either label from an earlier opening, so look for both. If neither is
      // present, the index is -1, set() throws, and the outer catch closes the menu.
      if (iIndexOutputShown < 0)
        iIndexOutputShown = m_listMenu.lastIndexOf(getResources().getString(R.string.strViewOuptut));
      // The label names the action a tap would take, so it shows "view" while the output is
      // invisible.
      m_listMenu.set(iIndexOutputShown, (m_edtScriptOutput.getVisibility() == View.INVISIBLE)
          ? getResources().getString(R.string.strViewOuptut) : getResources().getString(R.string.strHideOuptut));

      int iIndexKeyboard = m_listMenu.lastIndexOf(getResources().getString(R.string.strKeyboardHide));
      if (iIndexKeyboard < 0)
        iIndexKeyboard = m_listMenu.lastIndexOf(getResources().getString(R.string.strKeyboardShow));
      // TYPE_NULL on the editor stands for the hidden keyboard here.
      m_listMenu.set(iIndexKeyboard, (m_edtScript.getInputType() != InputType.TYPE_NULL)
          ? getResources().getString(R.string.strKeyboardHide) : getResources().getString(R.string.strKeyboardShow));
      
      int iIndexRun = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptRunLong));
      if (iIndexRun < 0)
        iIndexRun = m_listMenu.lastIndexOf(getResources().getString(R.string.strStopScript));
      m_listMenu.set(iIndexRun, isRunning() ? getResources().getString(R.string.strStopScript) : getResources().getString(R.string.strScriptRunLong));
      
      // populate the menu
      final ListView listMenu = (ListView) m_Dialog.findViewById(R.id.listMenu);
      final MenuAdapter m_Adapter = new MenuAdapter(this, R.layout.listrow_menu, m_listMenu);
      listMenu.setAdapter(m_Adapter);
      listMenu.setScrollingCacheEnabled(false);
      listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          TextView tw = (TextView) view;
          // The action is chosen by the row text, so every label must match its resource string
          // exactly and be unique in the list.
          m_strSelectedMenuItem = (tw).getText().toString();
          // Dismissing hands the choice to the dismiss listener, which runs the action.
          m_Dialog.dismiss();
          m_Dialog = null;
          setWindowShown(WINDOWSHOWN.NONE);
        }
      });
      // Sized to the full list before any enableStatus call below addresses a row by index.
      m_Adapter.initStatus(m_listMenu.size());
      // enable/disable menu items
      if (m_UndoRedo != null)
      {
        int iIndexUndo = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptUndo));
        int iIndexRedo = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptRedo));
        // A failing undo/redo query is swallowed so the menu still opens, with those rows left in
        // their initial state.
        try
        {
          if (iIndexUndo >= 0)
            m_Adapter.enableStatus(iIndexUndo, m_UndoRedo.canUndo());
          if (iIndexRedo >= 0)
            m_Adapter.enableStatus(iIndexRedo, m_UndoRedo.canRedo());
        }
        catch (Throwable t)
        {
        }
      }

      try
      {
        // enable or disable the recent files menu item
        int iIndexRecent = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptRecent));
        if (iIndexRecent >= 0)
          m_Adapter.enableStatus(iIndexRecent, m_RecentScripts.size() >= 1 ? true : false);

        // enable or disable menu items that are not allowed while a script is running
        final int[] iResource = { R.string.strScriptNew, R.string.strScriptOpen, R.string.strScriptSaveAs, R.string.strScriptPriv, R.string.strSelectModule, R.string.strModulesManager, R.string.strScriptSamples  }; 
        boolean bRunning = isRunning();
        for (int ii = 0; ii < iResource.length; ++ii)
        {
          final int iRes = iResource[ii];
          int iIndex = m_listMenu.lastIndexOf(getResources().getString(iRes));
          if (iIndex >= 0)
            m_Adapter.enableStatus(iIndex, bRunning ? false : true);
        }
      }
      catch (Throwable t)
      {
      }
      
      try
      {
        // enable or disable the "Find" menu item
        int iIndexFind = m_listMenu.lastIndexOf(getResources().getString(R.string.strFind));
        if (iIndexFind >= 0)
          m_Adapter.enableStatus(iIndexFind, m_edtScript.getText().toString().length() >= 20 ? true : false);

        int iIndex = m_listMenu.lastIndexOf(getResources().getString(R.string.strFindReplace));
        if (iIndex >= 0)
          m_Adapter.enableStatus(iIndex, m_edtScript.getText().toString().length() >= 20 ? true : false);
      }
      catch (Throwable t)
      {
      }
      
      // size the menu to its content and place it at the top end of the screen
      final WindowManager.LayoutParams wmlp = m_Dialog.getWindow().getAttributes();
      // Width comes from the list content, so long labels widen the popup.
      wmlp.width = SigmaApp.calcDialogWidth(listMenu);
      wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) wmlp);
      m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END); 
      
      m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          // Freed first so any dialog opened by the chosen action can take the slot.
          m_Dialog = null;
          if (m_strSelectedMenuItem.equals(""))
            return;

          // ignore items that are not allowed while a script is running
          if (isRunning())
          {
            final int[] iResource = { R.string.strScriptNew, R.string.strScriptOpen, R.string.strScriptSaveAs, R.string.strScriptPriv, R.string.strSelectModule, R.string.strModulesManager, R.string.strScriptSamples }; 
            for (int ii = 0; ii < iResource.length; ++ii)
            {
              final int iRes = iResource[ii];
              if (m_strSelectedMenuItem.equals(getResources().getString(iRes)))
                return;
            }
          }
          
          if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptNew)))
          {
            // An unmodified script is cleared at once. Otherwise the save prompt is shown, with 1
            // passed from New and 2 from Open.
            if (m_edtScript.isModified() == false)
            {
              setScriptInput(" "); //$NON-NLS-1$
              outputClear();
              setScriptFilename("", false);       //$NON-NLS-1$
              if (m_UndoRedo != null)
                m_UndoRedo.clearHistory();
            }
            else
              saveScriptAlert(1);
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptOpen)))
          {
            if (m_edtScript.isModified() == false)
            {
              setAutoRunOpen(false);
              showOpenFile();
            }
            else
              saveScriptAlert(2);
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptSaveLong)))
          {
            String strFilename = getScriptFilename();

            // android 10 check of uri permissions
            if (Build.VERSION.SDK_INT >= 29)
            {
              final Uri uri = Uri.parse(strFilename);
              if (SigmaApp.isUriValid(ScriptWindow.this, uri) == false)
                strFilename = "";      //$NON-NLS-1$
            }
            
            if (strFilename.equals("")) //$NON-NLS-1$
              showSelectFile();
            else
              saveScript(strFilename, true);
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptSaveAs)))
          {
            showSelectFile();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptPriv)))
          {
            final String strFilename = getScriptShortFilename(getScriptFilename());
            showSelectFilePriv(strFilename);
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strSelectModule)))
          {
            showOpenModule();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptUndo)))
          {
            try
            {
              m_UndoRedo.undo();
            }
            catch (Throwable t)
            {
            }
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptRedo)))
          {
            try
            {
              m_UndoRedo.redo();
            }
            catch (Throwable t)
            {
            }
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptRunLong))
               || m_strSelectedMenuItem.equals(getResources().getString(R.string.strStopScript)))
          {
            try
            {
              // Run and Stop both go through the run button's click handler, so the menu and the
              // button behave alike.
              m_btnRun.performClick();
            }
            catch (Throwable t)
            {
            }
          }      
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strHideOuptut))
                || m_strSelectedMenuItem.equals(getResources().getString(R.string.strViewOuptut)))
          {
            setOutputVisibility(m_edtScriptOutput.getVisibility() == View.INVISIBLE ? true : false);
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strKeyboardShow))
                || m_strSelectedMenuItem.equals(getResources().getString(R.string.strKeyboardHide)))
          {
            // Flip the current keyboard state.
            showKeyboard(m_edtScript.getInputType() == InputType.TYPE_NULL ? true : false);

            // save the last keyboard state
            final SharedPreferences pref = getSharedPreferences("Comet", 0); //$NON-NLS-1$
            final SharedPreferences.Editor ed = pref.edit();
            // Stores the state after the toggle; commit() writes it before returning.
            ed.putBoolean("ScriptKeyboardShown", (m_edtScript.getInputType() != InputType.TYPE_NULL)); //$NON-NLS-1$
            ed.commit();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptSnippets)))
          {
            showSnippets();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptSamples)))
          {
            showSamples();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptRecent)))
          {
            showRecentFiles();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strModulesManager)))
          {
            final SharedPreferences pref = getSharedPreferences("Comet", 0); //$NON-NLS-1$
            final SharedPreferences.Editor ed = pref.edit();
            // The flag is written before load() is called.
            ed.putBoolean("ModulesManager_Show", true); //$NON-NLS-1$
            ed.commit();
            
            m_ModulesManager.load();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strFind)))
          {
            showFindDialog();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strFindReplace)))
          {
            showFindReplaceDialog();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptSettings)))
          {
            showScriptSettings();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptSettingsOutput)))
          {
            showScriptSettingsOutput();
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strHelp)))
          {
            showHelp();
          }
          else if(m_strSelectedMenuItem.equals(getResources().getString(R.string.strExit)))
          {
            finishThis();
          }
        }//onDismiss
      });
      
      m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          // Cancelling leaves the selection empty, so the dismiss listener that follows runs no
          // action.
          if (m_Dialog != null)
          {
            m_Dialog.dismiss();
            m_Dialog = null;
          }
          setWindowShown(WINDOWSHOWN.NONE);
        }
      });

      m_Dialog.show();
      m_Dialog.setCanceledOnTouchOutside(true);
    }
    catch (Throwable t)
    {
      // Any failure while building the popup, including a missing toggle label, closes what was
      // created and resets the shown state.
      if (m_Dialog != null)
      {
        m_Dialog.dismiss();
        m_Dialog = null;
      }
      setWindowShown(WINDOWSHOWN.NONE);
    }
  }//showMenu

  //------------------------------------------------------------------------
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // The hardware menu key opens the popup menu and consumes the event.
    if (keyCode == KeyEvent.KEYCODE_MENU)
    {
      showMenu();
      return true;
    }

    return super.onKeyUp(keyCode, event);
  }
  
  //------------------------------------------------------------------------
  @Override
  public boolean onLongClick(View v) 
  {
    final int id = v.getId();
    // A long press on Run opens the script settings, and a long press on the output opens its
    // context menu. Other views return false so their default handling continues.
    if (R.id.btnRun == id) 
    {
      showScriptSettings();
      return true;
    } 
    else if (R.id.edtScriptOutput == id) 
    {
      showContextMenuOutput();
      return true;
    } 
    else
      return false;
  }
  
  //--------------------------------------------------------------------------------------------------------------------------------
  private void showContextMenuOutput()
  {
    try
    {
      if (m_Dialog != null)
      {
        if (m_Dialog.isShowing())
          return;
      }

      m_strSelectedContextMenuItemOutput = "";
      createDialog(false);
      if (m_Dialog == null)
        return;

      m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      m_Dialog.setContentView(R.layout.sigmamenu);
      m_Dialog.setCancelable(true);

      // update the dynamic menu items
      int iIndexPrintRunTime = m_listContextMenuOutput.lastIndexOf(getResources().getString(R.string.strPrintRunTimeNo));
      // Same two-label lookup as the main menu; a missing label makes set() throw into the catch
      // below.
      if (iIndexPrintRunTime < 0)
        iIndexPrintRunTime = m_listContextMenuOutput.lastIndexOf(getResources().getString(R.string.strPrintRunTimeYes));
      // While run time printing is on, the row offers "No" to turn it off.
      m_listContextMenuOutput.set(iIndexPrintRunTime, (getPrintRunTime() == true)
           ? getResources().getString(R.string.strPrintRunTimeNo) : getResources().getString(R.string.strPrintRunTimeYes));
      
      // populate the menu
      final ListView listMenu = (ListView) m_Dialog.findViewById(R.id.listMenu);
      final MenuAdapter m_Adapter = new MenuAdapter(this, R.layout.listrow_menu_small, m_listContextMenuOutput);
      listMenu.setAdapter(m_Adapter);
      listMenu.setScrollingCacheEnabled(false);
      listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          TextView tw = (TextView) view;
          m_strSelectedContextMenuItemOutput = (tw).getText().toString();
          // items starting with "+" or ending with a space keep the menu open
          if (m_strSelectedContextMenuItemOutput.startsWith("+") == false
               && m_strSelectedContextMenuItemOutput.endsWith(" ") == false) //$NON-NLS-1$ //$NON-NLS-2$
          {
            m_Dialog.dismiss();
            m_Dialog = null;
            setWindowShown(WINDOWSHOWN.NONE);
          }
        }
      });
      m_Adapter.initStatus(m_listContextMenuOutput.size());
      
      // size the menu to its content and place it at the bottom end of the screen
      final WindowManager.LayoutParams wmlp = m_Dialog.getWindow().getAttributes();
      wmlp.width = SigmaApp.calcDialogWidth(listMenu);
      wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) wmlp);
      m_Dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.END); 
      
      m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          m_Dialog = null;
          // Null is checked as well as empty, since this listener is the only place the field is
          // compared.
          if (m_strSelectedContextMenuItemOutput == null)
            return;
          if (m_strSelectedContextMenuItemOutput.equals(""))  //$NON-NLS-1$
            return; 
          if (m_strSelectedContextMenuItemOutput.startsWith("+")) //$NON-NLS-1$
            return;
          if (m_strSelectedContextMenuItemOutput.endsWith(" ")) //$NON-NLS-1$
            return;

          if (m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strScriptOutputClear)))
          {
            outputClear();
          }
          else if(m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strScriptFontIncrease)))
          {
            // Steps of 2 with a cap of 48: 46 becomes 48, but 48 stays because 50 is over the cap.
            final float fontSize = m_edtScriptOutput.getFontSize() + 2;
            if (fontSize <= 48)
              setFontSizeOutput(fontSize);
          }
          else if(m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strScriptFontDecrease)))
          {
            final float fontSize = m_edtScriptOutput.getFontSize() - 2;
            // Floor of 8: 10 becomes 8, but 8 stays because 6 is under the floor.
            if (fontSize >= 8 )
              setFontSizeOutput(fontSize);
          }
          else if(m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strHideOuptut)))
          {
            setOutputVisibility(m_edtScriptOutput.getVisibility() == View.INVISIBLE ? true : false);
          }
          else if(m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strPrintRunTimeNo))
                || m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strPrintRunTimeYes)))
          {
            setPrintRunTime(getPrintRunTime() == true ? false : true);
          }
          else if (m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strScriptSettings)))
          {
            // The same settings label as in the main menu opens the output settings here, not the
            // script settings.
            showScriptSettingsOutput();
          }
        }//onDismiss
      });
      
      m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public void onCancel(DialogInterface dialog)
        {
          if (m_Dialog != null)
          {
            m_Dialog.dismiss();
            m_Dialog = null;
          }
          setWindowShown(WINDOWSHOWN.NONE);
        }
      });

      m_Dialog.show();
      m_Dialog.setCanceledOnTouchOutside(true);
    }
    catch (Throwable t)
    {
      if (m_Dialog != null)
      {
        m_Dialog.dismiss();
        m_Dialog = null;
      }
      setWindowShown(WINDOWSHOWN.NONE);
    }
  }//showContextMenuOutput
}
