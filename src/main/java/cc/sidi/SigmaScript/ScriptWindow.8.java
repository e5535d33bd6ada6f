package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Debug;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import java.util.List;

//-----------------------------------------------------------------------------
public class ScriptWindow extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener
{
    private Dialog m_Dialog;
    private Dialog m_Alert;

    private ScriptEdit m_edtScript;
    private ScriptOutput m_edtScriptOutput;
    private SigmaUndoRedo m_UndoRedo;

    private List<String> m_listSnippets;
    private List<String> m_listSamples;


    //-----------------------------------------------------------------------------
    private enum WINDOWSHOWN {NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, SETTINGS, SETTINGSOUTPUT, RUNMODE, DROID_INPUT, DROID_ALERT, DROID_DISP, RECENTFILES, FIND}

    //-----------------------------------------------------------------------------
    public void openScriptFile(String strFilenameT)
    {
        try
         {
            // An unmodified script is replaced without any prompt.
            if (m_edtScript.isModified() == false)
            {
                openScript(strFilenameT);
                return;
            }

            // An unnamed script longer than 10 characters gets a discard warning with no save
            // option, since there is no filename to save under.
            boolean bAskSave = (getScriptFilename().equals("") == true && getScriptInput().length() > 10);
            if (bAskSave == true)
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

                SigmaSize szUIT = new SigmaSize(this);
                szUIT.resizeButtons(btnYes, btnNo);

                btnYes.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
                {
                    if (m_Alert != null)
                    {
                        m_Alert.dismiss();
                        m_Alert = null;
                    }

                    openScript(strFilenameT);
                }});
                btnNo.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
                {
                    if (m_Alert != null)
                    {
                        m_Alert.dismiss();
                        m_Alert = null;
                    }
                }});

                // Clears the field on every dismissal, including back and outside touches, so a
                // later prompt starts from null.
                m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface arg0)
                     {
                        m_Alert = null;
                     }
                });

                int iDlgWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);

                WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
                lp.width = iDlgWidth;
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
                // 17 is Gravity.CENTER, centring the prompt on screen.
                m_Alert.getWindow().setGravity(17);

                m_Alert.show();
                // Called after show, so a touch outside the prompt cancels it like No.
                m_Alert.setCanceledOnTouchOutside(true);
                return;
            } else if (getScriptInput().length() < 10)
            {
                openScript(strFilenameT);
                return;
            }

            // Reached only for a modified script of at least 10 characters; Yes saves under the
            // current filename before opening, No opens without saving.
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

            SigmaSize szUIT = new SigmaSize(this);
            szUIT.resizeButtons(btnYes, btnNo);

            btnYes.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
            {
                if (m_Alert != null)
                {
                    m_Alert.dismiss();
                    m_Alert = null;
                }

                saveScript(getScriptFilename(), false);
                openScript(strFilenameT);
            }});
            btnNo.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
            {
                if (m_Alert != null)
                {
                    m_Alert.dismiss();
                    m_Alert = null;
                }

                openScript(strFilenameT);
            }});

            m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface arg0)
                 {
                    m_Alert = null;
                 }
            });

            int iDlgWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);

            WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
            lp.width = iDlgWidth;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
            m_Alert.getWindow().setGravity(17);

            m_Alert.show();
            // Exceptions are swallowed; on failure no file is opened and nothing is reported.
            m_Alert.setCanceledOnTouchOutside(true);
        } catch (Throwable e)
        {
        }
    }
    //-----------------------------------------------------------------------------
    public double[] getUsedMemory()
    {
        try
         {
            Debug.MemoryInfo memInfoT = new Debug.MemoryInfo();
            android.os.Debug.getMemoryInfo(memInfoT);
	        // Debug.MemoryInfo reports kilobytes; dividing by 1024.0 gives megabytes, e.g. 51200
	        // KB becomes 50.0. The order is PSS, private dirty, shared dirty.
	        return (new double[]{(memInfoT.getTotalPss()/1024.0), (memInfoT.getTotalPrivateDirty()/1024.0), (memInfoT.getTotalSharedDirty()/1024.0)});
        } catch (Throwable thr)
        {
        }
	    // Reached only when the memory query throws; callers must handle null.
	    return null;
    }
    //-----------------------------------------------------------------------------
    public void showSnippets()
    {
        try
         {
            // Only one option dialog at a time; a second request is ignored while one is showing.
            if (m_Dialog != null && m_Dialog.isShowing()) return;

            // Focus moves to the output view before the dialog opens, leaving the editor unfocused
            // while the list is up.
            m_edtScriptOutput.requestFocus();

            createDialog(false);
            // createDialog can leave m_Dialog null, in which case nothing is shown.
            if (m_Dialog == null) return;

            // The selection is captured before the dialog takes focus and restored on pick, so the
            // snippet goes where the caret was.
            final int iSelectionStart = m_edtScript.getSelectionStart(), iSelectionEnd = m_edtScript.getSelectionEnd();

            // requestWindowFeature must come before setContentView or Android throws.
            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.sigmaopt);
            m_Dialog.setCancelable(true);

            TextView txtTitle = (TextView) m_Dialog.findViewById(R.id.txtTitle);
            txtTitle.setTextColor(Color.WHITE);
            txtTitle.setSingleLine(false);
            txtTitle.setText(R.string.strScriptSnippetsLong);

            ListView lstMenu = (ListView) m_Dialog.findViewById(R.id.listOpt);
            MenuAdapter menuAdapter;

            menuAdapter = new MenuAdapter(this, R.layout.listrow_menu, m_listSnippets);
            lstMenu.setAdapter(menuAdapter);
            lstMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            lstMenu.setScrollingCacheEnabled(false);

            lstMenu.setClickable(true);
            lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> listView, View itemView, int iPos, long iRowId)
                {
                    m_Dialog.dismiss();
                    m_Dialog = null;
                    setWindowShown(WINDOWSHOWN.NONE);

                    m_edtScript.setSelection(iSelectionStart, iSelectionEnd);
                    m_edtScript.insertText(getScriptSnippet(iPos).toString(), true);
                }
            });
            menuAdapter.initStatus(m_listSnippets.size());

            WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
            // The wider of the list and the title sets the dialog width so neither is clipped.
            lp.width = Math.max(SigmaApp.calcDialogWidth(lstMenu), SigmaApp.calcDialogWidth(txtTitle));
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
            m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);

            // Nulling here also covers dismissals that bypass the button and item handlers.
            m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface arg0)
                 {
                    m_Dialog = null;
                 }
            });
            // Back or an outside touch resets the shown-window state here; an item pick resets it
            // in its own handler.
            m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg0)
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
         } catch (Throwable thr)
        {
            // Any failure tears down a half-built dialog and resets the shown-window state, so the
            // next request is not blocked by the isShowing check.
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }

            setWindowShown(WINDOWSHOWN.NONE);
        }
    }
    //-----------------------------------------------------------------------------
    public void showSamples()
    {
        try
         {
            // The unsaved warning appears only for a modified script longer than 10 characters;
            // otherwise samples open directly.
            if (m_edtScript.isModified() == true && getScriptInput().length() > 10)
            {
                final SharedPreferences prefsT = getSharedPreferences("Comet", MODE_PRIVATE);
                final SharedPreferences.Editor editorT = prefsT.edit();

                m_Alert = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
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

                SigmaSize szUIT = new SigmaSize(ScriptWindow.this);
                szUIT.resizeButtons(btnYes, btnNo);

                btnYes.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
                {
                    // commit writes synchronously, so the flag is already set when dismiss below
                    // triggers onDismiss.
                    editorT.putBoolean("ScriptWindow_AlertResult", true);
                    editorT.commit();

                    if (m_Alert != null)
                    {
                        m_Alert.dismiss();
                        m_Alert = null;
                    }
                }});
                btnNo.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
                 {
                    if (m_Alert != null)
                    {
                        m_Alert.dismiss();
                        m_Alert = null;
                    }
                 }
                });

                m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface arg0)
                     {
                        m_Alert = null;

                        // Samples open from here, not from the Yes handler, so they appear only
                        // after the warning is gone and m_Alert is null.
                        if (prefsT.getBoolean("ScriptWindow_AlertResult", false) == true)
                            doShowSamples();
                     }
                });

                int iDlgWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);

                // The flag is reset before the dialog shows, so closing it by No, back or an
                // outside touch leaves it false and no samples open.
                editorT.putBoolean("ScriptWindow_AlertResult", false);
                editorT.commit();

                WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
                lp.width = iDlgWidth;
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
                m_Alert.getWindow().setGravity(17);

                m_Alert.show();
                m_Alert.setCanceledOnTouchOutside(true);
                return;
            }

            doShowSamples();
         } catch (Throwable thr)
        {
            // Only m_Dialog is cleaned up here; the warning uses m_Alert, which its own dismiss
            // listener clears.
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }

            setWindowShown(WINDOWSHOWN.NONE);
        }
    }
    //-----------------------------------------------------------------------------
    public void doShowSamples()
    {
        try
         {
            // Reached directly or from the warning's dismiss listener; a dialog already showing
            // blocks a second one.
            if (m_Dialog != null && m_Dialog.isShowing()) return;

            m_edtScriptOutput.requestFocus();

            createDialog(false);
            if (m_Dialog == null) return;

            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.sigmaopt);
            m_Dialog.setCancelable(true);

            TextView txtTitle = (TextView) m_Dialog.findViewById(R.id.txtTitle);
            txtTitle.setTextColor(Color.WHITE);
            txtTitle.setSingleLine(false);
            txtTitle.setText(R.string.strScriptSamplesLong);

            ListView lstMenu = (ListView) m_Dialog.findViewById(R.id.listOpt);
            MenuAdapter menuAdapter;

            menuAdapter = new MenuAdapter(this, R.layout.listrow_menu, m_listSamples);
            lstMenu.setAdapter(menuAdapter);
            lstMenu.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

            lstMenu.setScrollingCacheEnabled(false);

            lstMenu.setClickable(true);
            lstMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> listView, View itemView, int iPos, long iRowId)
                {
                    // Dismissed and cleared before the text is replaced so the editor is not
                    // covered by the list while it updates.
                    m_Dialog.dismiss();
                    m_Dialog = null;
                    setWindowShown(WINDOWSHOWN.NONE);

                    // The sample is left without a filename, as a new unsaved script.
                    setScriptFilename("", false);
                    m_edtScript.selectAll();
                    // getSelectionStart is -1 when the editor has no selection; the whole text is
                    // replaced only when selectAll produced a valid range.
                    if (m_edtScript.getSelectionStart() >= 0) m_edtScript.getText().replace(m_edtScript.getSelectionStart(), m_edtScript.getSelectionEnd(), getScriptSample(iPos));
                    m_edtScript.setSelection(m_edtScript.getSelectionEnd(), m_edtScript.getSelectionEnd());
                    setScriptInput(m_edtScript.getText().toString());
                    outputClear();
                    m_edtScript.reinitUI();

                    // Cleared after the text change, so a freshly loaded sample counts as
                    // unmodified and will not trigger the unsaved warnings.
                    m_edtScript.setModified(false);
                    // Undo history is cleared so undo cannot step back into the previous script.
                    if (m_UndoRedo != null) m_UndoRedo.clearHistory();
                }
            });
            menuAdapter.initStatus(m_listSamples.size());

            WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
            // Width follows the wider of list and title, as in the snippets dialog.
            lp.width = Math.max(SigmaApp.calcDialogWidth(lstMenu), SigmaApp.calcDialogWidth(txtTitle));
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) lp);
            m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);

            m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface arg0)
                 {
                    m_Dialog = null;
                 }
            });
            // Back or an outside touch resets the shown-window state; the pick handler does so
            // itself.
            m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg0)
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
         } catch (Throwable thr)
        {
            // Failure cleanup matches the snippets dialog so the isShowing guard does not block
            // later requests.
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }

            setWindowShown(WINDOWSHOWN.NONE);
        }
    }
}
