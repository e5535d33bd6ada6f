package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * Editor activity that holds the script text and its output pane, and hosts the find/replace popup
 * and the prompt shown before the current script is cleared or replaced.
 */
public class ScriptWindow extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener
{
	/**
	 * Values passed to setWindowShown. This file uses FIND while the find/replace popup is up and
	 * NONE once it closes or fails to open.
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

	/**
	 * Fraction of the height given to the output pane, indexed by the ordinal of m_iOutputHeight.
	 * The order must follow the OUTPUTHEIGHT constants.
	 */
	private static final float[] OUTPUTHEIGHTV = { 0.2F, 0.4F, 0.6F };

	private ScriptEdit		m_edtScript; 				// Textové okno se zdrojovým scriptem.
    private ScriptOutput	m_edtScriptOutput;			// Textové okno s výsledky programu provedeného řadičem Scriptu.

	private SigmaUndoRedo m_UndoRedo;
	private PopupWindow m_PopupWindow;
	private EditText m_edtFindwhat;
	private EditText m_edtReplaceWith;

    private OUTPUTHEIGHT m_iOutputHeight;

    private Dialog m_Alert; 					// AlertDialog aplikace

    /**
     * Opens the floating find/replace popup over the editor and closes any popup already showing.
     * Any failure dismisses the popup and resets the shown window to NONE.
     */
    public void showFindReplaceDialog()
    {
        try
        {
            if (m_PopupWindow != null)
            {
                if (m_PopupWindow.isShowing() )
                {
                    m_PopupWindow.dismiss();
                    m_PopupWindow = null;
                }
            }

            String strScript = m_edtScript.getText().toString();
            // Scripts shorter than 20 characters get no popup.
            if (strScript.isEmpty() || (strScript.length() < 20))
            {
                return;
            }

            // The last find and replace strings are refilled, fully selected, so typing overwrites
            // them.
            String strFindwhat = getFindwhat();
            String strReplaceWith = getReplaceWith();

            try
            {
                m_PopupWindow = new PopupWindow(this);
            }
            catch (Throwable ignored)
            {
                return;
            }

            LayoutInflater InflaterL = getLayoutInflater();
            View anchorView = InflaterL.inflate(R.layout.findreplacedlg, null);
            m_PopupWindow.setContentView(anchorView);
            // Left non-focusable while it is built. It is made focusable just before showing,
            // which PopupWindow applies only on the next show or update.
            m_PopupWindow.setFocusable(false);
            m_PopupWindow.setOutsideTouchable(true);
            // -1 asks PopupWindow for its default animation.
            m_PopupWindow.setAnimationStyle(-1);

            m_edtFindwhat = (EditText) anchorView.findViewById(R.id.edtFindWhat);
            m_edtFindwhat.setBackgroundResource(R.drawable.inputstyle);
            m_edtFindwhat.setTextColor(Color.WHITE);
            m_edtFindwhat.setText(strFindwhat);
            m_edtFindwhat.setSelection(0, m_edtFindwhat.getText().length());
            m_edtFindwhat.setTypeface(Typeface.DEFAULT_BOLD);
            m_edtFindwhat.setTextSize(14);

            m_edtReplaceWith = (EditText) anchorView.findViewById(R.id.edtReplaceWith);
            m_edtReplaceWith.setBackgroundResource(R.drawable.inputstyle);
            m_edtReplaceWith.setTextColor(Color.WHITE);
            m_edtReplaceWith.setText(strReplaceWith);
            m_edtReplaceWith.setSelection(0, m_edtReplaceWith.getText().length());
            m_edtReplaceWith.setTypeface(Typeface.DEFAULT_BOLD);
            m_edtReplaceWith.setTextSize(14);

            Button btnFindNext = (Button) anchorView.findViewById(R.id.btnFindNext);
            btnFindNext.setBackgroundResource(R.drawable.buttondlg);
            btnFindNext.setLines(1);
            btnFindNext.setTextColor(Color.WHITE);
            btnFindNext.setTextSize(14);
            Button btnReplace = (Button) anchorView.findViewById(R.id.btnReplace);
            btnReplace.setBackgroundResource(R.drawable.buttondlg);
            btnReplace.setLines(1);
            btnReplace.setTextColor(Color.WHITE);
            btnReplace.setTextSize(14);
            Button btnReplaceAll = (Button) anchorView.findViewById(R.id.btnReplaceAll);
            btnReplaceAll.setBackgroundResource(R.drawable.buttondlg);
            btnReplaceAll.setLines(1);
            btnReplaceAll.setTextColor(Color.WHITE);
            btnReplaceAll.setTextSize(14);
            Button btnClose = (Button) anchorView.findViewById(R.id.btnClose);
            btnClose.setBackgroundResource(R.drawable.buttondlg);
            btnClose.setLines(1);
            btnClose.setTextColor(Color.WHITE);
            btnClose.setTextSize(14);

            TextView txtLblFindWhat = (TextView) anchorView.findViewById(R.id.lblFindWhat);
            txtLblFindWhat.setLines(1);
            txtLblFindWhat.setTextColor(Color.WHITE);
            txtLblFindWhat.setTextSize(14);
            TextView txtLblReplaceWith = (TextView) anchorView.findViewById(R.id.lblReplaceWith);
            txtLblReplaceWith.setLines(1);
            txtLblReplaceWith.setTextColor(Color.WHITE);
            txtLblReplaceWith.setTextSize(14);

	        SigmaSize szSize = new SigmaSize(this);
	        szSize.resizeButtons(btnFindNext, btnReplace);
	        szSize.resizeButtons(btnReplaceAll, btnClose);

            btnFindNext.setOnClickListener(new View.OnClickListener() {
                // Find and Replace each keep their own search position, so using one does not move
                // the other.
                private int indexStart = 0;

                public void onClick(View v)
                {
	                try
	                {
		                String findwhat = m_edtFindwhat.getText().toString();
		                // An empty search string is ignored.
		                if (findwhat.equals(""))
	                        return;

	                    // doFind returns the position the next click continues from.
	                    indexStart = doFind(findwhat, indexStart);
		            }
	                catch (Throwable ignored)
		            {
	                }
                }
            });

            btnReplace.setOnClickListener(new View.OnClickListener() {
                private int indexStart = 0;
                public void onClick(View v)
                {
	                try
	                {
		                String findwhat = m_edtFindwhat.getText().toString();
		                if (findwhat.equals(""))
		                    return;
		                String replacewith = m_edtReplaceWith.getText().toString();

		                indexStart = doReplace(findwhat, indexStart, replacewith);
		            }
	                catch (Throwable ignored)
	                {
		            }
                }
            });

            btnReplaceAll.setOnClickListener(new View.OnClickListener() {
                private int indexStart = 0;
                public void onClick(View v)
                {
	                try
	                {
                        String findwhat = m_edtFindwhat.getText().toString();
                        if (findwhat.equals(""))
                            return;
                        String replacewith = m_edtReplaceWith.getText().toString();

                        // Replace All always starts from the beginning of the script.
                        indexStart = 0;
                        indexStart = doReplaceAll(findwhat, indexStart, replacewith);
                    }
	                catch (Throwable ignored)
                    {
                    }
                }
            });

            btnClose.setOnClickListener(new View.OnClickListener() {
                public void onClick (View v)
                {
	                // The dismiss listener also clears m_PopupWindow. Clearing it here as well
	                // keeps the field null even if dismiss throws.
	                if (m_PopupWindow != null)
		            {
	                    m_PopupWindow.dismiss();
			            m_PopupWindow = null;
		            }

                    setWindowShown(WINDOWSHOWN.NONE);
	            }
            });

            m_PopupWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
            m_PopupWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

            // Must be set before showAtLocation so the edit fields can take keyboard input.
            m_PopupWindow.setFocusable(true);

	        // Covers a dismiss by an outside touch, so the next call builds a fresh popup instead
	        // of reusing a closed one.
	        m_PopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
	            {
	                public void onDismiss()
	                {
	                    m_PopupWindow = null;
	                }
	            }
	        );

            // Dragging the dialog content moves the popup window.
            anchorView.setOnTouchListener(new View.OnTouchListener()
	            {
	                private float dx = 0, dy = 0, x = 0, y = 0;

	                @Override
	                public boolean onTouch (View v, MotionEvent event)
	                {
	                    final int action = event.getAction();
	                    switch (action)
	                    {
	                        case MotionEvent.ACTION_DOWN:
	                            // On touch down the offset between the popup position and the
	                            // finger is stored. On move the popup goes to finger plus offset.
	                            // With the popup at x=0 and a touch at rawX 150, dx is -150, so
	                            // moving the finger to 200 places the popup at 50. x and y start
	                            // at 0, matching the 0,0 offset given to showAtLocation.
	                            dx = x - event.getRawX();
	                            dy = y - event.getRawY();
	                            break;

	                        case MotionEvent.ACTION_MOVE:
	                            x = event.getRawX() + dx;
	                            y = event.getRawY() + dy;
	                            // -1 keeps the current width and height.
	                            m_PopupWindow.update((int) x, (int) y, -1, -1);
	                            break;
	                    }
	                    // Consuming every event keeps the MOVE events coming to this listener
	                    // during a drag.
	                    return true;
	                }
	            }
            );

            // A long press selects the whole field.
            m_edtFindwhat.setOnLongClickListener(new View.OnLongClickListener()
                                                     {
                                                         @Override
                                                         public boolean onLongClick (View v)
                                                         {
                                                             boolean bIsDone = false;
                                                             try
                                                             {
                                                                 m_edtFindwhat.setSelection(0, m_edtFindwhat.getText().toString().length());
                                                                 bIsDone = true;
                                                             }
                                                             catch (Throwable ignored)
                                                             {
                                                             }
                                                             // Returns false only if the selection failed, which
                                                             // leaves the default long-press handling in place.
                                                             return (bIsDone);
                                                         }
                                                     }
            );

            m_edtReplaceWith.setOnLongClickListener(new View.OnLongClickListener()
                                                     {
                                                         @Override
                                                         public boolean onLongClick (View v)
                                                         {
                                                             boolean bIsDone = false;
                                                             try
                                                             {
                                                                 m_edtReplaceWith.setSelection(0, m_edtReplaceWith.getText().toString().length());
                                                                 bIsDone = true;
                                                             }
                                                             catch (Throwable ignored)
                                                             {
                                                             }
                                                             return (bIsDone);
                                                         }
                                                     }
            );

            // Set before showing, so the catch below can reset it to NONE if showing fails.
            setWindowShown(WINDOWSHOWN.FIND);

            Drawable drawableX = getResources().getDrawable(R.drawable.dlgstyle);
            //noinspection deprecation
            m_PopupWindow.setBackgroundDrawable(drawableX);

	        m_PopupWindow.showAtLocation(m_edtScript, Gravity.TOP, 0, 0);

            m_edtFindwhat.requestFocus();
        }
        catch (Throwable e)
        {
            if (m_PopupWindow != null)
            {
                m_PopupWindow.dismiss();
                m_PopupWindow = null;
            }

	        setWindowShown(WINDOWSHOWN.NONE);
        }
    }

	/**
	 * Splits the height between the script and the output pane, or gives it all to the script when
	 * the output is hidden.
	 */
	public void setOutputVisibility (boolean bOutputVisible)
	{
	    if (bOutputVisible)
	    {
		    float fOutputHeight = OUTPUTHEIGHTV[0];
		    try
		    {
			    // A null setting or an ordinal past the array keeps the 0.2 default.
			    fOutputHeight = OUTPUTHEIGHTV[m_iOutputHeight.ordinal()];
		    }
		    catch (Throwable ignored)
		    {
		    }

		    // Keeps the output share between 0.2 and 0.6.
		    if (fOutputHeight < 0.20F)
		    {
			    fOutputHeight = 0.20F;
		    }
		    else if (fOutputHeight > 0.60F)
		    {
			    fOutputHeight = 0.60F;
		    }

		    try
		    {
		        m_edtScriptOutput.setVisibility (LinearLayout.VISIBLE);
				// Height 0 with weights lets LinearLayout split the space. With 0.4, the script
				// gets 0.6 of the height and the output 0.4.
				LinearLayout.LayoutParams paramsEdtScript = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0F - fOutputHeight);
				paramsEdtScript.setMargins(0, 0, 0, 0);
				m_edtScript.setLayoutParams(paramsEdtScript);
		    	LinearLayout.LayoutParams paramsEdtScriptOutput = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, 0, fOutputHeight);
		        paramsEdtScriptOutput.setMargins (0, 0, 0, 0);
		        m_edtScriptOutput.setLayoutParams(paramsEdtScriptOutput);
	        }
	        catch (Throwable ignored)
		    {
            }
	    }
	    else
	    {
		    try
		    {
		        // The script is given MATCH_PARENT and no weight.
		        m_edtScriptOutput.setVisibility (LinearLayout.INVISIBLE);
		        LinearLayout.LayoutParams paramsEdtScript = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		        paramsEdtScript.setMargins(0, 0, 0, 0);
		        m_edtScript.setLayoutParams(paramsEdtScript);
		    }
		    catch (Throwable ignored)
		    {
		    }
	    }
	}

	/**
	 * Asks about the current script before clearing it (m_iOpT 1) or before opening another file
	 * (m_iOpT 2). Any other value does nothing.
	 */
	public void saveScriptAlert (int m_iOpT)
	{
		SharedPreferences preferencesT;

		if (m_iOpT != 1 && m_iOpT != 2)
			return;

        try
		{
	        // The button pressed is passed to the dismiss listener through flags in these
	        // preferences. The listener runs on every dismiss, including back and an outside
	        // touch.
	        preferencesT = getSharedPreferences("Comet", Activity.MODE_PRIVATE);
	    	final SharedPreferences preferencesTT = preferencesT;
	    	final SharedPreferences.Editor editorT = preferencesT.edit();

			// An unnamed script longer than 10 characters gets the not-saved warning. Yes goes on
			// and discards it, No keeps it.
			if (getScriptFilename().equals("") && getScriptInput().length() > 10)
			{
				m_Alert = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

				m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_Alert.setContentView(R.layout.alertdlg);

				m_Alert.setCancelable(true);

				TextView txtMessage = (TextView) m_Alert.findViewById(R.id.txtMessage);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setSingleLine(false);
				txtMessage.setText(R.string.strScriptNotSavedWarning);

				Button btnYes = (Button) m_Alert.findViewById(R.id.btnYes);
				btnYes.setBackgroundResource(R.drawable.buttondlg);
				btnYes.setLines(1);
				btnYes.setTextColor(Color.WHITE);
				btnYes.setText(R.string.strYes);

				Button btnNo = (Button) m_Alert.findViewById(R.id.btnNo);
				btnNo.setBackgroundResource(R.drawable.buttondlg);
				btnNo.setLines(1);
				btnNo.setTextColor(Color.WHITE);
				btnNo.setText(R.string.strNo);

				SigmaSize szSize = new SigmaSize(this);
				szSize.resizeButtons(btnYes, btnNo);

				btnYes.setOnClickListener(new View.OnClickListener()
					{
						public void onClick (View v)
						{
							// Committed before dismiss, because dismissing runs the listener that
							// reads the flag.
							editorT.putBoolean("ScriptWindow_AlertResult",true);
							editorT.commit();

							if (m_Alert != null)
							{
								m_Alert.dismiss();
								m_Alert = null;
							}
						}
					}
				);

				btnNo.setOnClickListener(new View.OnClickListener()
					{
						public void onClick (View v)
					    {
							if (m_Alert != null)
							{
								m_Alert.dismiss();
								m_Alert = null;
							}
						}
					}
				);

				// Acts only if Yes set the flag. Cancelling or No leaves it false and nothing
				// changes.
				m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						m_Alert = null;

			            if (preferencesTT.getBoolean("ScriptWindow_AlertResult", false))
			            {
							if (m_iOpT == 1)
							{
								setScriptInput(" ");
								outputClear();
								setScriptFilename ("", false);
								if (m_UndoRedo != null)
									m_UndoRedo.clearHistory();
							}
							else if (m_iOpT == 2)
							{
								setAutoRunOpen (false);
								showOpenFile();
							}

							// Marks the editor unmodified once the script is cleared or the open
							// dialog is shown.
							m_edtScript.setModified(false);
						}
					}
				}
				);

				int iwidthDlg = SigmaApp.calcDialogWidth (txtMessage, btnYes, btnNo);

				// Cleared before the dialog shows, so a true left by an earlier prompt cannot
				// trigger the action.
				editorT.putBoolean("ScriptWindow_AlertResult", false);
				editorT.commit();

				final WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
				lp.width = iwidthDlg;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
				m_Alert.getWindow().setGravity(Gravity.CENTER);
				m_Alert.show();
				// An outside touch cancels like No, because neither flag is set.
				m_Alert.setCanceledOnTouchOutside(true);
			}
			else
			{
				// Scripts under 10 characters are cleared or replaced without asking. An unnamed
				// script of exactly 10 characters reaches the save question below.
				if (getScriptInput().length() < 10)
				{
					if (m_iOpT == 1)
					{
						setScriptInput(" ");
						outputClear();
						setScriptFilename ("", false);
						if (m_UndoRedo != null)
							m_UndoRedo.clearHistory();
					}
					else if (m_iOpT == 2)
					{
						setAutoRunOpen (false);
						showOpenFile();
					}
					return;
				}
				else
				{
					m_Alert = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

					m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
					m_Alert.setContentView(R.layout.alertdlg);

					m_Alert.setCancelable(true);

					TextView txtMessage = (TextView) m_Alert.findViewById(R.id.txtMessage);
					txtMessage.setTextColor(Color.WHITE);
					txtMessage.setSingleLine(false);
					txtMessage.setText(R.string.strSaveScriptQuestion);

					Button btnYes = (Button) m_Alert.findViewById(R.id.btnYes);
					btnYes.setBackgroundResource(R.drawable.buttondlg);
					btnYes.setLines(1);
					btnYes.setTextColor(Color.WHITE);
					btnYes.setText(R.string.strYes);

					Button btnNo = (Button) m_Alert.findViewById(R.id.btnNo);
					btnNo.setBackgroundResource(R.drawable.buttondlg);
					btnNo.setLines(1);
					btnNo.setTextColor(Color.WHITE);
					btnNo.setText(R.string.strNo);

					SigmaSize szSize = new SigmaSize(this);
					szSize.resizeButtons(btnYes, btnNo);

					btnYes.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							editorT.putBoolean("ScriptWindow_AlertResult", true);
							editorT.commit();

							if (m_Alert != null) {
								m_Alert.dismiss();
								m_Alert = null;
							}
						}
					}
					);

					btnNo.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
							// No saves the script first and then goes on.
							editorT.putBoolean("ScriptWindow_ChangeScript", true);
							editorT.commit();

							if (m_Alert != null) {
								m_Alert.dismiss();
								m_Alert = null;
							}
						}
					}
					);

					m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							m_Alert = null;

							// AlertResult (Yes) goes on without saving. ChangeScript (No) saves
							// under the current filename first. If neither is set, as on cancel,
							// nothing happens.
							if (preferencesTT.getBoolean("ScriptWindow_AlertResult", false))
							{
								if (m_iOpT == 1)
								{
									setScriptInput(" ");
									outputClear();
									setScriptFilename("", false);
									if (m_UndoRedo != null)
										m_UndoRedo.clearHistory();
								}
								else if (m_iOpT == 2)
								{
									setAutoRunOpen (false);
									showOpenFile();
								}
							}
							else if (preferencesTT.getBoolean("ScriptWindow_ChangeScript", false))
							{
								saveScript(getScriptFilename(), false);
								if (m_iOpT == 1)
								{
									setScriptInput(" ");
									outputClear();
									setScriptFilename("", false);
									if (m_UndoRedo != null)
										m_UndoRedo.clearHistory();
								}
								else if (m_iOpT == 2)
								{
									setAutoRunOpen (false);
									showOpenFile();
								}
							}
						}
					}
					);

					int iwidthDlg = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);

					// Both flags are cleared before showing, so only this dialog's button decides
					// the outcome.
					editorT.putBoolean("ScriptWindow_AlertResult", false);
					editorT.putBoolean("ScriptWindow_ChangeScript", false);
					editorT.commit();

					final WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
					lp.width = iwidthDlg;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
					m_Alert.getWindow().setGravity(Gravity.CENTER);
					m_Alert.show();
					m_Alert.setCanceledOnTouchOutside(true);
				}
			}
        }
        catch (Throwable ignored)
		{
        }
	}
}
