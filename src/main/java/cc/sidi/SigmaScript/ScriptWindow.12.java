package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity holding the script editor and its output view. It also shows the alert, display and
 * input dialogs a running script asks for. The text and state of these dialogs are passed through
 * the "Comet" shared preferences.
 */
public class ScriptWindow extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener 
{
	/**
	 * Records which window is open so showWindow can reopen it after the activity is recreated.
	 */
	private enum WINDOWSHOWN
	{
		NONE,
		HELP,
		SNIPPETS,
		SAMPLES,
		SELECTFILE,
		SETTINGS,
		SETTINGSOUTPUT,
		RUNMODE,
		DROID_INPUT,
		DROID_ALERT,
		DROID_DISP,
		RECENTFILES,
		FIND
	}
	
  private String m_strParentActivity;
	private AlertDialog m_DroidAlert;
	private Dialog m_DroidDisp;
	private Dialog m_DroidInput;
	private Dialog m_Dialog;
  private Dialog m_Alert;
  private PopupWindow m_PopupWindow;
	private String m_DroidInputText;
	private int m_DroidInputType;
	private EditText m_DroidInputEdit;
	private Button m_DroidInputEnter;
	private ScriptEdit m_edtScript;
  private ScriptOutput m_edtScriptOutput;
  private boolean m_bKeyboardShown;
  
