package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import java.util.Locale;

/**
 * Activity hosting the script editor. It handles the Open, Save, Snippets and Run buttons and the
 * find popup.
 */
public class ScriptWindow extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {
    /**
     * Which overlay is currently shown; NONE when there is none.
     */
    private enum WINDOWSHOWN { NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, SETTINGS, SETTINGSOUTPUT, RUNMODE, DROID_INPUT, DROID_ALERT, DROID_DISP, RECENTFILES, FIND }

    private Dialog m_Alert;

    private PopupWindow m_PopupWindow;

    //region UI variables
    private ScriptEdit m_edtScript;
    //endregion

    private EditText m_edtFindwhat;

    /**
     * Script execution stopping is strange sometimes - in these cases re-invoke the StopService.
     * Also re-send the message just in case.
     */
    private int m_iStopRetry;

    // Intent of the managed service, kept to be able to stop it from here.
    private Intent m_Intent;

    /**
     * Dispatches on the view id; ids not listed here are ignored.
     */
    @Override // called from OnClickListener
    public void onClick(final View v) {

        if (R.id.btnOpen == v.getId()) {
            // An unmodified script opens the file chooser directly; otherwise saving is offered
            // first.
            if (!m_edtScript.isModified()) {
                setAutoRunOpen(false);
                showOpenFile();
            } else
                saveScriptAlert(2);
            return;
        }

        if (R.id.btnSave == v.getId()) {
            String mszFilename = getScriptFilename();

            // On Android 10+ a stored URI may have lost its permission; treat it as no file.
            if ( Build.VERSION.SDK_INT >= 29 && !SigmaApp.isUriValid(this, Uri.parse(mszFilename)) )
                mszFilename = "";

            if (mszFilename.equals(""))
                showSelectFile();
            else
                saveScript(mszFilename, true);
            return;
        }

        if (R.id.btnSnippets == v.getId()) {
            showSnippets();
            return;
        }

        if (R.id.btnRun == v.getId()) {
            try {
                if (isRunning()) {
                    // if the dialogue is already displayed, don't draw over it
                    if (m_Alert != null)
                        if (m_Alert.isShowing())
                            return;
                    m_Alert = null;
                    try {
                        m_Alert = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                        m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        m_Alert.setContentView(R.layout.alertdlg);
                        m_Alert.setCancelable(true);
                        TextView txtMessage = (TextView) m_Alert.findViewById(R.id.txtMessage);
                        txtMessage.setTextColor(Color.WHITE);
                        txtMessage.setSingleLine(false);
                        txtMessage.setText(R.string.strStopScriptConfirm);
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
                        SigmaSize sz = new SigmaSize(this);
                        sz.resizeButtons(btnYes, btnNo);
                        btnYes.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                m_iStopRetry++;
                                // Presses of Yes are counted across dialogs, and the count is
                                // reset only here. The first two presses only set the flag and
                                // send the Stop message. The third also calls stopService with the
                                // stored intent, if there is one, and starts the count again.
                                if (m_iStopRetry >= 3) {
                                    m_iStopRetry = 0;
                                    if (m_Intent != null)
                                        stopService(m_Intent);
                                    if (m_Alert != null) {
                                        m_Alert.dismiss();
                                        m_Alert = null;
                                    }
                                }
                                // commit() writes synchronously, so the stop flag is stored before
                                // the Stop message below is sent. This runs on every press of Yes,
                                // including the third.
                                SharedPreferences prefs = getSharedPreferences("Comet", MODE_PRIVATE);
                                SharedPreferences.Editor prefedit = prefs.edit();
                                prefedit.putBoolean("ScriptService_StopIt", true);
                                prefedit.commit();
                                String[] key = {"ScriptWindow_Action"};
                                String[] value = {"Stop"};
                                sendMessage(key, value);
                                if (m_Alert != null) {
                                    m_Alert.dismiss();
                                    m_Alert = null;
                                }
                            }
                        });
                        btnNo.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (m_Alert != null) {
                                    m_Alert.dismiss();
                                    m_Alert = null;
                                }
                            }
                        });
                        // Clears the field on every kind of dismissal, including Back and a touch
                        // outside. This lets the next Run press build a fresh dialog instead of
                        // returning early.
                        m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                m_Alert = null;
                            }
                        });
                        int iDlgWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);
                        WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
                        lp.width = iDlgWidth;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
                        m_Alert.getWindow().setGravity(Gravity.CENTER);
                        m_Alert.show();
                        // Applied after show(); a touch outside then dismisses the dialog, which
                        // clears m_Alert through the dismiss listener.
                        m_Alert.setCanceledOnTouchOutside(true);
                    } catch (Throwable t) {
                        if (m_Alert != null) {
                            m_Alert.dismiss();
                            m_Alert = null;
                        }
                    }
                } else
                    runScript();
            } catch (Throwable t) {}
            return;
        }
    }

    /**
     * Mode 3: replace every occurrence.
     */
    public int doReplaceAll(String s, int iIndex, String sReplaceWith ) {
        return doFindReplace(s, iIndex, sReplaceWith, 3);
    }

    /**
     * Mode 2: replace the next occurrence only.
     */
    public int doReplace(String s, int iIndex, String sReplaceWith ) {
        return doFindReplace(s, iIndex, sReplaceWith, 2);
    }

    /**
     * Mode 1: find only.
     */
    public int doFind(String s, int iIndex ) {
        return doFindReplace(s, iIndex, null, 1);
    }

    /**
     * @param  s: this string will be used.
     * @param  iMode: 1 -> find, 2 -> replace, 3 - replace all
     * @return the new start index for the next find.
     * Find routine.
     */
    public int doFindReplace(String s, int iIndex, String sReplaceWith, int iMode) {
        int iNewIndex = iIndex;
        // Works only while the find popup is open; otherwise the index is returned unchanged.
        if ( m_PopupWindow == null) return iNewIndex;
        try {
            if (s.equals("")) return iNewIndex;
            String scriptString=m_edtScript.getText().toString();
            int iLength=scriptString.length();
            int iFind = s.length();
            // Scripts shorter than 32 characters are never searched; the caller gets its own index
            // back.
            if (scriptString.isEmpty() || iLength < 32) return iNewIndex;
            if (iFind < 1 || iLength < iFind) return iNewIndex;
            // Wraps to the start when no match could fit after iIndex. Example: with length 100
            // and a 5-character search, iIndex 96 is past the last possible start of 95, so the
            // search restarts at 0.
            if (iIndex > (iLength -iFind)) {
                iIndex = 0;
                iNewIndex = 0;
            }
            // The caret moves to iIndex even when nothing is found after it.
            m_edtScript.setSelection(iIndex,iIndex);
            String sScan = scriptString.substring(iIndex);
            if (sScan.contains(s)) {
                int iFoundAt = sScan.indexOf(s);
                m_edtScript.requestFocus();
                m_edtScript.setSelection( iIndex + iFoundAt, iIndex + iFoundAt + s.length() );
                // Returns the offset just past the match. Example: with iIndex 10, a match at
                // offset 4 in sScan and a 3-character search, the selection is 14..17 and 17 is
                // returned.
                iNewIndex = iIndex + iFoundAt + iFind;
                setFindwhat(s);
                if ( 2 == iMode || 3 == iMode ) {
                    int iFoundStart = m_edtScript.getSelectionStart();
                    int iFoundEnd = m_edtScript.getSelectionEnd();
                    // Replaces only if the current selection still holds exactly the searched
                    // text.
                    if ( iFoundEnd  >= iFoundStart + iFind - 1 ) {
                        String scriptString2Replace = scriptString.substring(iFoundStart, iFoundEnd);
                        if ( scriptString2Replace.equals(s) ) {
                           if ( 2 == iMode )
                               m_edtScript.getText().replace(iFoundStart, iFoundEnd, sReplaceWith, 0, sReplaceWith.length());
                           else if ( 3 == iMode ) {
                               // Replaces every occurrence in the whole script, including those
                               // before iIndex. The returned index still refers to the text as it
                               // was before replacing.
                               scriptString = scriptString.replace(s, sReplaceWith);
                               m_edtScript.setContent(scriptString);
                               SigmaApp.showMessage(this, String.format(Locale.getDefault(), getResources().getString(R.string.streReplaceAllFormat), s, sReplaceWith), false, false, Gravity.CENTER);
                           };
                           setReplaceWith(sReplaceWith);
                        }
                    }
                }
                return iNewIndex;
            } else {
                // not found after the index: search again from the beginning
                iNewIndex = 0;
                sScan = scriptString.substring(0);
                if (sScan.contains(s)) {
                    int iFoundAt = sScan.indexOf(s);
                    m_edtScript.requestFocus();
                    m_edtScript.setSelection( iFoundAt, iFoundAt + s.length() );
                    iNewIndex = iFoundAt + iFind ;
                    setFindwhat(s);
                    if ( 2 == iMode ) {
                        int iFoundStart = m_edtScript.getSelectionStart();
                        int iFoundEnd = m_edtScript.getSelectionEnd();
                        if ( iFoundEnd  >= iFoundStart + iFind - 1 ) {
                            String scriptString2Replace = scriptString.substring(iFoundStart, iFoundEnd);
                            if ( scriptString2Replace.equals(s) ) {
                                m_edtScript.getText().replace(iFoundStart, iFoundEnd, sReplaceWith, 0, sReplaceWith.length());
                                setReplaceWith(sReplaceWith);
                            }
                        }
                    }
                } else {
                    // The search text is not in the script at all; a message is shown and 0 is
                    // returned.
                    SigmaApp.showMessage(this, String.format(Locale.getDefault(), getResources().getString(R.string.strFindNotFoundFormat), s), false, false, Gravity.CENTER);
                }
                return iNewIndex;
            }
        } catch (Throwable t) {}
        // Reached only after an exception; the find popup is closed and the shown-window state
        // reset.
        if (m_PopupWindow != null) {
            m_PopupWindow.dismiss();
            m_PopupWindow=null;
            setWindowShown(WINDOWSHOWN.NONE);
        }
        return iNewIndex;
    }

    public void showFindDialog() {
        try {
            // A popup that is still showing is closed before a new one replaces the field.
            if ( m_PopupWindow != null )
                if ( m_PopupWindow.isShowing() ) {
                    m_PopupWindow.dismiss();
                    m_PopupWindow=null;
                }

            String scriptString=m_edtScript.getText().toString();
            int iLength=scriptString.length();
            // The find dialog does not open for scripts shorter than 20 characters.
            if (scriptString.isEmpty() || iLength < 20) return;
            String sFindwhat = getFindwhat();
            try {
                m_PopupWindow = new PopupWindow(this);
            } catch (Throwable t) {
                return;
            }
            try {
                View layout = this.getLayoutInflater().inflate(R.layout.finddlg, null);
                m_PopupWindow.setContentView(layout);
                m_PopupWindow.setFocusable(false);
                m_PopupWindow.setOutsideTouchable(true);
                m_PopupWindow.setAnimationStyle(-1);
                m_edtFindwhat = (EditText) layout.findViewById(R.id.edtFindWhat);
                m_edtFindwhat.setBackgroundResource(R.drawable.inputstyle);
                m_edtFindwhat.setTextColor(Color.WHITE);
                m_edtFindwhat.setText( sFindwhat );
                m_edtFindwhat.setSelection(0,m_edtFindwhat.getText().length());
                Typeface tf = Typeface.DEFAULT_BOLD;
                m_edtFindwhat.setTypeface(tf);
                m_edtFindwhat.setTextSize(14);
                Button btnFindNext = (Button) layout.findViewById(R.id.btnFindNext);
                btnFindNext.setBackgroundResource(R.drawable.buttondlg);
                btnFindNext.setLines(1);
                btnFindNext.setTextColor(Color.WHITE);
                btnFindNext.setTextSize(14);

                Button btnClose = (Button) layout.findViewById(R.id.btnClose);
                btnClose.setBackgroundResource(R.drawable.buttondlg);
                btnClose.setLines(1);
                btnClose.setTextColor(Color.WHITE);
                btnClose.setTextSize(14);
                TextView lblFindDlg = (TextView) layout.findViewById(R.id.lblFindDlg);
                lblFindDlg.setLines(1);
                lblFindDlg.setTextColor(Color.WHITE);
                lblFindDlg.setTextSize(14);
                SigmaSize sz = new SigmaSize(this);
                sz.resizeButtons(btnFindNext,btnClose);

                btnFindNext.setOnClickListener(new View.OnClickListener() {
                    // Each opened find dialog has its own listener, so every dialog starts at 0.
                    // Each press continues from the index that the previous doFind returned.
                    private int iIndex = 0;
                    public void onClick(View v) {
                        try {
                            String s = m_edtFindwhat.getText().toString();
                            if (s.equals("")) return;
                            iIndex = doFind( s, iIndex );
                        } catch (Throwable t) {}
                    }
                });
                btnClose.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (m_PopupWindow != null) {
                            m_PopupWindow.dismiss();
                            m_PopupWindow = null;
                        }
                        setWindowShown(WINDOWSHOWN.NONE);
                    }
                });
                m_PopupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                m_PopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                m_PopupWindow.setFocusable(true);
                // Clearing the field on dismissal, for example after a touch outside, makes
                // doFindReplace return without searching.
                m_PopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        m_PopupWindow = null;
                    }
                });
                // lets the find dialog be dragged around
                layout.setOnTouchListener(new View.OnTouchListener() {
                    // x and y start at 0, matching the showAtLocation offset, and then track where
                    // the popup was last moved.
                    private float dx = 0;
                    private float dy = 0;
                    private float x = 0;
                    private float y = 0;
                    @Override
                     public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                // Stores the offset from the finger to the popup position, so the
                                // popup does not jump to the finger when a drag starts.
                                dx = x - event.getRawX();
                                dy = y - event.getRawY();
                                break;
                            }
                            case MotionEvent.ACTION_MOVE: {
                                x = event.getRawX() + dx;
                                y = event.getRawY() + dy;
                                // A width and height of -1 keep the popup's current size.
                                m_PopupWindow.update((int)x, (int)y, -1, -1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // All touches on the layout are consumed.
                        return true;
                    }
                });
                // A long press selects the whole search text; it returns true only when selecting
                // succeeded.
                m_edtFindwhat.setOnLongClickListener (new View.OnLongClickListener()  {
                    @Override
                    public boolean onLongClick (View v) {
                        boolean b = false;
                        try {
                            String sFindwhat = m_edtFindwhat.getText().toString();
                            m_edtFindwhat.setSelection(0,sFindwhat.length());
                            b = true;
                        } catch (Throwable t) {}
                        return b;
                    }
                });
                // The state is set to FIND before showing; each failure path below resets it to
                // NONE.
                setWindowShown(WINDOWSHOWN.FIND);
                Drawable dlgStyle = getResources().getDrawable(R.drawable.dlgstyle);
                m_PopupWindow.setBackgroundDrawable(dlgStyle);
                m_PopupWindow.showAtLocation(m_edtScript, Gravity.TOP, 0, 0);
                m_edtFindwhat.requestFocus();
            } catch (Throwable t) {
                if (m_PopupWindow != null) {
                    m_PopupWindow.dismiss();
                    m_PopupWindow = null;
                }
                setWindowShown(WINDOWSHOWN.NONE);
            }
        } catch (Throwable t) {
            if (m_PopupWindow != null) {
                m_PopupWindow.dismiss();
                m_PopupWindow = null;
            }
            setWindowShown(WINDOWSHOWN.NONE);
        }
    }
}
