package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import java.util.List;
import java.util.Locale;

public class ScriptWindow extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener
{
	private enum OUTPUTHEIGHT		{SMALL, MEDIUM, LARGE}
	private enum WINDOWSHOWN		{NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, SETTINGS, SETTINGSOUTPUT, RUNMODE, DROID_INPUT, DROID_ALERT, DROID_DISP, RECENTFILES, FIND}


	private static final int ACTION_FIND					= 1;
	private static final int ACTION_REPLACE					= 2;
	private static final int ACTION_REPLACEALL				= 3;
	private static final String ACTIVITYTITLE				= "Comet";
	/**
	 * Request codes 40 to 43 must stay distinct so each returned result can be matched to its
	 * request.
	 */
	private static final int DOCUMENT_OPENMODULE_REQUEST_CODE	= 43;
	private static final int DOCUMENT_OPEN_REQUEST_CODE		= 41;
	private static final int DOCUMENT_SAVE_REQUEST_CODE		= 42;
	private static final int DOCUMENT_SELECT_REQUEST_CODE	= 40;
	public static final float FONTSIZE_BIG					= 20.0f;
	public static final float FONTSIZE_MAX					= 48.0f;
	public static final float FONTSIZE_MEDIUM				= 14.0f;
	public static final float FONTSIZE_MIN					= 8.0f;
	public static final float FONTSIZE_SMALL				= 12.0f;
	public static final long MAXFILELINES					= 16384;
	/**
	 * 512 * 1024 = 524288 bytes.
	 */
	public static final long MAXFILESIZE					= 524288;		// Limit file size to 512k
	/**
	 * 2 * 1024 * 1024 = 2097152 bytes, four times MAXFILESIZE.
	 */
	public static final long MAXMODULESIZE					= 2097152;		// Limit module size to 2 Mbytes
	/**
	 * Named flags for true and false, so call sites read as intent rather than as a bare boolean.
	 */
	private static final boolean RECENTLIST_ADD				= true;
	private static final boolean RECENTLIST_IGNORE			= false;
	public static final int REQUEST_NETWORK					= 2;
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE	= 1;
	public static final int SAMPLES_COUNT					= 23;
	public static final int SCRIPT_MAXCHARS_OUT				= 16384;
	public static final int SNIPPETS_COUNT					= 22;
	/**
	 * The leading newline puts the message on its own line after any output already shown.
	 */
	private static final String STOPPED_MESSAGE				= "\n! Script stopped by user";
	private static final int COLOR_RUNNING					= Color.rgb(190,210,254);
	/**
	 * Three entries, one for each OUTPUTHEIGHT value; adding a size to that enum needs a matching
	 * entry here.
	 */
	private static final float[] OUTPUTHEIGHTV				= {0.2f, 0.4f, 0.6f};
	private static final String[] BROADCAST_TOSERVICE_MSG	= {"ScriptWindow_Action"};
	/**
	 * Read once when the class loads, so a locale change while the process lives is not seen here
	 * or in LANGUAGE_FR.
	 */
	private static final String LANGUAGE					= Locale.getDefault().getLanguage();
	private static final boolean LANGUAGE_FR				= (Locale.getDefault().getLanguage().equals("fr"));

	private final boolean m_bPerfCount;

	private long m_iTicx, m_iTocx;
	private Dialog m_Dialog, m_Alert, m_AlertIn;

	private EditText m_edtFilename;
	private ScriptEdit m_edtScript;
	private ScriptOutput m_edtScriptOutput;
	private EditText m_edtFindwhat;
	private EditText m_edtReplaceWith;

	private Button m_btnOpen;
	private Button m_btnSave;
	private Button m_btnSnippets;
	private Button m_btnRun;
	private int m_iStopRetry;
	private CheckBox m_checkShowLinesNumber;
	private CheckBox m_checkShowGrid;
	private CheckBox m_checkPrintRunTime;
	private CheckBox m_checkShowCursor;
	private CheckBox m_checkAutoclean;
	private Button m_btnMenu;
	private SigmaText m_txtTitle;

	private Button m_DroidInputEnter;
	private Dialog m_DroidInput, m_DroidDisp;
	private int m_DroidInputType;
	private EditText m_DroidInputEdit;
	private String m_DroidInputText;

	private List<String> m_listMenu;
	private String m_strSelectedMenuItem;
	private List<String> m_listContextMenuOutput;
	private String m_strSelectedContextMenuItemOutput;
	private List<String> m_listSnippets;
	private List<String> m_listSamples;

	private PopupWindow m_PopupWindow;
	private String m_strFindwhat;
	private String m_strReplaceWith;
	private String m_strParentActivity;
	private SigmaUndoRedo m_UndoRedo;

	private OUTPUTHEIGHT m_iOutputHeight;
	private WINDOWSHOWN m_iWindowShown;

	/**
	 * Final fields must be assigned exactly once in every constructor.
	 */
	private final RecentScripts m_RecentScripts;
	private final ModulesManager m_ModulesManager;
	private Intent m_Intent;
	private final Intent m_IntentToService;
	private final IntentFilter m_IntentFromService;
	private final BroadcastReceiver m_BroadcastReceiver;

	private String m_strScriptFilename;
	private float m_fFontSizeOutput;
	private String m_strAutorunFilename;
	private boolean m_bAutoRunOpen;
	private boolean m_bExecutionTime;
	private boolean m_bKeyboardShown;
	private boolean m_bFromLongClick;
	private AlertDialog m_DroidAlert;
	private final long m_iDownTime;
	private final long m_iUpTime;

	private boolean m_bOutputAutoclear;
	private final CharSequence[] m_arrScriptSnippetsTitle;
	private final CharSequence[] m_arrScriptSnippetsContent;
	private final CharSequence[] m_arrScriptSamplesTitle;
	private final CharSequence[] m_arrScriptSamplesContent;

}
