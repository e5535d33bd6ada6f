package cc.sidi.SigmaScript;

import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class ScriptWindow extends Activity implements OnClickListener, OnLongClickListener, OnFocusChangeListener
{
    /**
     * A single dialog slot shared by all dialogs here. It is null whenever no dialog is held.
     */
    private Dialog m_Dialog = null;
    private EditText m_edtFilename = null;

    private CheckBox m_checkShowLinesNumber = null;
    private CheckBox m_checkShowGrid = null;
    private CheckBox m_checkPrintRunTime = null;
    private CheckBox m_checkShowCursor = null;
    private CheckBox m_checkAutoclean = null;

    private ScriptEdit m_edtScript = null;
    private ScriptOutput m_edtScriptOutput = null;

    /**
     * Set by a long press on the autorun button and read by the click that follows it.
     */
    private boolean m_bFromLongClick = false;

    /**
     * Tracks which window is on screen through setWindowShown. Every close path in this class
     * resets it to NONE.
     */
    private enum WINDOWSHOWN
    {
        NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, SETTINGS, SETTINGSOUTPUT, RUNMODE, DROID_INPUT, DROID_ALERT,
        DROID_DISP, RECENTFILES, FIND
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only accepted results that carry data are handled. A cancelled picker, or any exception
        // thrown here, is ignored without a message.
        if (resultCode == RESULT_OK)
            if (data != null)
                try
                {
                    // Request codes: 42 comes from showSelectFile (save to a new document), 41
                    // from showOpenFile (open or set autorun), and 43 from showOpenModule (copy a
                    // module). For 40 the grant is only kept and nothing else happens.
                    if (requestCode == 42)
                    {
                        Uri uri = data.getData();
                        // The persistable grant keeps read and write access to the URI after the
                        // app restarts. Without it, a saved or autorun URI could not be reopened
                        // later.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        saveScript(uri.toString(), true);
                    }
                    else if (requestCode == 41)
                    {
                        Uri uri = data.getData();
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // Autorun mode only stores the chosen URI and shows a message. The script
                        // is not loaded into the editor.
                        if (getAutoRunOpen())
                        {
                            setAutorunFilename(uri.toString());
                            SigmaApp.showMessage(this, getResources().getString(R.string.strScriptAutorunSet),
                                    false);
                        }
                        else
                            openScript(uri.toString());
                    }
                    else if (requestCode == 40)
                    {
                        Uri uri = data.getData();
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    else if (requestCode == 43)
                    {
                        Uri uri = data.getData();
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        String strFileName = getScriptShortFilename(uri.toString());
                        // The picker accepts any type, so the extension check is the only filter
                        // for modules. Any name not ending in one of these suffixes is rejected
                        // before anything is written.
                        if (!strFileName.endsWith(".lua") && !strFileName.endsWith(".so") &&
                                !strFileName.endsWith(".txt") && !strFileName.endsWith(".dat") &&
                                !strFileName.endsWith(".sqlite") && !strFileName.endsWith(".solisdb"))
                        {
                            SigmaApp.showMessage(
                                    this, getResources().getString(R.string.strModuleNotSelectedExt), true, true);
                            return;
                        }

                        InputStream in = getContentResolver().openInputStream(uri);
                        // The module goes into SigmaApp.APPDIR under its short name. An existing
                        // file with the same name is overwritten, because of TRUNCATE_EXISTING.
                        OutputStream out = Files
                                .newOutputStream(new File(SigmaApp.APPDIR + strFileName).toPath(), CREATE, WRITE,
                                        TRUNCATE_EXISTING);

                        int ret = copyModule(in, out);

                        // A count of zero or less is reported as "not selected". A positive count
                        // is shown with the file name in the success message.
                        if (ret <= 0)
                        {
                            SigmaApp.showMessage(
                                    this, getResources().getString(R.string.strModuleNotSelected), true, true);
                            return;
                        }

                        SigmaApp.showMessage(this,
                                String.format(getResources().getString(R.string.strModuleSelectedFmt), strFileName,
                                        ret), true, false);
                    }
                }
                catch (Throwable tr)
                {}
    }

    public void showOpenFile()
    {
        try
        {
            // The picker accepts any type. The chosen URI is handled in onActivityResult under
            // request 41.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, 41);
        }
        catch (Throwable tr)
        {}
    }

    public void showOpenModule()
    {
        try
        {
            // The picker accepts any type. The extension check for modules happens in
            // onActivityResult under request 43.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, 43);
        }
        catch (Throwable tr)
        {}
    }

    private void createDialog()
    {
        createDialog(true);
    }

    /**
     * bTheme false selects the translucent no-title platform theme instead of the app dialog
     * theme.
     */
    private void createDialog(boolean bTheme)
    {
        try
        {
            // Only one dialog is held at a time, so any existing one is dismissed before a new one
            // replaces it.
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }
            m_Dialog = new Dialog(this, bTheme ? R.style.dialogTheme : android.R.style.Theme_Translucent_NoTitleBar);
        }
        catch (Throwable tr)
        {
            // If creation fails, m_Dialog stays null. Every caller checks for null and returns.
            m_Dialog = null;
        }
    }

    public void showSelectFile()
    {
        try
        {
            // The user names and places a new document. Its URI is saved to under request 42.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, 42);
        }
        catch (Throwable tr)
        {}
    }

    public void showSelectFilePriv(String strFile)
    {
        try
        {
            // Unlike showScriptSettings, a dialog that is already showing is closed rather than
            // kept, so the save-name prompt always wins.
            if (m_Dialog != null && m_Dialog.isShowing())
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }

            strFile = getScriptShortFilename(strFile);

            createDialog();
            if (m_Dialog == null)
                return;
            // requestWindowFeature must come before setContentView, or Android throws.
            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.filepriv);
            m_Dialog.setCancelable(true);

            TextView lblSelSaveFile = (TextView) m_Dialog.findViewById(R.id.lblFilePrivDlg);
            lblSelSaveFile.setTextColor(Color.WHITE);
            lblSelSaveFile.setTextSize(14f);

            m_edtFilename = (EditText) m_Dialog.findViewById(R.id.edtFilename);
            m_edtFilename.setBackgroundResource(R.drawable.inputstyle);
            m_edtFilename.setTextColor(Color.WHITE);
            m_edtFilename.setText(strFile);
            // The whole name is preselected, so typing replaces it instead of appending.
            m_edtFilename.setSelection(0, m_edtFilename.getText().length());
            m_edtFilename.setTypeface(Typeface.DEFAULT_BOLD);
            m_edtFilename.setTextSize(14f);

            Button btnSave = (Button) m_Dialog.findViewById(R.id.btnSave);
            btnSave.setBackgroundResource(R.drawable.buttondlg);
            btnSave.setLines(1);
            btnSave.setTextColor(Color.WHITE);
            btnSave.setTextSize(14f);

            Button btnCancel = (Button) m_Dialog.findViewById(R.id.btnCancel);
            btnCancel.setBackgroundResource(R.drawable.buttondlg);
            btnCancel.setLines(1);
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setTextSize(14f);

            SigmaSize sizeScreen = new SigmaSize(this);
            sizeScreen.resizeButtons(btnSave, btnCancel);

            btnSave.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (m_Dialog != null)
                        {
                            // The dialog is closed and the state reset to NONE before saving, so a
                            // failing save still leaves no dialog marked as shown.
                            m_Dialog.dismiss();
                            m_Dialog = null;
                        }

                        setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);

                        String strFileName = m_edtFilename.getText().toString();

                        // An empty name saves nothing. The dialog is already closed at this point.
                        if (!strFileName.equals(""))
                        {
                            // ".lua" is appended whenever the name does not already end with it.
                            // "test" becomes "test.lua", and "a.txt" becomes "a.txt.lua".
                            if (!strFileName.endsWith(".lua"))
                                strFileName = strFileName + ".lua";

                            // This path saves under SigmaApp.APPDIR, not to a document URI as with
                            // request 42.
                            saveScript(SigmaApp.APPDIR + strFileName, true);
                        }
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            btnCancel.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (m_Dialog != null)
                    {
                        m_Dialog.dismiss();
                        m_Dialog = null;
                    }

                    setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
                }
            });

            // getAttributes returns WindowManager.LayoutParams, so the cast back is valid.
            // WRAP_CONTENT sizes the dialog to its layout, and it is centred.
            ViewGroup.LayoutParams params = m_Dialog.getWindow().getAttributes();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            m_Dialog.getWindow().setAttributes((WindowManager.LayoutParams) params);
            m_Dialog.getWindow().setGravity(Gravity.CENTER);

            // Every way of closing the dialog, including back and outside touches, ends here, so
            // m_Dialog never keeps pointing at a closed dialog.
            m_Dialog.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    m_Dialog = null;
                }
            });

            // A cancel (back key or outside touch) must also reset the shown window to NONE, which
            // the dismiss listener alone does not do.
            m_Dialog.setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (m_Dialog != null)
                    {
                        m_Dialog.dismiss();
                        m_Dialog = null;
                    }

                    setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
                }
            });

            m_Dialog.show();
        }
        catch (Throwable tr)
        {
            // On any failure while building the dialog, drop the partial dialog and reset the
            // state, so no window stays marked as shown.
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }
            setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
        }
    }

    public void showScriptSettings()
    {
        try
        {
            // Settings are not reopened while any dialog is already on screen.
            if (m_Dialog != null && m_Dialog.isShowing())
                return;

            createDialog();
            if (m_Dialog == null)
                return;

            // Start every settings dialog with the long-press flag cleared, so a flag left from an
            // earlier dialog cannot swallow the first autorun click.
            m_bFromLongClick = false;

            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.scriptsettings);
            m_Dialog.setCancelable(true);

            m_checkShowLinesNumber = (CheckBox) m_Dialog.findViewById(R.id.checkShowLinesNumber);
            m_checkShowLinesNumber.setChecked(m_edtScript.getShowLinesNumber());
            m_checkShowLinesNumber.setSingleLine();
            m_checkShowLinesNumber.setTextSize(14f);
            m_checkShowLinesNumber.setTextColor(Color.LTGRAY);

            m_checkShowGrid = (CheckBox) m_Dialog.findViewById(R.id.checkShowEditorGrid);
            m_checkShowGrid.setChecked(m_edtScript.getShowGrid());
            m_checkShowGrid.setSingleLine();
            m_checkShowGrid.setTextSize(14f);
            m_checkShowGrid.setTextColor(Color.LTGRAY);

            m_checkShowCursor = (CheckBox) m_Dialog.findViewById(R.id.checkShowEditorCursor);
            m_checkShowCursor.setChecked(m_edtScript.getShowCursor());
            m_checkShowCursor.setSingleLine();
            m_checkShowCursor.setTextSize(14f);
            m_checkShowCursor.setTextColor(Color.LTGRAY);

            m_checkAutoclean = (CheckBox) m_Dialog.findViewById(R.id.checkAutoclean);
            m_checkAutoclean.setChecked(getOutputAutoclear());
            m_checkAutoclean.setSingleLine();
            m_checkAutoclean.setTextSize(14f);
            m_checkAutoclean.setTextColor(Color.LTGRAY);

            TextView lblTheme = (TextView) m_Dialog.findViewById(R.id.lblTheme);
            lblTheme.setTextColor(Color.WHITE);
            lblTheme.setTextSize(14f);

            Button btnDecreaseFont = (Button) m_Dialog.findViewById(R.id.btnScriptFontDecrease);
            btnDecreaseFont.setBackgroundResource(R.drawable.buttondlg);
            btnDecreaseFont.setTextColor(Color.WHITE);
            btnDecreaseFont.setSingleLine();

            Button btnIncreaseFont = (Button) m_Dialog.findViewById(R.id.btnScriptFontIncrease);
            btnIncreaseFont.setBackgroundResource(R.drawable.buttondlg);
            btnIncreaseFont.setTextColor(Color.WHITE);
            btnIncreaseFont.setSingleLine();

            SigmaSize sizeScreen = new SigmaSize(this);
            sizeScreen.resizeButtons(btnDecreaseFont, btnIncreaseFont);

            Button btnAutorun = (Button) m_Dialog.findViewById(R.id.btnScriptAutorun);
            btnAutorun.setBackgroundResource(R.drawable.buttondlg);
            btnAutorun.setTextColor(Color.WHITE);
            btnAutorun.setSingleLine();

            Button btnCancel = (Button) m_Dialog.findViewById(R.id.btnCancel);
            btnCancel.setBackgroundResource(R.drawable.buttondlg);
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setSingleLine();

            Button btnOk = (Button) m_Dialog.findViewById(R.id.btnOK);
            btnOk.setBackgroundResource(R.drawable.buttondlg);
            btnOk.setTextColor(Color.WHITE);
            btnOk.setSingleLine();

            sizeScreen.resizeButtons(btnCancel, btnOk);

            m_checkPrintRunTime = (CheckBox) m_Dialog.findViewById(R.id.checkPrintRunTime);
            m_checkPrintRunTime.setChecked(getPrintRunTime());
            m_checkPrintRunTime.setTextSize(14f);
            m_checkPrintRunTime.setTextColor(Color.LTGRAY);

            SharedPreferences settings = getSharedPreferences("Comet", 0);
            settings.edit();

            Button btnViewOutput = (Button) m_Dialog.findViewById(R.id.btnViewOuptut);
            btnViewOutput.setBackgroundResource(R.drawable.buttondlg);
            btnViewOutput.setTextColor(Color.WHITE);
            btnViewOutput.setSingleLine();
            btnViewOutput.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // true is passed when the output is currently invisible, so each click toggles
                    // it. The label is then read back from the new visibility.
                    setOutputVisibility(m_edtScriptOutput.getVisibility() == View.INVISIBLE);
                    ((Button) v).setText((m_edtScriptOutput.getVisibility() == View.INVISIBLE) ?
                            R.string.strViewOuptutShort : R.string.strHideOuptutShort);
                }
            });
            // The initial label matches the current visibility: the "view" text when the output is
            // hidden, the "hide" text when it is shown.
            btnViewOutput.setText((m_edtScriptOutput.getVisibility() == View.INVISIBLE) ? R.string.strViewOuptutShort :
                    R.string.strHideOuptutShort);
            sizeScreen.resizeButtons(btnViewOutput, btnAutorun);

            m_checkPrintRunTime.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        setPrintRunTime(m_checkPrintRunTime.isChecked());
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            m_checkShowLinesNumber.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        m_edtScript.setShowLinesNumber(m_checkShowLinesNumber.isChecked());
                        m_edtScript.invalidate();
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            m_checkShowGrid.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        m_edtScript.setShowGrid(m_checkShowGrid.isChecked());
                        m_edtScript.invalidate();
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            m_checkShowCursor.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        m_edtScript.setShowCursor(m_checkShowCursor.isChecked());
                        m_edtScript.invalidate();
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            m_checkAutoclean.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        setOutputAutoclear(m_checkAutoclean.isChecked());
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            btnDecreaseFont.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The font changes in steps of 2 and is never set below 8. For example, 10
                        // becomes 8, but 8 would become 6 and is ignored. The output view always
                        // gets the same size as the editor.
                        float fFontSize = m_edtScript.getFontSize() - 2f;
                        if (fFontSize >= 8f)
                        {
                            m_edtScript.setFontSize(fFontSize);
                            m_edtScript.invalidate();

                            setFontSizeOutput(fFontSize);
                            m_edtScriptOutput.invalidate();
                        }
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            btnIncreaseFont.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The upper bound is 48. For example, 46 becomes 48, but 48 would become
                        // 50 and is ignored.
                        float fFontSize = m_edtScript.getFontSize() + 2f;
                        if (fFontSize <= 48f)
                        {
                            m_edtScript.setFontSize(fFontSize);
                            m_edtScript.invalidate();

                            setFontSizeOutput(fFontSize);
                            m_edtScriptOutput.invalidate();
                        }
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            btnAutorun.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // The flag is true only when this click follows a long press that has just
                        // reset autorun. In that case the dialog stays open and no picker is
                        // shown. The flag is cleared either way, so the next plain click works
                        // normally.
                        if (!m_bFromLongClick)
                        {
                            m_Dialog.dismiss();
                            m_Dialog = null;

                            setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
                            // Marks the next file chosen in the picker (request 41) as the autorun
                            // script instead of opening it in the editor.
                            setAutoRunOpen(true);

                            showOpenFile();
                        }

                        m_bFromLongClick = false;
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            // This returns false, so a long press is not consumed and the plain click handler
            // still fires afterwards. The flag set here tells that click to skip opening the file
            // picker.
            btnAutorun.setOnLongClickListener(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    try
                    {
                        setAutorunFilename("");
                        SigmaApp.showMessage(ScriptWindow.this,
                                getResources().getString(R.string.strScriptAutorunReset), false);
                        m_bFromLongClick = true;
                    }
                    catch (Throwable tr)
                    {}

                    return false;
                }
            });

            RadioButton optDark = (RadioButton) m_Dialog.findViewById(R.id.optEditorThemeDark);
            optDark.setLines(1);
            optDark.setChecked(m_edtScript.getTheme() == ScriptEdit.EDITORTHEME.DARK);

            RadioButton optLight = (RadioButton) m_Dialog.findViewById(R.id.optEditorThemeLight);
            optLight.setLines(1);
            optLight.setChecked(m_edtScript.getTheme() == ScriptEdit.EDITORTHEME.LIGHT);

            optDark.setTextColor(Color.LTGRAY);
            optLight.setTextColor(Color.LTGRAY);

            final CheckBox checkHighlightSyntax = (CheckBox) m_Dialog.findViewById(R.id.checkHighlightSyntax);
            checkHighlightSyntax.setSingleLine();
            checkHighlightSyntax.setChecked(m_edtScript.getHighlightSyntax());
            checkHighlightSyntax.setTextSize(14f);
            checkHighlightSyntax.setTextColor(Color.LTGRAY);

            checkHighlightSyntax.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Only a real change is passed to the editor, so clicking without changing
                        // the state does nothing.
                        if (m_edtScript.getHighlightSyntax() != checkHighlightSyntax.isChecked())
                            m_edtScript.setHighlightSyntax(checkHighlightSyntax.isChecked());
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            optDark.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        // Theme changes apply only on an actual switch. setThemeOutput keeps the
                        // output view in step with the editor.
                        if (m_edtScript.getTheme() != ScriptEdit.EDITORTHEME.DARK)
                        {
                            m_edtScript.setTheme(ScriptEdit.EDITORTHEME.DARK);
                            setThemeOutput();
                        }
                    }
                    catch (Throwable tr)
                    {}
                }
            });
            optLight.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        if (m_edtScript.getTheme() != ScriptEdit.EDITORTHEME.LIGHT)
                        {
                            m_edtScript.setTheme(ScriptEdit.EDITORTHEME.LIGHT);
                            setThemeOutput();
                        }
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            btnCancel.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        m_Dialog.dismiss();
                        m_Dialog = null;
                        setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            btnOk.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        m_Dialog.dismiss();
                        m_Dialog = null;
                        setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            ViewGroup.LayoutParams params = m_Dialog.getWindow().getAttributes();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            m_Dialog.getWindow().setAttributes((WindowManager.LayoutParams) params);
            m_Dialog.getWindow().setGravity(Gravity.CENTER);

            // Closing settings by any path re-initialises the editor UI so it reflects the options
            // changed in the dialog.
            m_Dialog.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    m_Dialog = null;
                    m_edtScript.reinitUI();
                }
            });

            m_Dialog.setOnCancelListener(new OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (m_Dialog != null)
                    {
                        m_Dialog.dismiss();
                        m_Dialog = null;
                    }
                    setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
                }
            });

            // The shown state is set before show, so it already reads SETTINGS when the dialog
            // appears.
            setWindowShown(WINDOWSHOWN.SETTINGS);
            m_edtScript.reinitUI();
            m_Dialog.show();
        }
        catch (Throwable tr)
        {
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }
            setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
        }
    }

}