	/**
	 * Reopens the window recorded by getWindowShown. The script dialogs are rebuilt only while a
	 * script is running, from the values they saved to preferences. All errors are swallowed, so a
	 * failed restore leaves nothing open.
	 */
	public void showWindow ()
	{
		try 
		{
			String strLastPrint, strInputData, strMessage, strTitle;
			strLastPrint = strInputData = strMessage = strTitle = "";
			WINDOWSHOWN winDroid = getWindowShown();
			// Reset first: each show method records its own window again only when it succeeds.
			setWindowShown (WINDOWSHOWN.NONE);

			if (isRunning ())
			{ 
				if (winDroid == WINDOWSHOWN.DROID_ALERT)
				{
					SharedPreferences pre = getSharedPreferences ("Comet", 0);
					strTitle = pre.getString ("Droid_AlertTitle", "Comet");
					strMessage = pre.getString ("Droid_AlertMessage", "");
					// An empty saved message means there is nothing to restore, so no alert is
					// shown.
					if (!strMessage.equals (""))
						droidAlert (strTitle, strMessage);
				}
				else if (winDroid == WINDOWSHOWN.DROID_DISP)
				{
					SharedPreferences pre = getSharedPreferences ("Comet", 0);
					strTitle = pre.getString ("Droid_DispTitle", "Comet");
					strMessage = pre.getString ("Droid_DispText", "");
					if (!strMessage.equals (""))
						droidDisp (strTitle, strMessage);
				}
				else if (winDroid == WINDOWSHOWN.DROID_INPUT)
				{
					SharedPreferences pre = getSharedPreferences ("Comet", 0);
					strTitle = pre.getString ("Droid_InputParam", "");
					strLastPrint = pre.getString ("Droid_InputLastPrint", "");
					strInputData = pre.getString ("Droid_InputData", "");
					// Input is reopened even with empty values. The text typed before the dialog
					// was dismissed comes back as the initial input.
					droidInput (strTitle, strInputData, strLastPrint);
				}
			}
			if (winDroid == WINDOWSHOWN.HELP)
				showHelp ();
			else if (winDroid == WINDOWSHOWN.SNIPPETS)
				showSnippets ();
			else if (winDroid == WINDOWSHOWN.SAMPLES)
				showSamples ();
			else if (winDroid == WINDOWSHOWN.SETTINGS)
				showScriptSettings ();
			else if (winDroid == WINDOWSHOWN.SETTINGSOUTPUT)
				showScriptSettingsOutput ();
			else if (winDroid == WINDOWSHOWN.RECENTFILES)
				showRecentFiles ();
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Sets the script editor's soft keyboard on or off and returns the resulting state. Returns
	 * false if a step throws. The output view is always made read-only and has its keyboard hidden
	 * first, whatever is requested.
	 */
	public boolean showKeyboard (boolean bShowKeyboard)
	{
	  boolean b;
		
		try
		{
			m_edtScriptOutput.setInputType (InputType.TYPE_NULL);
			InputMethodManager mgr = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(m_edtScriptOutput.getWindowToken(), 0);
			m_edtScriptOutput.setSingleLine (false);
			m_edtScriptOutput.setHorizontallyScrolling (true); // horizontally is allowed now
			m_edtScriptOutput.setFontSize (getFontSizeOutput ());
			m_edtScriptOutput.setSelection (m_edtScriptOutput.getText().length(), m_edtScriptOutput.getText().length()); // Go to end
		}
		catch (Throwable e)
		{
			SigmaApp.showMessage (this, getResources ().getString (R.string.strUnknownError), true, true);
			return false;
		}
		// Keyboard state is inferred from the editor's input type: TYPE_NULL means hidden.
		if (m_edtScript.getInputType() != InputType.TYPE_NULL)
			m_bKeyboardShown = true;
		else
			m_bKeyboardShown = false;
		// Already in the requested state, so nothing else is changed.
		if (bShowKeyboard == m_bKeyboardShown) return m_bKeyboardShown;
		if (bShowKeyboard)
		{
			try
			{
				m_edtScript.setInputType (InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_FLAG_MULTI_LINE + InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				m_edtScript.setCursorVisible (true);
				m_edtScript.setSingleLine (false);
				m_edtScript.setHorizontallyScrolling (true); // horizontally is allowed now
				m_edtScript.reinitUI ();
			}
			catch (Throwable e)
			{
				SigmaApp.showMessage (this, getResources ().getString (R.string.strUnknownError), true, true);
				return false;
			}
		}
		else
		{
			try
			{
				InputMethodManager mgr = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
				mgr.hideSoftInputFromWindow(m_edtScript.getWindowToken(), 0);
				m_edtScript.setInputType(InputType.TYPE_NULL);
				m_edtScript.setCursorVisible (false);
				m_edtScript.setSingleLine (false);
				m_edtScript.setHorizontallyScrolling(true); // horizontally is allowed now
				m_edtScript.reinitUI ();
			}
			catch (Throwable e)
			{
				SigmaApp.showMessage (this, getResources ().getString (R.string.strUnknownError), true, true);
				return false;
			}
		}
		b = false;
		if (m_edtScript.getInputType() != InputType.TYPE_NULL)
			b = true;
		m_bKeyboardShown = b;
		return m_bKeyboardShown;
	}
	
	public void droidToast (String strMessage)
	{
		try
		{
			Toast toast = Toast.makeText (this, strMessage, Toast.LENGTH_LONG);
			toast.setGravity (Gravity.CENTER, 0, 0);
			toast.show();
		}
		catch (Throwable e)
		{
		}
	}
	
	/**
	 * Shows a script alert. A new call while one is showing is ignored, and that message is lost.
	 * Other dialogs and the popup are closed first, so only one window is on screen.
	 */
	public void droidAlert (final String strTitle, final String strMessage)
	{
		try
		{
			if ((m_DroidAlert != null) && m_DroidAlert.isShowing()) 
				return;
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			if (m_Alert != null)
			{
				m_Alert.dismiss ();
				m_Alert = null;
			}
	    if (m_PopupWindow != null)
	    {
	      m_PopupWindow.dismiss ();
	      m_PopupWindow = null;
	    }
			m_DroidAlert = null;
		  AlertDialog.Builder bld = new AlertDialog.Builder (ScriptWindow.this);
		  bld.setMessage(strMessage);
		  bld.setPositiveButton (R.string.strOK, new DialogInterface.OnClickListener () 
		  {
				public void onClick(DialogInterface dialog, int which) 
				{
					m_DroidAlert.dismiss ();
					m_DroidAlert = null;
					setWindowShown (WINDOWSHOWN.NONE);
				}
			});
			bld.setCancelable(true);
		  bld.setOnCancelListener (new DialogInterface.OnCancelListener () 
		  {
				public void onCancel(DialogInterface dialog) 
				{
					m_DroidAlert = null;
				}
			});
		m_DroidAlert = bld.create();
		String strTemp = ScriptService.trim (strTitle);
		// A title that is blank after trimming gets no title bar at all.
		if (strTemp.equals (""))
			m_DroidAlert.requestWindowFeature (Window.FEATURE_NO_TITLE);
		else
			m_DroidAlert.setTitle (strTemp);
		// Title and message are saved so showWindow can rebuild the alert.
		SharedPreferences pre = getSharedPreferences ("Comet", 0);
		SharedPreferences.Editor editor = pre.edit();
		editor.putString ("Droid_AlertTitle", strTemp);
		editor.putString ("Droid_AlertMessage", strMessage);
		editor.commit();
		// Recorded before show() so the state is already set when the dialog appears.
		setWindowShown (WINDOWSHOWN.DROID_ALERT);
		m_DroidAlert.show();
	}
	catch (Throwable e)
	{
		// On any failure nothing stays open and the recorded window is cleared.
		if (m_DroidAlert != null)
		{
			m_DroidAlert.dismiss();
			m_DroidAlert = null;
		}
		setWindowShown (WINDOWSHOWN.NONE);
	}
}

	/**
	 * Shows script text in a translucent dialog sized to its content. A call while one is showing
	 * is ignored.
	 */
	public void droidDisp (final String strTitle, final String strMessage)
	{
		try
		{
			if ((m_DroidDisp != null) && m_DroidDisp.isShowing()) 
				return;
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			if (m_Alert != null)
			{
				m_Alert.dismiss ();
				m_Alert = null;
			}
	    if (m_PopupWindow != null)
	    {
	      m_PopupWindow.dismiss ();
	      m_PopupWindow = null;
	    }
			m_DroidDisp = new Dialog (this, android.R.style.Theme_Translucent_NoTitleBar);
			m_DroidDisp.setContentView (R.layout.showtext);
			String strTemp = ScriptService.trim (strTitle);
			// With no title, both the title view and its separator are removed from the layout.
			if (strTemp.equals (""))
			{
				LinearLayout ly = (LinearLayout)m_DroidDisp.findViewById (R.id.layoutShowText);
				TextView txt = (TextView)m_DroidDisp.findViewById (R.id.txtShowTextTitle);
				ly.removeView (txt);
				LinearLayout l = (LinearLayout)m_DroidDisp.findViewById (R.id.idSeparator);
				ly.removeView (l);
			}
			else
			{
				TextView txt = (TextView)m_DroidDisp.findViewById (R.id.txtShowTextTitle);
				txt.setTextColor  (Color.WHITE);
				txt.setTypeface (Typeface.DEFAULT_BOLD);
				txt.setTextSize (16);
				txt.setText (strTemp);
			}
			m_DroidDisp.setCancelable(true);
			TextView txt = (TextView)m_DroidDisp.findViewById (R.id.txtShowText);
			txt.setTextColor  (Color.WHITE);
			Typeface tf = Typeface.DEFAULT;
			txt.setTypeface (tf);
			txt.setTextSize (14);
			txt.setText (strMessage);
			WindowManager.LayoutParams par = m_DroidDisp.getWindow().getAttributes ();
			par.width = WindowManager.LayoutParams.WRAP_CONTENT;
			par.height = WindowManager.LayoutParams.WRAP_CONTENT;
			m_DroidDisp.getWindow ().setAttributes (par);
			m_DroidDisp.setOnCancelListener (new DialogInterface.OnCancelListener () 
			{
				public void onCancel(DialogInterface dialog) 
				{
					if (m_DroidDisp != null)
					{
						m_DroidDisp.dismiss ();
						m_DroidDisp = null;
					}
					setWindowShown (WINDOWSHOWN.NONE);
				}
			});
			// Saved so showWindow can redisplay the text.
			SharedPreferences pre = getSharedPreferences ("Comet", 0);
			SharedPreferences.Editor editor = pre.edit();
			editor.putString ("Droid_DispTitle", strTemp);
			editor.putString ("Droid_DispText", strMessage);
			editor.commit();
			setWindowShown (WINDOWSHOWN.DROID_DISP);
			m_DroidDisp.show();
		}
		catch (Throwable e)
		{
			if (m_DroidDisp != null)
			{
				m_DroidDisp.dismiss();
				m_DroidDisp = null;
			}
			setWindowShown (WINDOWSHOWN.NONE);
		}
	}

	/**
	 * Opens the script input dialog and returns at once with the current input text. The dialog
	 * does not block. The entered value reaches the script through the ScriptWindow_InputReady and
	 * ScriptWindow_InputData preferences.
	 */
	public String droidInput (String strTitle, String strText, String strLastPrint)
	{
		try
		{
			if ((m_DroidDisp != null) && m_DroidDisp.isShowing()) 
				return m_DroidInputText;
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			if (m_Alert != null)
			{
				m_Alert.dismiss ();
				m_Alert = null;
			}
			if (m_PopupWindow != null)
			{
				m_PopupWindow.dismiss ();
				m_PopupWindow = null;
			}
			m_DroidInputEdit = null;
			m_DroidInputEnter = null;
			m_DroidInputText = strText;
			m_DroidInput = new Dialog (this, android.R.style.Theme_Translucent_NoTitleBar);
			m_DroidInput.requestWindowFeature (Window.FEATURE_NO_TITLE);
			m_DroidInput.setContentView (R.layout.scriptinput);
			m_DroidInput.setCancelable(true);
			TextView txtLabel = (TextView)m_DroidInput.findViewById (R.id.lblScriptInput);
			txtLabel.setTextColor  (Color.WHITE);
			// A short, non-numeric last output becomes the prompt and the answer is echoed to the
			// output. For example, "Name?" becomes the prompt, while "3.5" keeps the default
			// label. Anything that Double.parseDouble accepts counts as a number.
			strLastPrint = ScriptService.trimLinefeed (strLastPrint);
			boolean bPrintLastPrint = false;
			boolean bNumber = false;
      try
      {
        Double.parseDouble (strLastPrint);
        bNumber = true;
      }
      catch (Throwable et)
      {
      }
			// A short, non-numeric last output is used as the prompt
			if (strLastPrint.length () > 0 &&
			    strLastPrint.length () < 80 &&
			    !bNumber)
				bPrintLastPrint = true;
			txtLabel.setText (bPrintLastPrint ? strLastPrint : getString (R.string.strScriptInput));

			m_DroidInputEdit = (EditText)m_DroidInput.findViewById (R.id.edtScriptInput);
			m_DroidInputEdit.setBackgroundResource (R.drawable.inputstyle);
			m_DroidInputEdit.setTextColor (Color.WHITE);
			m_DroidInputEdit.setText (m_DroidInputText);
				
			m_DroidInputEnter = (Button)m_DroidInput.findViewById (R.id.btnEnter);
			m_DroidInputEnter.setBackgroundResource (R.drawable.buttondlg);
			m_DroidInputEnter.setLines (1);
			m_DroidInputEnter.setTextColor (Color.WHITE);
			m_DroidInputEnter.setPadding (m_DroidInputEdit.getPaddingLeft (), 
			                              m_DroidInputEdit.getPaddingTop (), 
			                              m_DroidInputEdit.getPaddingRight (), 
			                              m_DroidInputEdit.getPaddingBottom ());
			
			// A "*n" anywhere in the title selects a decimal number keyboard. Otherwise a text
			// keyboard without suggestions is used.
			m_DroidInputType = strTitle.indexOf ("*n") >= 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			m_DroidInputEdit.setRawInputType (m_DroidInputType);
			
			m_DroidInputEdit.setCursorVisible (true);
			m_DroidInputEdit.setSingleLine (true);
			m_DroidInputEdit.requestFocus ();
			
			// Widths are the pixel width of a sample string plus the edit's horizontal padding.
			// The button copied the edit's padding above, so the same padding sum fits it. One
			// bounds object serves both measures.
			Rect bounds = new Rect ();
			int nPaddingWidth = m_DroidInputEdit.getPaddingLeft () + m_DroidInputEdit.getPaddingRight ();
			String strInputText = "The input text entered >>";
			m_DroidInputEdit.getPaint ().getTextBounds (strInputText, 0, strInputText.length (), bounds);
			m_DroidInputEdit.setWidth (bounds.width () + nPaddingWidth);
			
			String strEnter = "Enter>>";
			m_DroidInputEnter.getPaint ().getTextBounds (strEnter, 0, strEnter.length (), bounds);
			m_DroidInputEnter.setWidth (bounds.width () + nPaddingWidth);
			
			m_DroidInputEdit.setOnEditorActionListener (new EditText.OnEditorActionListener () 
			{
				@Override
				public boolean onEditorAction (TextView v, int actionId, KeyEvent event) 
				{
					// Only a real Enter key-down submits. IME actions with a null event fall
					// through and return false.
					if (v.getId () == R.id.edtScriptInput &&
					    event != null && 
					    event.getKeyCode () == KeyEvent.KEYCODE_ENTER && 
					    event.getAction () == KeyEvent.ACTION_DOWN)
					{
						try
						{
							 m_DroidInputEnter.performClick ();
							 return true;
						}
						catch (Throwable et)
						{
						}
					}
					return false;
				}
			});
			
			final boolean bLastPrint = bPrintLastPrint;
			m_DroidInputEnter.setOnClickListener (new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					try
					{
						// Stored trimmed. The Ready flag tells the waiting side that the data is
						// final.
						m_DroidInputText = ScriptService.trim (m_DroidInputEdit.getText().toString ());
						if (bLastPrint)
							printOut (m_DroidInputText);
						SharedPreferences pre = getSharedPreferences ("Comet", 0);
						SharedPreferences.Editor editor = pre.edit();
						editor.putString ("ScriptWindow_InputReady", "Ready");
						editor.putString ("ScriptWindow_InputData", m_DroidInputText);
						editor.commit();
						m_DroidInput.dismiss ();
						m_DroidInput = null;
						m_DroidInputEdit = null;
						m_DroidInputEnter = null;
						setWindowShown (WINDOWSHOWN.NONE);
					}
					catch (Throwable e)
					{
						// Even after a failure, Ready is written with the last known text.
						if (m_DroidInput != null)
						{
							m_DroidInput.dismiss ();
							m_DroidInput = null;
						}
						m_DroidInputEdit = null;
						m_DroidInputEnter = null;
						setWindowShown (WINDOWSHOWN.NONE);
						SharedPreferences pre = getSharedPreferences ("Comet", 0);
						SharedPreferences.Editor editor = pre.edit();
						editor.putString ("ScriptWindow_InputReady", "Ready");
						editor.putString ("ScriptWindow_InputData", m_DroidInputText);
						editor.commit();
					}
				}
			});
			m_DroidInput.setOnDismissListener (new DialogInterface.OnDismissListener () 
			{
				@Override
				public void onDismiss(DialogInterface dialog) 
				{
					m_DroidInput = null;
					m_DroidInputEdit = null;
					m_DroidInputEnter = null;
				}
			});
			m_DroidInput.setOnCancelListener (new DialogInterface.OnCancelListener () 
			{
				public void onCancel(DialogInterface dialog) 
				{
				  try
				  {
 					  // Read inside a try: if the edit is already gone, the previous text is sent
 					  // instead.
 					  m_DroidInputText = ScriptService.trim (m_DroidInputEdit.getText().toString ());
            if (bLastPrint)
 						  printOut (m_DroidInputText);
				  }
				  catch (Throwable e) {}
					SharedPreferences pre = getSharedPreferences ("Comet", 0);
					SharedPreferences.Editor editor = pre.edit();
					editor.putString ("ScriptWindow_InputReady", "Ready");
					editor.putString ("ScriptWindow_InputData", m_DroidInputText);
					editor.commit();
					m_DroidInput.dismiss ();
					m_DroidInput = null;
					m_DroidInputEdit = null;
					m_DroidInputEnter = null;
					setWindowShown (WINDOWSHOWN.NONE);
				}
			});
			// Title and prompt are saved so showWindow can rebuild this dialog.
			SharedPreferences pre = getSharedPreferences ("Comet", 0);
			SharedPreferences.Editor editor = pre.edit();
			editor.putString ("Droid_InputParam", strTitle);
			editor.putString ("Droid_InputLastPrint", strLastPrint);
			editor.commit();
			setWindowShown (WINDOWSHOWN.DROID_INPUT);
			m_DroidInput.show();
			m_DroidInputEdit.requestFocus ();
			return m_DroidInputText;
		}
		catch (Throwable e)
		{
			// If building the dialog fails, Ready is still written so the script gets the initial
			// text back.
			if (m_DroidInput != null)
			{
				m_DroidInput.dismiss();
				m_DroidInput = null;
			}
			m_DroidInputEdit = null;
			m_DroidInputEnter = null;
			setWindowShown (WINDOWSHOWN.NONE);
			SharedPreferences pre = getSharedPreferences ("Comet", 0);
			SharedPreferences.Editor editor = pre.edit();
			editor.putString ("ScriptWindow_InputReady", "Ready");
			editor.putString ("ScriptWindow_InputData", m_DroidInputText);
			editor.commit();
			return m_DroidInputText;
		}
	}
	
	/**
	 * Closes all script dialogs without clearing the recorded window, so showWindow can reopen
	 * them. The typed input is saved untrimmed under Droid_InputData. No Ready flag is written
	 * here, so the script is not answered.
	 */
	private void dismissDroidDialog ()
	{
		try
		{
			if (m_DroidInput != null)
			{
				try
				{
					m_DroidInputText = m_DroidInputEdit.getText ().toString ();
					SharedPreferences pre = getSharedPreferences ("Comet", 0);
					SharedPreferences.Editor editor = pre.edit();
					editor.putString ("Droid_InputData", m_DroidInputText);
					editor.commit();
				}
				catch (Throwable e1)
				{
				}
				m_DroidInput.dismiss ();
				m_DroidInput = null;
				m_DroidInputEdit = null;
				m_DroidInputEnter = null;
			}
			if (m_DroidAlert != null)
			{
				m_DroidAlert.dismiss();
				m_DroidAlert = null;
			}
			if (m_DroidDisp != null)
			{
				m_DroidDisp.dismiss();
				m_DroidDisp = null;
			}
		}
		catch (Throwable e)
		{
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) 
	{
		// Back still reaches super after this class's own cleanup.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
		  try
		  {
        finishThis ();
		  }
		  catch (Throwable e)
		  {
		  }
		}
    return super.onKeyDown(keyCode, msg);
	}	

	/**
	 * Clears the parent's window flag and the parent record before finishing. These keys are built
	 * from m_strParentActivity, so it must already be set.
	 */
	private void finishThis ()
	{
    destroyActivity ();
		try
		{
			SharedPreferences pre = getSharedPreferences ("Comet", 0);
			SharedPreferences.Editor editor = pre.edit();
			editor.putInt (m_strParentActivity + "_WindowShown", 0);
			editor.remove ("ScriptWindow_ParentActivity");
			editor.commit();
		}
		catch (Throwable e1) {}
    finish ();
	}
	
  /**
   * Hides the keyboard only if it is active for the editor. Syntax highlighting is turned off only
   * when there is text. Setting TYPE_NULL puts the editor in the state that showKeyboard reads as
   * hidden.
   */
  private void removeKeyboard ()
  {
    try
    {
      InputMethodManager mgr = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
      if (mgr.isActive(m_edtScript))
      {
        mgr.hideSoftInputFromWindow (m_edtScript.getWindowToken(), 0);
        mgr.hideStatusIcon (m_edtScript.getWindowToken());
      }
      if (m_edtScript.length() > 0)
      {
        m_edtScript.setHighlightSyntax (false, false); 
      }
      m_edtScript.setInputType(InputType.TYPE_NULL);
      m_edtScript.setSingleLine (false);
      m_edtScript.setHorizontallyScrolling (true);
    }
    catch (Throwable e)
    {
    }
  }
}
