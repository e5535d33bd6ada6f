package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import static java.nio.file.StandardOpenOption.CREATE;
import static java.nio.file.StandardOpenOption.TRUNCATE_EXISTING;
import static java.nio.file.StandardOpenOption.WRITE;

////////////////////////////////////////////////////////////////
/// <summary>Window to edit the script and display the output.</summary> 
public class ScriptWindow extends Activity implements
	View.OnClickListener,
	View.OnLongClickListener,
	View.OnFocusChangeListener
{
	
	// Currently shown window
	private enum WINDOWSHOWN
	{
		/**
		 * saveState stores the ordinals of these constants under ScriptWindow_WindowShown, and
		 * restoreState turns them back into constants by index. Inserting or reordering values
		 * therefore changes what a saved number means; with this order a saved 1 reads back as
		 * HELP. showWindow reopens HELP, SNIPPETS, SAMPLES, SETTINGS, SETTINGSOUTPUT and
		 * RECENTFILES in every case, and the three DROID_ values only while the service reports a
		 * run in progress.
		 */
		NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, 
		SETTINGS, SETTINGSOUTPUT, RUNMODE, 
		DROID_INPUT, DROID_ALERT, DROID_DISP,
		RECENTFILES, FIND
	}
	
	// Output area height
	private enum OUTPUTHEIGHT
	{
		/**
		 * The ordinal indexes OUTPUTHEIGHTV and is stored under ScriptWindow_OutputWindowHeight,
		 * so SMALL, MEDIUM and LARGE give the output pane 0.2, 0.4 and 0.6 of the height it shares
		 * with the editor. Keep this order in step with that array.
		 */
		SMALL, MEDIUM, LARGE
	}


	/**
	 * Modes that doFind, doReplace and doReplaceAll pass to doFindReplace. They are compared with
	 * ==, so only the fact that the three numbers differ matters.
	 */
	private static final int ACTION_FIND					= 1;
	private static final int ACTION_REPLACE					= 2;
	private static final int ACTION_REPLACEALL				= 3;
	/**
	 * Title shown when no script filename is set, both while idle and while a run is in progress.
	 */
	private static final String ACTIVITYTITLE				= "Comet";
	/**
	 * Request codes for startActivityForResult, and onActivityResult dispatches on them. 41 opens
	 * a script or sets the autorun file, 42 saves to the picked document, 43 copies a module into
	 * the app directory, and 40 only takes the URI permission.
	 */
	private static final int DOCUMENT_OPENMODULE_REQUEST_CODE	= 43;
	private static final int DOCUMENT_OPEN_REQUEST_CODE		= 41;
	private static final int DOCUMENT_SAVE_REQUEST_CODE		= 42;
	private static final int DOCUMENT_SELECT_REQUEST_CODE	= 40;
	/**
	 * Font sizes in the units the editor widgets take. FONTSIZE_MIN and FONTSIZE_MAX bound
	 * setFontSizeOutput and every plus or minus 2 step in the menus and settings dialogs. From 14,
	 * the output reaches 8 in three steps down and 48 in seventeen steps up.
	 */
	public static final float FONTSIZE_BIG					= 20.0f;
	public static final float FONTSIZE_MAX					= 48.0f;
	public static final float FONTSIZE_MEDIUM				= 14.0f;
	public static final float FONTSIZE_MIN					= 8.0f;
	public static final float FONTSIZE_SMALL				= 12.0f;
	/**
	 * openScript and getAutorunScript use these limits when reading a file: at most MAXFILELINES
	 * lines and about MAXFILESIZE characters, since the running character count is tested before
	 * each further line is added. saveScript also refuses an editor text longer than MAXFILESIZE
	 * characters.
	 */
	public static final long MAXFILELINES					= 16384;
	public static final long MAXFILESIZE					= 524288;		// Limit file size to 512k
	/**
	 * copyModule tests the running total against this value before each 8192-byte read, so a copy
	 * stops after the first read that reaches the limit. It can therefore end up to 8191 bytes
	 * past the limit; for example, a total of one byte under the limit followed by a full read.
	 */
	public static final long MAXMODULESIZE					= 2097152;		// Limit module size to 2 Mbytes
	private static final boolean RECENTLIST_ADD				= true;
	private static final boolean RECENTLIST_IGNORE			= false;
	public static final int REQUEST_NETWORK					= 2;
	public static final int REQUEST_WRITE_EXTERNAL_STORAGE	= 1;
	/**
	 * Upper bounds that getScriptSample and getScriptSnippet use to check a list position. Indices
	 * below zero, or at or above the count, give an empty string.
	 */
	public static final int SAMPLES_COUNT					= 23;
	public static final int SCRIPT_MAXCHARS_OUT				= 16384;
	public static final int SNIPPETS_COUNT					= 22;
	/**
	 * endRunning checks whether the final message starts with this text and, if it does, drops the
	 * error line, so a stop by the user does not show as an error in the editor.
	 */
	private static final String STOPPED_MESSAGE				= "\n! Script stopped by user";
	/**
	 * Text colour of the Run button and the title while the service reports a run in progress.
	 * endRunning and setScriptFilename put white back when the run is over.
	 */
	private static final int COLOR_RUNNING					= Color.rgb(190,210,254);
	/**
	 * Output pane share of the editor area for each OUTPUTHEIGHT ordinal. setOutputVisibility
	 * clamps the value to 0.2..0.6 and gives the editor the rest as its weight.
	 */
	private static final float[] OUTPUTHEIGHTV				= {0.2f, 0.4f, 0.6f};
	/**
	 * Extra keys cleared from m_IntentToService before each sendMessage call. The same Intent
	 * object is reused for every send and would otherwise still carry an earlier value.
	 */
	private static final String[] BROADCAST_TOSERVICE_MSG	= {"ScriptWindow_Action"};
	/**
	 * Both values are computed once, when the class loads. LANGUAGE_FR picks the French titles in
	 * m_arrScriptSamplesTitle, so a locale change while the process is alive does not change the
	 * sample titles.
	 */
	private static final String LANGUAGE					= Locale.getDefault().getLanguage();
	private static final boolean LANGUAGE_FR				= (Locale.getDefault().getLanguage().equals("fr"));

		
	// Performance count
	final private boolean m_bPerfCount = false;
	private long m_iTicx = 0;
	private long m_iTocx = 0;
	
	// Droid:input
	private AlertDialog m_DroidAlert = null;
	/**
	 * Dialogs opened at the service's request. dismissDroidDialog dismisses each one and clears
	 * its reference when the activity is torn down.
	 */
	private Dialog m_DroidDisp = null;
	private Dialog m_DroidInput = null;
	/**
	 * Text of the script input dialog. It starts as the initial value passed to droidInput, and
	 * becomes the trimmed entry written to preferences when Enter is pressed or the dialog is
	 * cancelled.
	 */
	private String m_DroidInputText = "";
	private EditText m_DroidInputEdit = null;
	private Button m_DroidInputEnter = null;
	/**
	 * Raw input type of the input field. droidInput sets it according to whether the request
	 * parameter contains "*n".
	 */
	private int m_DroidInputType = InputType.TYPE_CLASS_TEXT;
	
	// Menus
	private List<String> m_listMenu = null;
	/**
	 * Text of the last clicked main menu row. The item click handler sets it and the dismiss
	 * listener reads it; an empty string there means the menu closed without a choice.
	 */
	private String m_strSelectedMenuItem = "";
	private List<String> m_listContextMenuOutput = null;
	/**
	 * Same role for the output context menu, which opens on a long press on the output pane.
	 */
	private String m_strSelectedContextMenuItemOutput = "";
	/**
	 * createActivity copies the rows of the snippet and sample lists from the title arrays. A
	 * row's position is also the index of its content in the matching content array.
	 */
	private List<String> m_listSnippets = null;
	private List<String> m_listSamples = null;
	
	// Dialogs
	private Dialog m_Dialog = null;
	/**
	 * Yes/No confirmation dialogs. m_Alert holds the top-level one. m_AlertIn holds the
	 * second-level delete confirmation that the modules dialog opens after closing m_Alert.
	 */
	private Dialog m_Alert = null;
	private Dialog m_AlertIn = null;
	
	// Popup window
	private PopupWindow m_PopupWindow = null;
	
	// Find and replace
	private String m_strFindwhat = "";
	/**
	 * Together with m_strFindwhat, holds the last search text and the last replacement.
	 * doFindReplace writes both after a match, and the find dialogs use them as their initial
	 * text.
	 */
	private String m_strReplaceWith = "";
	
	// UI elements
	private EditText m_edtFilename = null; 
	/**
	 * updateMainView looks up the editor and output widgets again each time updateLayout inflates
	 * a fresh pane, so these fields always point at the views currently on screen.
	 */
	private ScriptEdit m_edtScript = null; 
	private ScriptOutput m_edtScriptOutput = null;
	private EditText m_edtFindwhat = null;
	private EditText m_edtReplaceWith = null; 
	private Button m_btnOpen = null; 
	private Button m_btnSave = null; 
	private Button m_btnSnippets = null; 
	private Button m_btnRun = null; 
	/**
	 * Number of times Yes was pressed in the stop confirmation during the current run. The third
	 * press also calls stopService, and endRunning resets the count to zero.
	 */
	private int m_iStopRetry = 0;
	/**
	 * Check boxes of the settings dialogs, assigned each time a dialog is built. Their click
	 * handlers apply a change at once rather than waiting for OK.
	 */
	private CheckBox m_checkShowLinesNumber = null;
	private CheckBox m_checkShowGrid = null;
	private CheckBox m_checkPrintRunTime = null;
	private CheckBox m_checkShowCursor = null;
	private CheckBox m_checkAutoclean = null;
	private Button m_btnMenu = null; 
	/**
	 * Custom title bar text. The setTitle overloads write here instead of the window title, since
	 * createActivity requests a window without one.
	 */
	private SigmaText m_txtTitle = null; 

	// Calling activity (String)
	private String m_strParentActivity = "";
	
	// Undo/redo
	private SigmaUndoRedo m_UndoRedo = null;
	/**
	 * Which dialog is open. saveState saves it and showWindow reopens it; each show method sets
	 * it, and the dismiss and cancel paths mostly reset it to NONE.
	 */
	private WINDOWSHOWN m_iWindowShown = WINDOWSHOWN.NONE;
	/**
	 * The settings dialog's radio buttons save this value under ScriptWindow_OutputWindowHeight.
	 */
	private OUTPUTHEIGHT m_iOutputHeight = OUTPUTHEIGHT.SMALL;
	
	// Recent scripts
	private final RecentScripts m_RecentScripts = new RecentScripts();
	
	// Manages the custom modules
	private final ModulesManager m_ModulesManager = new ModulesManager();
	
	// Intent to start the service
	private Intent m_Intent = null;
	/**
	 * A single Intent reused for every message to the service. sendMessage clears the known keys
	 * before adding new extras.
	 */
	private final Intent m_IntentToService = 
		new Intent("cc.sidi.SigmaScript.ScriptService.Broadcast.ToService");
	
	// Intent filter to get the broadcast messages
	private final IntentFilter m_IntentFromService =
		new IntentFilter("cc.sidi.SigmaScript.ScriptService.Broadcast.FromService");

	////////////////////////////////////////////////////////////////
	/// <summary>Interface with the script service.</summary> 	
	private final BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() 
	{
		// Handles one broadcast from the service. A ScriptService_Status extra marks a lifecycle
		// event. Without that extra, the intent is either the autorun notice or, when
		// ScriptService_UI is "UI", a single UI request, chosen by the first extra present in this
		// order: Print, Cls, Toast, Alert, Disp, Input.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Any exception while handling a broadcast is swallowed, so a malformed message is
			// dropped and the receiver stays registered.
			try
			{
				String strScriptServiceStatus = "";

				strScriptServiceStatus = intent.getStringExtra(
					"ScriptService_Status");

				if (strScriptServiceStatus != null)
				{
					// Only "Destroyed" is acted on; other status values are ignored.
					if (strScriptServiceStatus.equalsIgnoreCase("Destroyed"))
					{
						String strRunnerOutput = intent.getStringExtra(
							"ScriptService_Output");

						// A missing error line becomes -1, which endRunning treats as no line to
						// highlight; a missing run time likewise falls back to -1.
						int iErrLine = intent.getIntExtra(
							"ScriptService_ErrLine", 
							-1);

						long iExecTime = intent.getLongExtra(
							"ScriptService_ExecTime", 
							-1);

						// The final output and run time are shown before the receiver is removed.
						// Registration happens in runScript or, for a run already in progress, in
						// onResume.
						endRunning(
							iErrLine, 
							iExecTime, 
							strRunnerOutput != null ? strRunnerOutput : "");

						// Unregister
						unregisterReceiver(m_BroadcastReceiver);

					}
				}
				else
				{
					String strAutoRun = "";
					
					strAutoRun = intent.getStringExtra("ScriptService_Autorun");
					
					// The autorun notice only appends a marker line. It goes through appendOut
					// rather than printOut, so it does not make a hidden output pane visible.
					if ((strAutoRun != null) && (strAutoRun.equalsIgnoreCase("Finished")))
					{
						// Show and ignore
						appendOut("\n>> " + getString(R.string.strAutorunScriptLoaded) + " <<\n");
						return;
					}
					
					String strScriptRunnerUI = "";
					
					strScriptRunnerUI = intent.getStringExtra("ScriptService_UI");
					
					if (strScriptRunnerUI == null) return;
					
					// Requests are processed only when ScriptService_UI equals "UI", ignoring
					// case; anything else is dropped.
					if (!strScriptRunnerUI.equalsIgnoreCase("UI")) return;
					
					String strLuaFunctionValue = "";
					
					// Each check returns after handling its request, so a broadcast carrying
					// several request extras triggers only the first one in this order.
					strLuaFunctionValue = intent.getStringExtra("ScriptService_Print");
					if (strLuaFunctionValue != null)
					{
						printOut(strLuaFunctionValue);
						return;
					}
						
					strLuaFunctionValue = intent.getStringExtra("ScriptService_Cls");
					if (strLuaFunctionValue != null)
					{
						outputClear();
						return;
					}
					
					strLuaFunctionValue = intent.getStringExtra("ScriptService_Toast");
					if (strLuaFunctionValue != null)
					{
						droidToast(strLuaFunctionValue);
						return;
					}

					// Alert and Disp requests carry their title in a second extra. A missing title
					// becomes an empty string, which both dialogs treat as no title bar.
					strLuaFunctionValue = intent.getStringExtra("ScriptService_Alert_Message");
					if (strLuaFunctionValue != null)
					{
						String strAlertTitle = "";
						strAlertTitle = intent.getStringExtra("ScriptService_Alert_Title");
						if (strAlertTitle == null)
						{
							strAlertTitle = "";
						}
						droidAlert(strAlertTitle, strLuaFunctionValue);
						return;
					}

					strLuaFunctionValue = intent.getStringExtra("ScriptService_Disp_Text");
					if (strLuaFunctionValue != null)
					{
						String strDispTitle = "";
						strDispTitle = intent.getStringExtra("ScriptService_Disp_Title");
						if (strDispTitle == null)
						{
							strDispTitle = "";
						}
						droidDisp(strDispTitle, strLuaFunctionValue);
						return;
					}
					
					// Input requests open the dialog with an empty field. The last printed line,
					// when present, may become the prompt in droidInput.
					strLuaFunctionValue = intent.getStringExtra("ScriptService_Input");
					if (strLuaFunctionValue != null)
					{
						String strInputInitial = "";
						String strLastOutput = intent.getStringExtra("ScriptService_LastPrint");
						if (strLastOutput == null)
						{
							strLastOutput = "";
						}
						droidInput(strLuaFunctionValue, strInputInitial, strLastOutput);
						return;
					}
				}
			}
			catch (Throwable t)
			{
			}
		}
	};
	
	// External actions
	private boolean m_bAutoRunOpen = false;
	
	// Values
	private String m_strScriptFilename = "";
	/**
	 * Output font size, kept in step with the output widget by setFontSizeOutput and saved by
	 * saveState. The default equals FONTSIZE_MEDIUM.
	 */
	private float m_fFontSizeOutput = 14.0f;
	/**
	 * Location of the autorun script: a file path, or from Android 10 a content URI string. An
	 * empty value means none. saveState stores it under ScriptAutorunFilename.
	 */
	private String m_strAutorunFilename = "";
	
	// Keyboard
	private boolean m_bExecutionTime = false;
	/**
	 * Whether the editor accepts typing. It is restored from ScriptKeyboardShown and recomputed by
	 * showKeyboard from the editor's input type.
	 */
	private boolean m_bKeyboardShown = true;
	/**
	 * Set by a long press on the autorun button, so that the click delivered after that long press
	 * does not open the file picker.
	 */
	private boolean m_bFromLongClick = false;
	
	private final long m_iDownTime = 0;
	private final long m_iUpTime = 0;
	
	// Auto clear on Run
	private boolean m_bOutputAutoclear = true;
	
	/**
	 * Snippet titles. Position i here matches position i in m_arrScriptSnippetsContent; the
	 * trailing numbers in the comments are 1-based counts, not indices.
	 */
	final private CharSequence[] m_arrScriptSnippetsTitle = 
	{
		"cls", // 1
		"print", // 2
		"io.write", // 3
		"io.read", // 4
		"while", // 5
		"repeat until", // 6
		"if then end", // 7			
		"if then else end", // 8
		"for", // 9
		"function", // 10
		"return", // 11
		"module", // 12
		"droid.toast", // 13
		"droid.alert", // 14
		"droid.vibrate", // 15
		"parser.set", // 16
		"parser.eval", // 17
		"plot.set", // 18
		"plot.add", // 19
		"data.fit", // 20
		"Lua version", // 21
	};
	
	/**
	 * Text inserted from the snippet list. Most entries start and end with a newline so they land
	 * on lines of their own. The io.read entry has no newlines, so it can be placed inside an
	 * expression.
	 */
	final private CharSequence[] m_arrScriptSnippetsContent =
	{
		"\ncls() \n", // 1
		"\nprint(  ) \n", // 2
		"\nio.write(  ) \n", // 3
		"io.read(\"*a\")", // 4
		"\nwhile (  ) do\n   \nend \n", // 5
		"\nrepeat\n   \nuntil (  ) \n", // 6
		"\nif (  ) then\n   \nend \n", // 7			
		"\nif (  ) then\n   \nelse\n   \nend \n", // 8
		"\nfor i = , ,  do\n   \nend \n", // 9
		"\nfunction func(  )\n   \nend \n", // 10
		"\nreturn(  ) \n", // 11
		"local mdl = {} \n\nfunction mdl.func() \n   \nend \n\nreturn mdl\n", // 12
		"\ndroid.toast(\" \") \n", // 13
		"\ndroid.alert(\" \", \" \") \n", // 14
		"\ndroid.vibrate(1000) \n", // 15
		"\nparser.set(\"x\", 5)\n", // 16
		"\ny = parser.eval(\"2*sin(x/3)\")\n", // 17
		"\nplot.set(p, 1, \"style\", \"-o\")\n", // 18
		"\nplot.add(p, {1,2,3,4,5}, {2,3,4,5,6})\n", // 19
		"\npars, chi, iters, str = data.fit(\"func\", tx, ty, fpar, ipar, 1e-3, 100)\n", // 20
		"\nprint(_VERSION) \n", // 21
	};
	
	/**
	 * Sample titles, in French or English according to LANGUAGE_FR. Their order must match
	 * m_arrScriptSamplesContent.
	 */
	final private CharSequence[] m_arrScriptSamplesTitle =
	{
		(LANGUAGE_FR) ? "Bonjour" : "Hello world", // 1
		(LANGUAGE_FR) ? "Bonjour - Droid" : "Hello world - Droid", // 2
		(LANGUAGE_FR) ? "Cr\u00e9er un module" : "Module - Create", // 3
		(LANGUAGE_FR) ? "Utiliser un module" : "Module - Use", // 4
		(LANGUAGE_FR) ? "Fichiers" : "File IO", // 5
		"io.read", // 6
		"Timer", // 7
		(LANGUAGE_FR) ? "Arrondi" : "Round", // 8
		(LANGUAGE_FR) ? "Approcher \u03C0" : "Approximate \u03C0", // 9
		"Fibonacci", // 10
		(LANGUAGE_FR) ? "Dichotomie" : "Bisection method", // 11
		"Parser", // 12
		(LANGUAGE_FR) ? "Graphe XY" : "Plot", // 13
		(LANGUAGE_FR) ? "Equations diff." : "Diff. equations", // 14
		(LANGUAGE_FR) ? "Ajustement" : "Data Fit", // 15
		"FFT", // 16
		(LANGUAGE_FR) ? "Ligne de base" : "Baseline", // 17
		"LMAPM",  // 18
		(LANGUAGE_FR) ? "Optimisation" : "Optimization", // 19
		(LANGUAGE_FR) ? "Z\u00e9ro d\'une function" : "Zero of a function", // 20
		(LANGUAGE_FR) ? "Encryption AES" : "AES encryption", // 21
		(LANGUAGE_FR) ? "Base de donn\u00e9es SQL" : "SQL database", // 22
	};
	
	/**
	 * Complete scripts. When one is picked, doShowSamples puts it in place of the whole editor
	 * text and also clears the filename and the undo history.
	 */
	final private CharSequence[] m_arrScriptSamplesContent =
	{
		"-- Lua \n\ncls() \nio.write(\"Hello world!\\n\")   \n", // 1
		"-- Droid \nttl = \"Script\"\nmsg = \"Hello world!\"\ndroid.alert(ttl, msg) \ndroid.vibrate(1000) \n", // 2
		"-- Create module \n-- To save as mdl.lua \nlocal mdl = {} \n\nfunction mdl.func() \n   print(\"Test\") \nend \n\nreturn mdl \n", // 3
		"-- Use module \n-- To save in the same directory than mdl.lua \nmdl = require \"mdl\" \nmdl.func() \n", // 4
		"-- File IO \ncls() \nadir = droid.appdir() \nprint(adir) \nfn = adir .. \"/test.txt\" \nfp = io.open(fn, \"w+\") \nfp:write(\"Hello world!\") \nfp:close() \nfp = io.open(fn, \"r\") \ntt = fp:read(\"*all\") \nfp:close() \nio.write(tt) \n", // 5
		"-- io.read \ncls() \nio.write(\"\\nEnter your name: \") \nname = io.read(\"*a\") \nio.write(\"\\nName: \", name) \n", // 6
		"-- Timer \ncls() \ntic() \nsleep(200) \ndt = toc() \nio.write(\"\\nElapsed ms = \", dt) \n", // 7
		"-- Rounds a number \n-- from the Lua samples \n\ncls() \nfunction round(val, decimal) \n   if (decimal) then \n  \t   return math.floor((val * 10^decimal) + 0.5) / (10^decimal) \n   else \n      return math.floor(val+0.5) \n   end \nend \n\nprint(round(2.3,0))   \n", // 8
		"-- pi Borwein's algorithm \n\nfunction fp(y) \n   return (math.pow(1 - (y*y*y*y), 0.25)) \nend \n\nfunction picalc(n) \n   if (n < 2) then \n      n = 2 \n   elseif (n > 10) then \n      n = 10 \n   end \n\n   local an = 6 - (4 * math.sqrt(2)) \n   local yn = math.sqrt(2) - 1 \n   for i=1,n,1 do \n      yn = (1-fp(yn))/(1+fp(yn)) \n      an = (an * math.pow(1 + yn,4)) - (math.pow(2,(2*(i-1))+3) * yn * (1 + yn + (yn*yn))) \n   end \n   return (1/an) \nend \n\ncls() \npin = picalc(3) \nprint(pin)   \n", // 9
		"-- Fibonacci series \n\ncls() \nfunction Fibonacci(n) \n   if (n == 0) then \n     return (0) \n   elseif (n == 1) or (n == 2) then \n      return (1) \n   end \n   local a, b, c \n   a=0 \n   b=1 \n   for i=2,n,1 do \n      c=a+b \n      a=b \n      b=c \n   end \n   return b \nend \n\nio.write(\"Fibonacci(1 2 3 ... 12):\\n\") \nfor n = 1,12,1 do \n   io.write(Fibonacci(n) .. \" \") \nend \nio.write(\"\\n\")   \n", // 10
		"-- Bisection method \n-- from the Lua samples \n\ncls() \ndelta = 1e-6      -- tolerance \nfunction bisect(f,a,b,fa,fb) \n   local c=(a+b)/2 \n   if c==a or c==b or math.abs(a-b) < delta then \n      return c,b-a \n   end \n   n=n+1 \n   local fc=f(c) \n   if fa*fc < 0 then \n      return bisect(f,a,c,fa,fc) \n   else \n      return bisect(f,c,b,fc,fb) \n   end \nend \n\n-- solve f(x)=0 in the inverval [a,b] \nfunction solve(f,a,b) \n   n=0 \n   local xt,et = bisect(f,a,b,f(a),f(b)) \n   io.write(string.format(\"x = %.10g; eps = %.1e\\n\",xt,et)) \nend \n\n-- function \nfunction f(x) \n   return x*x - x - 1 \nend \n\n-- find root in [-2,0] \nsolve(f,-2,0) \n", // 11
		"-- Parser \ncls() \nparser.init() \nparser.set(\"x\", 1) \nparser.set(\"a\", 2) \ny = parser.eval(\"a*x + sin(x / a) + 2\") \nprint(\"y = \" .. y) \n", // 12
		"-- Plot \ncls() \nx = {1,2,3,4,5} \ny1 = {1,2,3,4,5} \ny2 = {2,3,4,5,6} \np = plot.new() \nplot.add(p, x, y1) \nplot.add(p, x, y2) \nplot.set(p, \"title\", \"Plot\") \nplot.set(p, 1, \"size\", 2) -- Curve #1\nplot.set(p, 1, \"style\", \"-\") \nplot.set(p, 2, \"size\", 4) \nplot.set(p, 2, \"style\", \"-o\") \n", // 13
		"-- Ordinary Differential Equation \n-- Damped Oscillator: y'' + c y' + k y = 0\nlocal a = -0.25\nlocal b = 1\nlocal c = -2 * a\nlocal k = a*a + b*b\nfunction func(t, y, ydot)\n    ydot[1] = y[2]\n    ydot[2] = (-c * y[2]) - (k * y[1])\nend\n\n-- Solve with 0.1 seconds as interval\ny0 = {2, 0}\nt0 = 0\ndt = 0.1\nt1 = t0 + dt\ntol = 1e-3\ntm = {}\ny = {}\ndy = {}\n\nfor i = 1,100,1 do\n    yy = ode.solve(\"func\", y0, t0, t1, tol)\n    tm[i] = t1\n    y[i] = yy[1]\n    dy[i] = yy[2]\n    t0 = t1\n    t1 = t1 + dt\n    y0[1] = yy[1]\n    y0[2] = yy[2]\nend\n\n-- plot solution, y and y'\np = plot.new()\nplot.set(p, \"title\", \"Ordinary Differential Equation\") \nplot.add(p, tm, y)\nplot.add(p, tm, dy)\n", // 14
		"-- Data Fitting \ncls() \nfunction func(fpar, dpar, x) \n   dpar[1] = 1 \n   dpar[2] = x \n   y = fpar[1] + fpar[2] * x \n   return y \nend \n\ntx = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10} \nty = {0.1, 0.8, 2.2, 3.1, 3.8, 5.1, 5.9, 7.1, 8.0, 9.2} \nfpar = {3,3} \nipar = {1,1} \npars, chi, iters = data.fit(\"func\", tx, ty, fpar, ipar, 1e-3, 100) \nstr = string.format(\"pars = [%g %g] \\n\", pars[1], pars[2] ) \nio.write(str) \n\np = plot.new() \nplot.set(p, \"title\", \"Linear Fitting\") \nplot.add(p, tx, ty) -- plot data \ntx2 = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10} \nty2 = {} \nfor i = 1, #tx2, 1 do \n   ty2[i] = pars[1] + pars[2]*tx2[i] \nend \nplot.add(p, tx2, ty2) -- plot linear fit \nplot.set(p, 1, \"style\", \"o\") \nplot.set(p, 2, \"color\", \"red\") \n", // 15
		"-- FFT \ncls() \nFo = 1            -- signal frequency (Hz) \nTo = 1/Fo         -- signal period (seconds) \nA = 5             -- signal amplitude \nAn = 1            -- noise amplitude \nN = 256           -- number of points (power of 2) \nTs = 4 * To/N     -- sampling period \nFs = 1/Ts         -- sampling frequency \nf = {} \nt = {} \ny = {} \nfor i = 1, N, 1 do \n   f[i] = (i - 1) * Fs / (N - 1)  -- frequency \n   t[i] = (i - 1) * Ts            -- time \n   y[i] = A*cos(2*pi*Fo*t[i]) + An*lmath.random() \nend \ntfd, str = data.fft(y, 1) \nprint(str) \np = plot.new() \nplot.set(p, \"title\", \"FFT\") \nplot.add(p, f, tfd)              -- plot FTT versus frequency \nplot.set(p, 1, \"size\", 4)      -- set curve line size to 4 \n", // 16
		"-- Baseline \ncls() \nfname = \"data.txt\"\t\t\t\t-- your data file name \ndatax, datay = data.load(fname, \"\\t\") \ndatayc, conv = data.baseline(datay, 50, 100, 1e-3) \ndatay = data.normalize(datay, 100) \ndatayc = data.normalize(datayc, 100) \nfname = \"data_corrected.txt\" \ndata.save(fname, \"\\t\", \"# Corrected data\", datax, datayc) \n\np = plot.new() \nplot.add(p, datax, datay) \nplot.add(p, datax, datayc) \nplot.update(p) \n", // 17
		"-- Library for Arbitrary Precision Math (MAPM) by Michael C. Ring \n-- Lua interface by Luiz Henrique de Figueiredo \n\nlmapm = require (\"lmapm\") \n\n-- lmapm library functions: \n--  __add(x,y)      cbrt(x)          mod(x,y) \n--  __div(x,y)      ceil(x)          mul(x,y) \n--  __eq(x,y)       compare(x,y)     neg(x) \n--  __lt(x,y)       cos(x)           number(x) \n--  __mod(x,y)      cosh(x)          pow(x,y) \n--  __mul(x,y)      digits([n])      round(x) \n--  __pow(x,y)      digitsin(x)      sign(x) \n--  __sub(x,y)      div(x,y)         sin(x) \n--  __tostring(x)   exp(x)           sincos(x) \n--  __unm(x)        exponent(x)      sinh(x) \n--  abs(x)          factorial(x)     sqrt(x) \n--  acos(x)         floor(x)         sub(x,y) \n--  acosh(x)        idiv(x,y)        tan(x) \n--  add(x,y)        inv(x)           tanh(x) \n--  asin(x)         iseven(x)        tonumber(x) \n--  asinh(x)        isint(x)         tostring(x,[n,exp]) \n--  atan(x)         isodd(x)         version \n--  atan2(y,x)      log(x) \n--  atanh(x)        log10(x) \n\nprint(\"\\nSquare root of 2\") \n\nlmapm.digits(65) \nprint(\"math.sqrt(2)   \", math.sqrt(2)) \nprint(\"lmapm.sqrt(2)  \", lmapm.sqrt(2)) \nprint(lmapm.version) \n", // 18
		"-- Minimization of a function \n\nfunction booth(x) \n   y = math.pow(x[1] + 2*x[2] - 4, 2) \n   y = y + math.pow(2*x[1] + x[2] - 5, 2) \n   return y \nend \n\nx = { -5, 5 } \niters = optim.minimize(\"booth\", x, 100, 1e-7) \n-- expected: x = {2,  1} \nres = string.format(\"\\n x = [%g %g]  iters = %d\\n\", x[1], x[2], iters) \n\ncls() \nio.write(res) \n", // 19
		"-- Zero of a function \n\nfunction func(x) \n    return x^2 - x - 1 \nend \n\n-- expected: x ~ -0.618034 \nx = optim.root(\"func\", -2, 2) \nres = string.format(\"x = %g   f(x) = %g\\n\", x, func(x)) \ncls() \nio.write(res) \n", // 20
		"-- AES encryption \n\nlcrypt = require(\"lcrypt\") \nfunction printbytes(t) \n    local str = '{ 0x' \n    for _,v in pairs(t) do \n        str = str .. string.format('%02X', v) \n    end \n    str = str .. ' }' \n    print(str, \"\\n\") \nend \n\ncls() \n\n-- array of bytes \ninp = { 0x6B, 0xC1, 0xBE, 0xE2, 0x2E, 0x40, 0x9F, 0x96, 0xE9, 0x3D, 0x7E, 0x11, 0x73, 0x93, 0x17, 0x2A } \nprint(\"Input:\") \nprintbytes(inp) \n\n-- AES key (16 bytes = 128 bits) \nkey = { 0x2B, 0x7E, 0x15, 0x16, 0x28, 0xAE, 0xD2, 0xA6, 0xAB, 0xF7, 0x15, 0x88, 0x09, 0xCF, 0x4F, 0x3C } \nprint(\"Key:\") \nprintbytes(key) \n\n-- encrypt the array of bytes \noutp = lcrypt.encrypt(inp, key) \n\n-- decrypt the array of bytes and compare to the initial data table \ninp_decrypted = lcrypt.decrypt(outp, key) \nprint(\"Decrypted:\") \nprintbytes(inp_decrypted) \n", // 21
		"-- SQL database \n\nlsql = require (\"lsql\") \ndbfilename = \"database.sqlite\" \ndb = lsql.create(dbfilename)            -- create the database \nsql = \"DROP TABLE IF EXISTS TABLE_HEADER; CREATE TABLE TABLE_HEADER(Id INTEGER, Name TEXT, Description TEXT);\" \nqy = lsql.exec(db, sql)                 -- exec a statement \nsql = \"INSERT INTO TABLE_HEADER VALUES(1, 'first', 'first description')\" \nqy = lsql.exec(db, sql) \nsql = \"INSERT INTO TABLE_HEADER VALUES(2, 'second', 'second description')\" \nqy = lsql.exec(db, sql) \n\nqy = lsql.query(db, \"SELECT * FROM 'TABLE_HEADER' LIMIT 0,2\") \nlsql.next(db, qy)                       -- go to the first row \nid = lsql.read(db, qy, 1)               -- read column #1 \nname = lsql.read(db, qy, 2)             -- read column #2 \ndescription = lsql.read(db, qy, 3)      -- read column #3 \nprint(\"\\n\", id, name, description) \nlsql.next(db, qy)                       -- go to the next row \nid = lsql.read(db, qy, 1)               -- read column #1 \nname = lsql.read(db, qy, 2)             -- read column #2 \ndescription = lsql.read(db, qy, 3)      -- read column #3 \nprint(\"\\n\", id, name, description) \nlsql.close(db)                          -- close the database \n", // 22
	};

/*========================================*/
/*========================================*/
  public String getFindwhat ()
  { int iStart;
    int iEnd;
    try
    { iStart = m_edtScript.getSelectionStart();
      iEnd = m_edtScript.getSelectionEnd();
      // Fills the search with the current selection when it is 1 to 20 characters long; otherwise
      // the last search text is kept. A selection 5..12 makes its 7 characters the search, while a
      // selection 5..40 (35 characters) leaves the search unchanged.
      if (iEnd > iStart)
      { if (iEnd <= (iStart + 20)) // 20 carateres
        { m_strFindwhat = m_edtScript.getText().toString().substring (iStart, iEnd);
        }
      }
    } catch (Throwable e)
    { }  
    // Any failure while reading the selection also falls back to the stored value.
    return m_strFindwhat;
  } // getFindwhat

/*========================================*/
/*========================================*/
  public void setFindwhat (String strValue)
  { m_strFindwhat = strValue;
  } // setFindwhat

/*========================================*/
/*========================================*/
  public String getReplaceWith ()
  { return m_strReplaceWith;
  } // getReplaceWith

/*========================================*/
/*========================================*/
  public void setReplaceWith (String strValue)
  { m_strReplaceWith = strValue;
  } // setReplaceWith

/*========================================*/
/*========================================*/
  private WINDOWSHOWN getWindowShown ()
  { return m_iWindowShown;
  } // getWindowShown

/*========================================*/
/*========================================*/
  private void setWindowShown (WINDOWSHOWN iWindow)
  { m_iWindowShown = iWindow; 
  } // setWindowShown

/*========================================*/
/*========================================*/
  private void sendMessage (String [] arrStrMessage, String [] arrStrData)
  { String strMessageid;
    int iPos;
    int iCount;
    iCount = arrStrMessage.length;
    // Between 1 and 7 keys are accepted, and the data array must be the same length; otherwise
    // nothing is sent.
    if (iCount < 1 || iCount > 7) { return; }
    iCount = arrStrData.length;
    if (iCount != arrStrMessage.length) { return; }
    // Only the keys in BROADCAST_TOSERVICE_MSG are cleared. Other extras put there by earlier
    // calls stay on the reused intent.
    for (String strTmp:BROADCAST_TOSERVICE_MSG)
    { m_IntentToService.removeExtra (strTmp); }
    iCount = arrStrMessage.length;
    for (iPos = 0; iPos < iCount; iPos++)
    { strMessageid = arrStrMessage [iPos];
      m_IntentToService.putExtra (strMessageid, arrStrData [iPos]);
    }
    // The broadcast carries the ToService action that m_IntentToService was built with.
    sendBroadcast (m_IntentToService);
  } // sendMessage

/*========================================*/
/*========================================*/
  private boolean getPrintRunTime ()
  { return m_bExecutionTime;
  } // getPrintRunTime

/*========================================*/
/*========================================*/
  private void setPrintRunTime (boolean bValue)
  { m_bExecutionTime = bValue;
  } // setPrintRunTime

/*========================================*/
/*========================================*/
  private boolean getOutputAutoclear ()
  { return m_bOutputAutoclear;
  } // getOutputAutoclear

/*========================================*/
/*========================================*/
  private void setOutputAutoclear (boolean bValue)
  { m_bOutputAutoclear = bValue;
  } // setOutputAutoclear

/*========================================*/
/*========================================*/
  private void endRunning (int iErrorline, long llTiming, String strStopMessage)
  { int iHigh;
    int iLength;
    int iMsgLength;
    int iPos;
    String strHighLight;
    String strMessage;
    double dRuntimeMs;
    double dRuntimeSeconds;
    String strAutorunScript;
    try
    { m_iStopRetry = 0;
      // strMessage keeps the service's final text. strStopMessage is reused below to hold the
      // current output when run times are printed.
      strMessage = strStopMessage;
      // With run-time printing on, the time line of the previous run is cut from the output first,
      // so repeated runs without auto-clear leave a single time line.
      if (getPrintRunTime ())
      { strStopMessage = m_edtScriptOutput.getText().toString();
        iLength = strStopMessage.length();

// Effacer n‚cessairement le "Time:" pr‚c‚demment trouv‚.
        if (!strStopMessage.equals (""))
        { iPos = strStopMessage.indexOf (getString (R.string.strRunTime));
          if (iPos >= 0 && iPos < iLength) 
          { strHighLight = "";
            iHigh = iPos;
            while (true)
            { if (iHigh >= iLength) { iHigh = -1; break; }
              if (strStopMessage.charAt (iHigh) == '\n') { iHigh++; break; }
              iHigh++;
            }
            if (iHigh > iPos)
            { strHighLight = strStopMessage.substring (0, iPos);
              strHighLight = strHighLight + strStopMessage.substring (iHigh, iLength);
              // The trimmed text is written back and read again, so the newline checks below work
              // on the output as it now stands.
              m_edtScriptOutput.setContent (strHighLight);
  	          strStopMessage = m_edtScriptOutput.getText().toString();
              iLength = strStopMessage.length();
            }
          }
        }

// Afficher le temps d'‚xecution.
        dRuntimeMs = llTiming / 1000000.;
        // Makes the time start on a new line. A final message that does not end in a newline gets
        // one; with no message, the last character of the current output decides.
        iMsgLength = strMessage.length();
        if (iMsgLength > 0)
        { if (strMessage.charAt (iMsgLength - 1) != '\n')
          { strMessage = strMessage + "\n"; }
        } else
        { if (iLength > 0) 
          { if (strStopMessage.charAt (iLength - 1) != '\n')
            { strMessage = strMessage + "\n"; }
          }
        }
        // Times under 10,000 ms are printed in ms and longer ones in seconds; 12,345.6 ms prints
        // as 12.345600 s. Formatting uses the system locale and then turns every comma into a dot,
        // so "3,500000" becomes "3.500000".
        if (dRuntimeMs < 10000.)
        { strHighLight = getString (R.string.strRunTime) + " = %f ms\n";
          strMessage = strMessage + String.format (
            SigmaApp.getSystemLocale (getResources().getConfiguration()),
            strHighLight, dRuntimeMs).replace (",",".");
        } else 
        { dRuntimeSeconds = dRuntimeMs / 1000.;
          strHighLight = getString (R.string.strRunTime) + " = %f s\n";
          strMessage = strMessage + String.format (
            SigmaApp.getSystemLocale (getResources().getConfiguration()),
            strHighLight, dRuntimeSeconds).replace (",",".");
        }
      }
      // printOut ignores an empty string, so nothing is appended when the service sent no text and
      // no time was added.
      printOut (strMessage);
      // The title goes back to the script name, or to the app title for an unnamed script, in
      // white.
      strHighLight = getScriptFilename();
      if (!strHighLight.equals (""))
      { setTitle (strHighLight, Color.WHITE); }
      else
        setTitle (ACTIVITYTITLE, Color.WHITE);
      m_btnRun.setText (R.string.strScriptRun);
      m_btnRun.setTextColor (Color.WHITE);
      // A stop by the user is not treated as an error, so no line is highlighted.
      if (strMessage.startsWith (STOPPED_MESSAGE))
      { iErrorline = -1; }
      if (iErrorline >= 0) 
      { strAutorunScript = getAutorunScript ();
        iHigh = -1;
        if (strAutorunScript != null) 
        { iLength = strAutorunScript.length();
          for (iPos = 0; iPos < iLength; iPos++)
          { if (strAutorunScript.charAt (iPos) == '\n') { iHigh++; }
          }
          iHigh++;
        }
        if (iHigh > 0) 
        { if (iErrorline < iHigh)
          { SigmaApp.showMessage (this, getString (R.string.strScriptAutorunErr),
              true, true); 
            iErrorline = -1;
          } else
            iErrorline -= iHigh;
        }
      }
      // A negative line is what the rest of this class uses for no error. The editor is redrawn
      // before the error line is highlighted.
      m_edtScript.setErrLine (iErrorline);
      m_edtScript.invalidate();
      m_edtScript.highlightErr();
    } catch (Throwable e) 
    { m_btnRun.setText (R.string.strScriptRun);
      m_btnRun.setTextColor (Color.WHITE); 
    }
  } // endRunning

/*========================================*/
/*========================================*/
  private boolean getAutoRunOpen ()
  { return m_bAutoRunOpen;
  } // getAutoRunOpen

/*========================================*/
/*========================================*/
  private void setAutoRunOpen (boolean bValue)
  { m_bAutoRunOpen = bValue;
  } // setAutoRunOpen

/*========================================*/
/*========================================*/
  private String getAutorunFilename ()
  { return m_strAutorunFilename;
  } // getAutorunFilename

/*========================================*/
/*========================================*/
  private void setAutorunFilename (String strValue)
  { m_strAutorunFilename = strValue;
  } // setAutorunFilename

/*========================================*/
/*========================================*/
  private String getAutorunScript (BufferedReader brInputStream)
  { long llScriptLength = 0L;
    long llLineCount = 0L;
    String strInputLine;
    int iLineLength = 0;
    int iEmpty = 0;
    String strAutorunScript = "";
    try
    { while (true)
      { strInputLine = brInputStream.readLine();
        // Reading stops at end of input, or once the characters or lines already taken reach
        // MAXFILESIZE or MAXFILELINES. The limits are checked before a line is added, so the last
        // line can push the size past the limit.
        if (strInputLine == null) { break; }
        if (llScriptLength >= MAXFILESIZE) { break; }
        if (llLineCount >= MAXFILELINES) { break; }
        llLineCount++;
        // Tabs become four spaces and stray CR or LF characters are removed. Line lengths here are
        // therefore counted after tab expansion but before trailing spaces are trimmed.
        strInputLine = strInputLine.replace ("\t", "    ");
        strInputLine = strInputLine.replace ("\r", "");
        strInputLine = strInputLine.replace ("\n", "");
        iLineLength = strInputLine.length();
        llScriptLength += iLineLength;

      // Keep at most one empty line in a row; drop blank lines and trailing spaces.
        if (iLineLength < 1)
        { if (iEmpty < 1)
          { strAutorunScript += "\n";
            iEmpty++;
          }
        }
        else
            { int iPos = iLineLength - 1;
            // Walks back over trailing spaces. A line of spaces only leaves iPos at -1; it is
            // dropped and does not count as an empty line.
            while (iPos >= 0)
            { if (strInputLine.charAt (iPos) != ' ') { break; }
                iPos--;
            }
            if (iPos < 0)
            { }
            else
            { if (iPos < (iLineLength - 1))
                { strInputLine = strInputLine.substring (0, iPos + 1); }
                // Each kept line is stored with a trailing space before its newline, the same form
                // openScript gives the editor text.
                strAutorunScript = strAutorunScript + strInputLine + " ";
                strAutorunScript += "\n";
                iEmpty = 0;
                }
        }
      } // while
      brInputStream.close();
      // Only autorun text counting more than 4 characters is returned. Shorter text, an empty file
      // or a read error gives null, which callers treat as no autorun.
      if (llScriptLength > 4) // 4 caractŠres
      { return strAutorunScript; }
    } catch (Throwable e)
    { return null; }
    return null;
  } // getAutorunScript

/*========================================*/
/*========================================*/
  private String getAutorunScript ()
  { String strAutorunPath;
    BufferedReader brInputStream;
    try 
    { strAutorunPath = getAutorunFilename();
      // A path shorter than 4 characters, or the localized "none" value, means no autorun file is
      // set.
      if (strAutorunPath.equals ("") || strAutorunPath.length() < 4) { return null; }
      if (strAutorunPath.equalsIgnoreCase (getString (R.string.strNone))) { return null; }
      // From Android 10 the stored value is a content URI string from the document picker. Earlier
      // versions store a plain file path, which must name an existing regular file.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      { Uri uri = Uri.parse (strAutorunPath);
        ContentResolver contentResolver = getContentResolver();
        InputStream inputStream = contentResolver.openInputStream (uri);
        brInputStream = new BufferedReader (new InputStreamReader (inputStream));
        return getAutorunScript (brInputStream);
      } else
        { File f = new File (strAutorunPath);
          if (!f.isFile()) { return null; }
          FileInputStream fin = new FileInputStream (f);
          brInputStream = new BufferedReader (new InputStreamReader (fin));
          return getAutorunScript (brInputStream);
        }
    } catch (Throwable e) { }
    // Any failure, such as a revoked URI permission or a missing file, gives null.
    return null;
  } // getAutorunScript

/*========================================*/
/*========================================*/
  private CharSequence getScriptSnippet (int iRow)
  { if (iRow >= 0 && iRow < SNIPPETS_COUNT)
    { return m_arrScriptSnippetsContent [iRow]; }
    // Positions below zero, or at or above SNIPPETS_COUNT, give an empty snippet.
    return "";
  } // getScriptSnippet

/*========================================*/
/*========================================*/
  private CharSequence getScriptSample (int iRow)
  { if (iRow >= 0 && iRow < SAMPLES_COUNT)
    { return m_arrScriptSamplesContent [iRow]; }
    // Positions below zero, or at or above SAMPLES_COUNT, give an empty sample.
    return "";
  } // getScriptSample

/*========================================*/
/*========================================*/
  private float getFontSizeOutput ()
  { return m_fFontSizeOutput;
  } // getFontSizeOutput

/*========================================*/
/*========================================*/
  private void setFontSizeOutput (float fValue)
  { if (fValue >= FONTSIZE_MIN && fValue <= FONTSIZE_MAX)
    { m_fFontSizeOutput = fValue;
      // Reached only when the size is within FONTSIZE_MIN..FONTSIZE_MAX inclusive; for example 50
      // is ignored, and both the field and the widget keep their old size.
      m_edtScriptOutput.setFontSize (fValue);
    }
  } // setFontSizeOutput

/*========================================*/
// ScriptWindow
/*========================================*/
  private String getScriptInput ()
  { return m_edtScript.getText().toString();
  } // getScriptInput

/*========================================*/
// ScriptWindow
/*========================================*/
  private void setScriptInput (String strContent)
  { m_edtScript.setContent (strContent);
  } // setScriptInput

/*========================================*/
// ScriptWindow
/*========================================*/
  private String getScriptOutput ()
  { return m_edtScriptOutput.getText().toString(); 
  } // getScriptOutput

/*========================================*/
// ScriptWindow
/*========================================*/
  private void setScriptOutput (String strContent)
  { m_edtScriptOutput.setContent (strContent);
  } // setScriptOutput

/*========================================*/
// ScriptWindow
/*========================================*/
  private String getScriptFilename ()
  { return m_strScriptFilename;
  } // getScriptFilename

/*========================================*/
// ScriptWindow
/*========================================*/
  private String getScriptShortFilename (String filename)
  { String dirSeparator;
    String dirSeparatorAlt;
    int i;
    String strTmp;
    try 
    { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      { dirSeparator = "%2F";
      } else
        { dirSeparator = "/";
        }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
      { dirSeparatorAlt = "/";
      } else
        { dirSeparatorAlt = "%2F";
        }
      strTmp = filename;
      if (!strTmp.equals (""))
      { i = filename.lastIndexOf (dirSeparator);
        if (i > 0) { }
        else
        { i = strTmp.lastIndexOf (dirSeparatorAlt);
          dirSeparator = dirSeparatorAlt;
        }
        if (i > 0)
        { strTmp = strTmp.substring (i + dirSeparator.length());
        }
      }
      return strTmp;
    } catch(Throwable e) { }
    // Returns "" only when an exception occurs, for example on a null name.
    return "";
  } // getScriptShortFilename

/*========================================*/
// ScriptWindow
/*========================================*/
  private String getScriptDir (String filename)
  { int i;
    String strTmp;
    try
    { strTmp = filename;
      strTmp = getScriptShortFilename (strTmp);
      if (!strTmp.equals ("")) 
      { i = filename.length() - strTmp.length(); 
        strTmp = filename.substring (0, i);
      } else
        { strTmp = ""; }
      return strTmp;
    } catch (Throwable e) { }
    return "";
  } // getScriptDir

/*========================================*/
// ScriptWindow
/*========================================*/
  private void setScriptFilename (String strFilename, boolean bAddToRecent)
  { String strTmp;
    SharedPreferences sharedPrefer;
    // The field is updated first; the title below shows it only when no script is running.
    m_strScriptFilename = strFilename;
    // While a run is in progress, the title shows the name saved under ScriptRunningFilename when
    // the run started, not the new name, so the title keeps naming the script being run.
    if (isRunning())
      { m_btnRun.setText (R.string.strStopScript);
        m_btnRun.setTextColor (COLOR_RUNNING);
        sharedPrefer = getSharedPreferences ("Comet", MODE_PRIVATE);
        strTmp = sharedPrefer.getString ("ScriptRunningFilename", "");
        if (!strTmp.equals ("")) 
        { setTitle (strTmp, COLOR_RUNNING); }
        else
        { setTitle (ACTIVITYTITLE, COLOR_RUNNING); }
      }
    else
      { strTmp = m_strScriptFilename;
        if (strTmp.equals ("")) 
        { strTmp = ACTIVITYTITLE; }
        m_btnRun.setText (R.string.strScriptRun);
        m_btnRun.setTextColor (Color.WHITE);
        setTitle (strTmp, Color.WHITE);
      }
    // Every filename change marks the editor unmodified, including clearing the name for a new
    // script.
    m_edtScript.setModified (false);
    // RecentScripts.add skips names for which SigmaApp.fileExists is false. The list is written to
    // preferences straight away.
    if (true == bAddToRecent) 
    { m_RecentScripts.add (m_strScriptFilename);
      m_RecentScripts.save();
    }
  } // setScriptFilename

/*========================================*/
// ScriptWindow
/*========================================*/
  private void outputClear ()
    { try 
        { setScriptOutput (""); }
    catch (Throwable e) { }
  } // outputClear

/*========================================*/
// ScriptWindow
/*========================================*/
  private boolean isRunning ()
    { return ScriptService.isRunning (this); }

/*========================================*/
// ScriptWindow
// Lire et copier les modules
/*========================================*/
  private int copyModule (InputStream is, OutputStream os)
  { int iSizeTotal = 0;
    int iSizeRead = 0;
    // Copies in 8192-byte chunks; the size cap is checked before each read.
    byte [] buffer = new byte [8192];
    try 
    { while (true)
      { if (iSizeTotal >= MAXMODULESIZE) { break; }
        iSizeRead = is.read (buffer);
        // A read of 0 bytes ends the copy, just as end of stream (-1) does.
        if (iSizeRead <= 0) { break; }
        iSizeTotal += iSizeRead;
        os.write (buffer, 0, iSizeRead);
      }
      // Both streams are closed on success, so callers must not reuse them. The return value is
      // the byte count, and -1 signals an exception.
      is.close();
      os.flush();
      os.close();
      return iSizeTotal;
    } catch (Throwable e) { }
    return -1;
  } // copyModule

/*========================================*/
// ScriptWindow
/*========================================*/
private void runScript ()
{ 
// Initialisation
  String strScriptInput;
  String strKeyword;
  String strAutorunScript;
  int iInputLength;
  String strScriptPath;
  SharedPreferences sharedPrefer;
  SharedPreferences.Editor sharedEditor;

  try 
  { if (getOutputAutoclear())
    { setScriptOutput (""); }
    // Only one run at a time: a second request only shows the already-running message.
    if (isRunning())
      { SigmaApp.showMessage (this, getResources().getString (R.string.strScriptRunning), false);
        return; 
      }
    // Moving focus to the output pane hides the soft keyboard through onFocusChange.
    m_edtScriptOutput.requestFocus();
    strScriptInput = m_edtScript.getText().toString();
    // A single space is the placeholder for an empty editor, so it counts as no script.
    if (strScriptInput.equals ("") || strScriptInput.equals (" ")) { return; }
    iInputLength = strScriptInput.length(); 
    if (iInputLength < 1) { return; }

// Obtenir les informations sur l'auteur et la version.
    if (iInputLength < 12)
    { strKeyword = strScriptInput.toUpperCase (SigmaApp.LOCALET);
      strKeyword = ScriptService.trim (strKeyword);
      if (strKeyword.equals ("AUTH") ||
          strKeyword.equals ("AUTHOR") ||
          strKeyword.equals ("DEV") ||
          strKeyword.equals ("DEVELOPER") ||
          strKeyword.equals ("NOVAK"))
      { strScriptInput = "\nProf. Jan NOVAK"
          + "\njan.novak@mail.example";
        printOut (strScriptInput);
        return;
      } else if (strKeyword.equals ("VERSION"))
      { sharedPrefer = getSharedPreferences ("Comet", MODE_PRIVATE);
        // VERSION prints the app name, the package version name, SigmaApp.getVersion and the
        // service version text stored under ScriptService_Version.
        strAutorunScript = sharedPrefer.getString ("ScriptService_Version", "");
        strScriptInput = "\n" + getString (R.string.strAppName)
          + " v" + getPackageManager().getPackageInfo (getPackageName(), 0).versionName
          + " (#" + SigmaApp.getVersion (this)
          + ")\n" + strAutorunScript;
        printOut (strScriptInput);
        return;
      }
    }
    // The autorun text is read again on every run and sent alongside the script. endRunning later
    // subtracts its line count from error line numbers.
    strAutorunScript = getAutorunScript();

    if (strAutorunScript == null) 
    { strAutorunScript = ""; }
    m_edtScriptOutput.removeErrorMessage();
    // The script's directory, separator included, is sent as InputPath; an unnamed script sends
    // "".
    if (!m_strScriptFilename.equals (""))
    { strScriptPath = m_strScriptFilename; 
      strScriptPath = getScriptDir (strScriptPath);
    } else
      { strScriptPath = ""; }


// Start the service.
    registerReceiver (m_BroadcastReceiver, m_IntentFromService, Context.RECEIVER_NOT_EXPORTED);

// Completer les comptes-rendus.
    sharedPrefer = getSharedPreferences ("Comet", MODE_PRIVATE);
    sharedEditor = sharedPrefer.edit ();
    sharedEditor.putString ("ScriptWindow_Action", "Start");
    sharedEditor.putString ("ScriptWindow_InputAutorun", strAutorunScript);
    sharedEditor.putString ("ScriptWindow_Input", strScriptInput);
    sharedEditor.putString ("ScriptWindow_InputPath", strScriptPath);
    sharedEditor.commit ();
    m_Intent.putExtra ("ScriptWindow_Action", "Start");
    m_Intent.putExtra ("ScriptWindow_InputAutorun", strAutorunScript);
    m_Intent.putExtra ("ScriptWindow_Input", strScriptInput);
    m_Intent.putExtra ("ScriptWindow_InputPath", strScriptPath);
    startService (m_Intent);

    // The Run button turns into Stop and takes the running colour. onClick decides between
    // starting and stopping with isRunning, not with this label.
    m_btnRun.setText (R.string.strStopScript);
    m_btnRun.setTextColor (COLOR_RUNNING);
    if (!m_strScriptFilename.equals ("")) 
      { setTitle (m_strScriptFilename, COLOR_RUNNING);
        // Saved so that setScriptFilename can keep showing this script's name in the title for as
        // long as the run lasts.
        sharedEditor.putString ("ScriptRunningFilename", m_strScriptFilename);
        sharedEditor.commit ();
      }
    else
      { setTitle (ACTIVITYTITLE, COLOR_RUNNING); }
    return;
  } catch (Throwable thrTmp) 
  { }
  // Reached only when an exception escaped the try block above. The engine-not-loaded message is
  // shown, and endRunning resets the button and the title.
  strScriptInput = getString (R.string.strEngineNotLoaded);
  SigmaApp.showMessage (this, strScriptInput, true, true);
  endRunning (-1, 0L, strScriptInput);
 } // runScript

/*========================================*/
// ScriptWindow
/*========================================*/
  private void printOut (String strMessage)
  { try 
    { if (strMessage.equals ("")) { return; } 
      // Any non-empty text first makes the output pane visible, even if the user had hidden it.
      setOutputVisibility (true);
      appendOut (strMessage); 
    } catch (Throwable e) { }
  } // printOut(s)

/*========================================*/
// ScriptWindow
/*========================================*/
  private void appendOut (String strMessage)
  { try
    { m_edtScriptOutput.appendStr (strMessage); }
    catch (Throwable e) { }
  } // appendOut

/*========================================*/
// ScriptWindow
/*========================================*/
  private void setThemeOutput ()
  { SharedPreferences sharedPrefer; 
    ScriptEdit.EDITORTHEME iTheme;
    int iIndex;
    try 
    { sharedPrefer = getSharedPreferences ("Comet", MODE_PRIVATE);
      iIndex = sharedPrefer.getInt
        ("ScriptEditorTheme", 0);
      // The saved index selects a ScriptEdit.EDITORTHEME constant. A missing key gives the first
      // constant, and an out-of-range index throws, which leaves the theme unchanged.
      iTheme = ScriptEdit.EDITORTHEME.values() [iIndex];
      m_edtScriptOutput.setTheme (iTheme);
    } catch (Throwable e) { }
  } // setThemeOutput

/*========================================*/
// ScriptWindow
/*========================================*/
  private void updateTitle (int iTextColor)
  { try 
    { if (m_txtTitle.getHighlightSyntax())
      { m_txtTitle.highlightSyntax(); }
      // Runs after every change of title text, with the colour to use.
      m_txtTitle.reinitUI (iTextColor);
    } catch (Throwable e) { }
  } // updateTitle

/*========================================*/
// ScriptWindow
/*========================================*/
  public void setTitle (String strFilename, int iTextColor)
  { String strTitle;
    try 
    { strTitle = getScriptShortFilename (strFilename);
      // An empty short name leaves the current title in place.
      if (strTitle == null || strTitle.isEmpty()) { return; }
      m_txtTitle.setText (strTitle);
      updateTitle (iTextColor);
    } catch (Throwable e) { }
  } // setTitle(s)

/*========================================*/
// ScriptWindow
/*========================================*/
  public void setTitle (int iResId, int iTextColor)
  { try 
    { m_txtTitle.setText (iResId);
      updateTitle (iTextColor);
    } catch (Throwable e) { }
  } // setTitle(i)

/*========================================*/
// ScriptWindow
/*========================================*/
public String getWindowTitle() {
  try {
    return m_txtTitle.getText().toString();
  } catch (Throwable e) { }
  // null means the title could not be read; ModulesManager then skips saving and restoring it.
  return null;
}

/*========================================*/
// ScriptWindow
/*========================================*/
  public void setTitle (String strFilename)
  { setTitle (strFilename, Color.WHITE); }

/*========================================*/
// ScriptWindow
/*========================================*/
  @Override
  public void setTitle (int iResId)
  { setTitle (iResId, Color.WHITE); }

/*========================================*/
// ScriptWindow
/*========================================*/
  public void updateTitleColor (int iTextColor)
  { try 
    { updateTitle (iTextColor); }
    catch (Throwable e) { }
  } // updateTitleColor

/*========================================*/
// ScriptWindow
/*========================================*/
  private void updateMainView ()
  { SharedPreferences sharedPrefer;
    try 
    { m_btnOpen = findViewById (R.id.btnOpen);
      m_btnSave = findViewById (R.id.btnSave);
      m_btnSnippets = findViewById (R.id.btnSnippets);
      m_btnRun = findViewById (R.id.btnRun);

// Haut.
      LinearLayout layout = findViewById (R.id.layoutScriptTop);
      layout.setBackgroundResource (R.drawable.toolbar);

// Boutons.
      m_btnOpen.setBackgroundResource (R.drawable.buttonbar);
      m_btnOpen.setLines (1);
      m_btnOpen.setTextColor (Color.WHITE);
      m_btnOpen.setText (R.string.strScriptOpen);
      m_btnOpen.setTypeface (Typeface.MONOSPACE, Typeface.BOLD);
      m_btnOpen.setTextSize (12.0F);
      m_btnOpen.setOnClickListener (this);

      m_btnSave.setBackgroundResource (R.drawable.buttonbar);
      m_btnSave.setLines (1);
      m_btnSave.setTextColor (Color.WHITE);
      m_btnSave.setText (R.string.strScriptSave);
      m_btnSave.setTypeface (Typeface.MONOSPACE, Typeface.BOLD);
      m_btnSave.setTextSize (12.0F);
      m_btnSave.setOnClickListener (this);

      m_btnSnippets.setBackgroundResource (R.drawable.buttonbar);
      m_btnSnippets.setLines (1);
      m_btnSnippets.setTextColor (Color.WHITE);
      m_btnSnippets.setText (R.string.strScriptCode);
      m_btnSnippets.setTypeface (Typeface.MONOSPACE, Typeface.BOLD);
      m_btnSnippets.setTextSize (12.0F);
      m_btnSnippets.setOnClickListener (this);

      m_btnRun.setBackgroundResource (R.drawable.buttonbar);
      m_btnRun.setLines (1);
      m_btnRun.setTextColor (Color.WHITE);
      m_btnRun.setText (R.string.strScriptRun);
      m_btnRun.setTypeface (Typeface.MONOSPACE, Typeface.BOLD);
      m_btnRun.setTextSize (12.0F);
      m_btnRun.setOnClickListener (this);
      // A long press on Run opens the editor settings; see onLongClick.
      m_btnRun.setOnLongClickListener (this);

// Centre.
      m_edtScript = findViewById (R.id.edtScript);
      // The editor starts with the one-space placeholder. onResume and updateLayout load the saved
      // text afterwards.
      setScriptInput (" ");
      // The editor's long press is forwarded with the last touch position. Returning false lets
      // the default long-press handling continue.
      m_edtScript.setOnLongClickListener (new View.OnLongClickListener()
        { @Override
          public boolean onLongClick (View v)
            { m_edtScript.handleLongClick (m_edtScript.getTouchX(), m_edtScript.getTouchY());
              return false;
            }
        }
      );
      try 
      { m_UndoRedo = new SigmaUndoRedo (m_edtScript);
        sharedPrefer = getSharedPreferences ("Comet", MODE_PRIVATE);
        m_UndoRedo.restoreState (sharedPrefer);
      } catch (Throwable thr00) { }

// Bas.
      m_edtScriptOutput = findViewById (R.id.edtScriptOutput);
      m_edtScriptOutput.setText ("");
      // The focus and long-press handlers on the output pane keep it free of the soft keyboard and
      // open its context menu.
      m_edtScriptOutput.setOnFocusChangeListener (this);
      m_edtScriptOutput.setOnLongClickListener (this);
      setThemeOutput();
    } catch (Throwable e) { }
  }
	
	private void createActivity() {
		try {
			// The window feature must be requested before setContentView. Both lines run on every
			// call, ahead of the guard below.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.script);
			// Changes the flags of the intent that started this activity; no new intent is
			// created.
			getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Skip the setup when it has already been done and not torn down since
			SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
			// The flag is set at the end of a successful setup and cleared by onCreate,
			// destroyActivity and the catch below. Until one of those clears it, calls from
			// onStart and onResume redo only the window setup above.
			boolean bActivityCreated=sharedPrefs.getBoolean("ScriptActivityCreated",false);
			if(bActivityCreated) return;			
			
			// The rows of the snippet and sample lists come from the title arrays, in the same
			// order as their contents.
			m_listSnippets=new ArrayList<String>();
			m_listSnippets.clear();
			for(int index=0; index<m_arrScriptSnippetsTitle.length; index++)
				m_listSnippets.add(m_arrScriptSnippetsTitle[index].toString());
			
			m_listSamples=new ArrayList<String>();
			m_listSamples.clear();
			for(int index=0; index<m_arrScriptSamplesTitle.length; index++)
				m_listSamples.add(m_arrScriptSamplesTitle[index].toString());

			// Rows of the output context menu. The run-time row is relabelled each time the menu
			// opens.
			m_listContextMenuOutput=new ArrayList<String>();
			m_listContextMenuOutput.clear();
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptOutputClear));
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptFontIncrease));
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptFontDecrease));
			m_listContextMenuOutput.add(getResources().getString(R.string.strPrintRunTimeNo));
			m_listContextMenuOutput.add(getResources().getString(R.string.strHideOuptut));		
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptSettings));

			// Main menu rows. showMenu picks the action by comparing the clicked text with these
			// strings, so two rows must never share a label.
			m_listMenu=new ArrayList<String>();
			m_listMenu.clear();
			m_listMenu.add(getResources().getString(R.string.strScriptNew));
			m_listMenu.add(getResources().getString(R.string.strScriptOpen));
			m_listMenu.add(getResources().getString(R.string.strScriptSaveLong));
			m_listMenu.add(getResources().getString(R.string.strScriptSaveAs));
			m_listMenu.add(getResources().getString(R.string.strScriptPriv));
			m_listMenu.add(getResources().getString(R.string.strScriptRecent));
			m_listMenu.add(getResources().getString(R.string.strSelectModule));
			m_listMenu.add(getResources().getString(R.string.strModulesManager));
			m_listMenu.add(getResources().getString(R.string.strScriptUndo));
			m_listMenu.add(getResources().getString(R.string.strScriptRedo));
			m_listMenu.add(getResources().getString(R.string.strFind));
			m_listMenu.add(getResources().getString(R.string.strFindReplace));
			m_listMenu.add(getResources().getString(R.string.strScriptRunLong));
			m_listMenu.add(getResources().getString(R.string.strHideOuptut));
			m_listMenu.add(getResources().getString(R.string.strKeyboardHide));
			m_listMenu.add(getResources().getString(R.string.strScriptSnippets));
			m_listMenu.add(getResources().getString(R.string.strScriptSamples));
			m_listMenu.add(getResources().getString(R.string.strScriptSettings));
			m_listMenu.add(getResources().getString(R.string.strScriptSettingsOutput));
			m_listMenu.add(getResources().getString(R.string.strHelp));
			m_listMenu.add(getResources().getString(R.string.strExit));
			
			// The menu button in the title bar opens the same menu as the hardware menu key.
			m_btnMenu= findViewById(R.id.btnMenu);
			m_btnMenu.setBackgroundResource(R.drawable.titlebar);
			m_btnMenu.setTextColor(SigmaApp.MENUCOLOR);
			m_btnMenu.setText(R.string.strMenu);
			m_btnMenu.setTypeface(Typeface.DEFAULT_BOLD);
			m_btnMenu.setTextSize(16);
			m_btnMenu.setShadowLayer(1,1,1,Color.GRAY);
	    	m_btnMenu.setOnClickListener(new Button.OnClickListener() {  
				@Override
				public void onClick(View v) { showMenu(); }});		

			// This view stands in for the window title removed by FEATURE_NO_TITLE; the setTitle
			// overloads write to it.
			m_txtTitle= findViewById(R.id.txtTitleBar);
			m_txtTitle.setBackgroundResource(R.drawable.titlebar);			    		
			m_txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_title, 0, 0, 0);
			m_txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
			m_txtTitle.setTextSize(16);
			m_txtTitle.setShadowLayer(1,1,1,Color.GRAY);
			m_txtTitle.setHighlightSyntax(false);

			updateMainView();

			// Intent that runScript uses to start ScriptService and that the stop confirmation
			// uses to stop it.
			m_Intent=new Intent(this,ScriptService.class);
			
			Editor editor=sharedPrefs.edit();
			// Marks setup as done. ScriptActivityStopped is cleared so that the next
			// destroyActivity call runs in full.
			editor.putBoolean("ScriptActivityCreated",true);
			editor.putBoolean("ScriptActivityStopped",false);	
			editor.commit();
		}
		catch(Throwable t) {
			// After a failure both flags are cleared, so the next lifecycle call retries the whole
			// setup.
			SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
			Editor editor=sharedPrefs.edit();
			editor.putBoolean("ScriptActivityCreated",false);
			editor.putBoolean("ScriptActivityStopped",false);	
			editor.commit();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try {
			// Both flags are cleared for each new instance, so values left by an earlier instance
			// cannot make createActivity skip its setup.
			SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
			Editor editor=sharedPrefs.edit();
			editor.putBoolean("ScriptActivityCreated",false);
			editor.putBoolean("ScriptActivityStopped",false);	
			editor.commit();
        }
        catch(Throwable t) {}
		createActivity();
	}

	@Override
	public void onStart() {
		super.onStart();
		// After a completed setup with no teardown since, this repeats only the window setup at
		// the start of createActivity.
		createActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		createActivity();
        try {			
    		// A run started before this instance existed goes on reporting, so the receiver is
    		// registered again while the service is still running.
    		boolean bRunning=isRunning();
    		if(bRunning) {
    			registerReceiver(m_BroadcastReceiver,m_IntentFromService,RECEIVER_EXPORTED);    			
    		}    			    		
			new Eula(this).show();	        	
			// updateLayout inflates a fresh pane and restores the saved settings. restoreWidget
			// then reapplies the output font, and showWindow reopens any dialog that was open.
			updateLayout();
			restoreWidget();
			showWindow();			
            SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
			// Name of the calling activity; finishThis builds the preference key it resets from
			// this name.
			m_strParentActivity=sharedPrefs.getString("ScriptWindow_ParentActivity","");	
			if(m_strParentActivity==null) m_strParentActivity="";
            int nErrLine=sharedPrefs.getInt("ScriptErrLine",-1);
            // The default " " is the editor placeholder. The filename and the output are restored
            // only when the saved script is non-empty.
            String strScript=sharedPrefs.getString("ScriptInput"," ");
            String strFilename="";
            if(strScript.length()>0) strFilename=sharedPrefs.getString("ScriptFilename","");         
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
            	 // On Android 10+ a URI whose permission is no longer valid is dropped, so the
            	 // script becomes unnamed instead of pointing at a document it cannot use.
            	 if(!SigmaApp.isUriValid(this,Uri.parse(strFilename))) strFilename="";
            }
            // The filename is set before the text because setScriptFilename clears the modified
            // flag, which is restored from preferences further down.
            setScriptFilename(strFilename,false);
    	    setScriptInput(strScript);
    	    m_UndoRedo.restoreState(sharedPrefs);
            String strOutput="";
            if(strScript.length()>0) strOutput=sharedPrefs.getString("ScriptOutput","");
            setScriptOutput(strOutput);
    		// A saved error line is applied only when there is a script; otherwise -1 clears it.
    		// With an error line, the editor highlights it instead of restoring the saved
    		// selection.
    		m_edtScript.setErrLine(strScript.length()>0?nErrLine:-1);
    		showKeyboard(m_bKeyboardShown);
			if(nErrLine>=0) m_edtScript.highlightErr();
			else m_edtScript.setSelection(sharedPrefs.getInt("ScriptSelectionStart",0),sharedPrefs.getInt("ScriptSelectionEnd",0));		            	
			// ScriptFileSaved holds the isModified() value that saveInput stored, so true here
			// means unsaved changes.
			m_edtScript.setModified(sharedPrefs.getBoolean("ScriptFileSaved",false));
			m_edtScriptOutput.requestFocus();
			String strMessageToShow=sharedPrefs.getString("ScriptWindow_showMessage","");
			// A pending message longer than 2 characters is removed from preferences in every
			// case. It is shown only if it was posted between 2 ms and 10 s before now: posted at
			// T and resumed at T+5000 it appears, while at T+12000 it is dropped.
			if(strMessageToShow.length()>2) {
	            long nShowMessageTime=sharedPrefs.getLong("ScriptWindow_showMessage_Time",0);
				long nCurrentTime=System.currentTimeMillis();
    			Editor editor=sharedPrefs.edit();
    			editor.remove("ScriptWindow_showMessage");
    			editor.remove("ScriptWindow_showMessage_Time");	
    			editor.commit();
				// Only show a pending message that was posted within the last ten seconds
	        	if(nShowMessageTime>1024 && nCurrentTime>nShowMessageTime+1 && nCurrentTime<=nShowMessageTime+10000) SigmaApp.showMessage(this,strMessageToShow,true);
			}			
			// When a run is in progress, the Run button and the title take the running colour.
			if(bRunning) {
				m_btnRun.setTextColor(COLOR_RUNNING);
				updateTitleColor(COLOR_RUNNING);
			}
		}
        catch(Throwable t) { }
	}

	private void destroyActivity() {
		try {
			// The module scan is cancelled first, even when the rest of the teardown is skipped.
			m_ModulesManager.cancelTask();
        	SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);        	
        	// onPause, onStop, onDestroy and finishThis all call this. ScriptActivityStopped lets
        	// only the first of them do the teardown, until createActivity or onCreate clears the
        	// flag.
        	boolean bActivityStopped=sharedPrefs.getBoolean("ScriptActivityStopped",false);
        	if(bActivityStopped) return;        	
    		// The script dialogs are closed first, so a half-typed input is saved under
    		// Droid_InputData before state is written.
    		dismissDroidDialog();
            try {
	            if(m_Dialog!=null) {
		        	m_Dialog.dismiss();
					m_Dialog=null;
	            }
	            if(m_Alert!=null) {
		        	m_Alert.dismiss();
					m_Alert=null;
	            }
	            if(m_AlertIn!=null) {
		        	m_AlertIn.dismiss();
					m_AlertIn=null;
	            }	                
	            if(m_PopupWindow!=null) {
		        	m_PopupWindow.dismiss();
					m_PopupWindow=null;
	            }	                
            }
            catch(Throwable t) {}
			// Settings, the error line and the undo state are saved before the keyboard is
			// removed.
			saveState();			
			try {
				// Unregistering a receiver that is not registered throws; that case is ignored.
				unregisterReceiver(m_BroadcastReceiver);
			}
			catch(Throwable t) {}				
			// Leaves the editor non-editable; showKeyboard restores editing on the next resume.
			removeKeyboard();				
            Editor editor=sharedPrefs.edit();
            // Marks teardown as done and setup as pending, so the next createActivity rebuilds
            // everything.
            editor.putBoolean("ScriptActivityStopped",true);
            editor.putBoolean("ScriptActivityCreated",false);
    		editor.commit();
		}
        catch(Throwable t) {
        	// Even after a failure the receiver is released and the flags are set, so teardown is
        	// not attempted again.
        	try {
				unregisterReceiver(m_BroadcastReceiver);
			}
			catch(Throwable tt) {}	        	
        	SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
            Editor editor=sharedPrefs.edit();
            editor.putBoolean("ScriptActivityStopped",true);
            editor.putBoolean("ScriptActivityCreated",false);
    		editor.commit(); 
        }
	}

	@Override
	public void onPause() {
		// Text, filename and output are saved here, before destroyActivity, so they are stored
		// even when the stopped flag makes the teardown return early.
		saveInput();
		destroyActivity();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		destroyActivity();
		super.onStop();
	}

	@Override
	public void onDestroy() {
		destroyActivity();
		super.onDestroy();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
        if (v.getId() == R.id.edtScriptOutput) {
    			// Only gaining focus matters. The output is made non-editable and the keyboard is
    			// hidden, while multi-line display, horizontal scrolling and the chosen font size
    			// are kept.
    			if(!hasFocus) return;
    			try {
        			m_edtScriptOutput.setInputType(InputType.TYPE_NULL);			
        			InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(m_edtScriptOutput.getWindowToken(),0);
    				m_edtScriptOutput.setSingleLine(false);
    				m_edtScriptOutput.setHorizontallyScrolling(true);
        	        m_edtScriptOutput.setFontSize(getFontSizeOutput());		    				
    			}
   		        catch(Throwable t) { }
        }
	}
  
  //--------------------------------------------------------------------------------------------------------------------------------
  private void showMenu()
  {
    try
    {
      // Pressing menu again while the menu is open does nothing.
      if (m_Dialog != null)
      {
        if (m_Dialog.isShowing())
          return;
      }

      // Cleared so that closing the menu without a choice runs no action in the dismiss listener.
      m_strSelectedMenuItem = "";
      // createDialog(false) dismisses any other dialog held in m_Dialog and creates a translucent
      // one; null means creation failed.
      createDialog(false);
      if (m_Dialog == null)
        return;

      m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      m_Dialog.setContentView(R.layout.sigmamenu);
      m_Dialog.setCancelable(true);

      // update the dynamic menu items
      int iIndexOutputShown = m_listMenu.lastIndexOf(getResources().getString(R.string.strHideOuptut));
      // Toggle rows change their label, so each is looked up under either of its two texts before
      // being set to match the current state. The output row shows the action a click would take.
      if (iIndexOutputShown < 0)
        iIndexOutputShown = m_listMenu.lastIndexOf(getResources().getString(R.string.strViewOuptut));
      m_listMenu.set(iIndexOutputShown, (m_edtScriptOutput.getVisibility() == View.INVISIBLE)
          ? getResources().getString(R.string.strViewOuptut) : getResources().getString(R.string.strHideOuptut));

      int iIndexKeyboard = m_listMenu.lastIndexOf(getResources().getString(R.string.strKeyboardHide));
      if (iIndexKeyboard < 0)
        iIndexKeyboard = m_listMenu.lastIndexOf(getResources().getString(R.string.strKeyboardShow));
      // The keyboard row follows the editor's input type: TYPE_NULL means typing is off, and the
      // row then offers to show the keyboard.
      m_listMenu.set(iIndexKeyboard, (m_edtScript.getInputType() != InputType.TYPE_NULL)
          ? getResources().getString(R.string.strKeyboardHide) : getResources().getString(R.string.strKeyboardShow));
      
      int iIndexRun = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptRunLong));
      if (iIndexRun < 0)
        iIndexRun = m_listMenu.lastIndexOf(getResources().getString(R.string.strStopScript));
      // The run row reads Stop while the service reports a run in progress.
      m_listMenu.set(iIndexRun, isRunning() ? getResources().getString(R.string.strStopScript) : getResources().getString(R.string.strScriptRunLong));
      
      // populate the menu
      final ListView listMenu = m_Dialog.findViewById(R.id.listMenu);
      final MenuAdapter menuAdapter = new MenuAdapter(this, R.layout.listrow_menu, m_listMenu);
      listMenu.setAdapter(menuAdapter);
      listMenu.setScrollingCacheEnabled(false);
      // A click only records the row text and closes the menu; the chosen action runs in the
      // dismiss listener below.
      listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          TextView tw = (TextView) view;
          m_strSelectedMenuItem = (tw).getText().toString();
          m_Dialog.dismiss();
          m_Dialog = null;
          setWindowShown(WINDOWSHOWN.NONE);
        }
      });
      // The adapter is given the row count before enableStatus adjusts single rows below.
      menuAdapter.initStatus(m_listMenu.size());
      // enable/disable menu items
      if (m_UndoRedo != null)
      {
        // Undo and Redo are enabled only when the undo manager reports something to undo or redo.
        int iIndexUndo = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptUndo));
        int iIndexRedo = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptRedo));
        try
        {
          if (iIndexUndo >= 0)
            menuAdapter.enableStatus(iIndexUndo, m_UndoRedo.canUndo());
          if (iIndexRedo >= 0)
            menuAdapter.enableStatus(iIndexRedo, m_UndoRedo.canRedo());
        }
        catch (Throwable t)
        {
        }
      }

      try
      {
        // enable or disable the recent files menu item
        int iIndexRecent = m_listMenu.lastIndexOf(getResources().getString(R.string.strScriptRecent));
        // Recent files is enabled once the list holds at least one entry.
        if (iIndexRecent >= 0)
          menuAdapter.enableStatus(iIndexRecent, m_RecentScripts.size() >= 1 ? true : false);

        // enable or disable menu items that are not allowed while a script is running
        final int[] iResource = { R.string.strScriptNew, R.string.strScriptOpen, R.string.strScriptSaveAs, R.string.strScriptPriv, R.string.strSelectModule, R.string.strModulesManager, R.string.strScriptSamples  }; 
        // bRunning is read once for all rows. The dismiss listener repeats the check against its
        // own copy of this resource list, so the two lists must stay in step.
        boolean bRunning = isRunning();
        for (int ii = 0; ii < iResource.length; ++ii)
        {
          final int iRes = iResource[ii];
          int iIndex = m_listMenu.lastIndexOf(getResources().getString(iRes));
          if (iIndex >= 0)
            menuAdapter.enableStatus(iIndex, bRunning ? false : true);
        }
      }
      catch (Throwable t)
      {
      }
      
      try
      {
        // enable or disable the "Find" menu item
        int iIndexFind = m_listMenu.lastIndexOf(getResources().getString(R.string.strFind));
        // Find and Find/Replace need at least 20 characters of script, the same threshold that
        // showFindDialog and doFindReplace apply.
        if (iIndexFind >= 0)
          menuAdapter.enableStatus(iIndexFind, m_edtScript.getText().toString().length() >= 20 ? true : false);

        int iIndex = m_listMenu.lastIndexOf(getResources().getString(R.string.strFindReplace));
        if (iIndex >= 0)
          menuAdapter.enableStatus(iIndex, m_edtScript.getText().toString().length() >= 20 ? true : false);
      }
      catch (Throwable t)
      {
      }
      
      // size the menu to its content and place it at the top end of the screen
      final WindowManager.LayoutParams wmlp = m_Dialog.getWindow().getAttributes();
      wmlp.width = SigmaApp.calcDialogWidth(listMenu);
      wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      m_Dialog.getWindow().setAttributes(wmlp);
      m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END); 
      
      m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          // Clears the slot first, so that a dialog opened by the chosen action can take it.
          m_Dialog = null;
          if (m_strSelectedMenuItem.equals(""))
            return;

          // ignore items that are not allowed while a script is running
          if (isRunning())
          {
            // The running check is repeated here because the state may have changed between
            // opening the menu and picking a row.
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
            // New clears the script at once when there are no unsaved changes; otherwise
            // saveScriptAlert(1) asks first.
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
              // Clearing the autorun flag makes the picker result open a script instead of setting
              // the autorun file.
              setAutoRunOpen(false);
              showOpenFile();
            }
            else
              saveScriptAlert(2);
          }
          else if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScriptSaveLong)))
          {
            // Save writes to the current name, unless that name is empty or, on Android 10+, a URI
            // without valid permission; in those cases the create-document picker opens.
            String strFilename = getScriptFilename();

            // android 10 check of uri permissions
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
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
            // The private save dialog is filled in with the short name of the current file.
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
              // Run and Stop go through the Run button's click handler, so the menu and the button
              // behave alike.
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
            // Toggles editing and stores the resulting state under ScriptKeyboardShown for
            // restoreState.
            showKeyboard(m_edtScript.getInputType() == InputType.TYPE_NULL ? true : false);

            // save the last keyboard state
            final SharedPreferences pref = getSharedPreferences("Comet", MODE_PRIVATE); //$NON-NLS-1$
            final SharedPreferences.Editor ed = pref.edit();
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
            // This flag tells the scan's completion code to open the modules dialog instead of
            // only reporting the count.
            final SharedPreferences pref = getSharedPreferences("Comet", MODE_PRIVATE); //$NON-NLS-1$
            final SharedPreferences.Editor ed = pref.edit();
            ed.putBoolean("ModulesManager_Show", true); //$NON-NLS-1$
            ed.commit();
            
            // load starts the scan on a background thread and returns at once.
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
            // Exit tears down, resets the parent's window marker and finishes the activity.
            finishThis();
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
  }//showMenu

  //------------------------------------------------------------------------
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    // The hardware menu key opens the same menu as the title bar button.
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
    // A long press on Run opens the editor settings, and a long press on the output opens its
    // context menu. Returning true marks the long press as handled.
    final int id = v.getId();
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

      // Empty means the menu closed without a choice.
      m_strSelectedContextMenuItemOutput = "";
      createDialog(false);
      if (m_Dialog == null)
        return;

      m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      m_Dialog.setContentView(R.layout.sigmamenu);
      m_Dialog.setCancelable(true);

      // update the dynamic menu items
      int iIndexPrintRunTime = m_listContextMenuOutput.lastIndexOf(getResources().getString(R.string.strPrintRunTimeNo));
      // The run-time row shows strPrintRunTimeNo while run times are printed and
      // strPrintRunTimeYes while they are not; either text is looked up before the swap.
      if (iIndexPrintRunTime < 0)
        iIndexPrintRunTime = m_listContextMenuOutput.lastIndexOf(getResources().getString(R.string.strPrintRunTimeYes));
      m_listContextMenuOutput.set(iIndexPrintRunTime, (getPrintRunTime() == true)
           ? getResources().getString(R.string.strPrintRunTimeNo) : getResources().getString(R.string.strPrintRunTimeYes));
      
      // populate the menu
      final ListView listMenu = m_Dialog.findViewById(R.id.listMenu);
      final MenuAdapter menuAdapter = new MenuAdapter(this, R.layout.listrow_menu_small, m_listContextMenuOutput);
      listMenu.setAdapter(menuAdapter);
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
      menuAdapter.initStatus(m_listContextMenuOutput.size());
      
      // size the menu to its content and place it at the bottom end of the screen
      final WindowManager.LayoutParams wmlp = m_Dialog.getWindow().getAttributes();
      wmlp.width = SigmaApp.calcDialogWidth(listMenu);
      wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
      m_Dialog.getWindow().setAttributes(wmlp);
      m_Dialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.END); 
      
      m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
      {
        @Override
        public void onDismiss(DialogInterface dialog)
        {
          m_Dialog = null;
          // Rows kept open by the rule in the click handler have no action on dismiss.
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
            // Steps the output font by 2 within the limits, for example from 14 to 16; at 48 the
            // step is skipped.
            final float fontSize = m_edtScriptOutput.getFontSize() + 2;
            if (fontSize <= FONTSIZE_MAX)
              setFontSizeOutput(fontSize);
          }
          else if(m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strScriptFontDecrease)))
          {
            final float fontSize = m_edtScriptOutput.getFontSize() - 2;
            if (fontSize >= FONTSIZE_MIN)
              setFontSizeOutput(fontSize);
          }
          else if(m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strHideOuptut)))
          {
            // This row toggles visibility, but unlike the main menu's row its label does not
            // change.
            setOutputVisibility(m_edtScriptOutput.getVisibility() == View.INVISIBLE ? true : false);
          }
          else if(m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strPrintRunTimeNo))
                || m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strPrintRunTimeYes)))
          {
            // Switches run-time printing on or off; endRunning reads the setting when the next run
            // ends.
            setPrintRunTime(getPrintRunTime() == true ? false : true);
          }
          else if (m_strSelectedContextMenuItemOutput.equals(getResources().getString(R.string.strScriptSettings)))
          {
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
  }

    @Override // called from OnClickListener
    public void onClick(final View v) {

        if (R.id.btnOpen == v.getId()) {
            // Open goes straight to the picker only when there are no unsaved changes; otherwise
            // saveScriptAlert(2) asks first.
            if (!m_edtScript.isModified()) {
                setAutoRunOpen(false);
                showOpenFile();
            } else
                saveScriptAlert(2);
            return;
        }

        if (R.id.btnSave == v.getId()) {
            // Save goes to the current name when there is one; otherwise the create-document
            // picker asks for a new document.
            String strFilename = getScriptFilename();

            // On Android 10+ a stored URI may have lost its permission; treat it as no file.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !SigmaApp.isUriValid(this, Uri.parse(strFilename)) )
                strFilename = "";

            if (strFilename.equals(""))
                showSelectFile();
            else
                saveScript(strFilename, true);
            return;
        }

        if (R.id.btnSnippets == v.getId()) {
            showSnippets();
            return;
        }

        if (R.id.btnRun == v.getId()) {
            try {
                // While a run is in progress, Run becomes a stop request confirmed by a dialog;
                // otherwise it starts the script.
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
                        TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
                        txtMessage.setTextColor(Color.WHITE);
                        txtMessage.setSingleLine(false);
                        txtMessage.setText(R.string.strStopScriptConfirm);
                        Button btnYes = m_Alert.findViewById(R.id.btnYes);
                        btnYes.setBackgroundResource(R.drawable.buttondlg);
                        btnYes.setLines(1);
                        btnYes.setTextColor(Color.WHITE);
                        btnYes.setText(R.string.strYes);
                        Button btnNo = m_Alert.findViewById(R.id.btnNo);
                        btnNo.setBackgroundResource(R.drawable.buttondlg);
                        btnNo.setLines(1);
                        btnNo.setTextColor(Color.WHITE);
                        btnNo.setText(R.string.strNo);
                        SigmaSize sz = new SigmaSize(this);
                        sz.resizeButtons(btnYes, btnNo);
                        btnYes.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Each Yes writes ScriptService_StopIt and broadcasts a Stop
                                // action. If the run is still going after two such requests, the
                                // third Yes also calls stopService directly.
                                m_iStopRetry++;
                                if (m_iStopRetry >= 3) {
                                    m_iStopRetry = 0;
                                    if (m_Intent != null)
                                        stopService(m_Intent);
                                    if (m_Alert != null) {
                                        m_Alert.dismiss();
                                        m_Alert = null;
                                    }
                                }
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
                        m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                m_Alert = null;
                            }
                        });
                        // The width fits the message and both buttons.
                        int iDlgWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);
                        WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
                        lp.width = iDlgWidth;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        m_Alert.getWindow().setAttributes(lp);
                        m_Alert.getWindow().setGravity(Gravity.CENTER);
                        m_Alert.show();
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

    public int doReplaceAll(String s, int iIndex, String sReplaceWith ) {
        // doReplaceAll, doReplace and doFind are thin wrappers that only select the doFindReplace
        // mode; doFind passes no replacement text.
        return doFindReplace(s, iIndex, sReplaceWith, ACTION_REPLACEALL);
    }

    public int doReplace(String s, int iIndex, String sReplaceWith ) {
        return doFindReplace(s, iIndex, sReplaceWith, ACTION_REPLACE);
    }

    public int doFind(String s, int iIndex ) {
        return doFindReplace(s, iIndex, null, ACTION_FIND);
    }

    /**
     * @param  s: this string will be used.
     * @param  iMode: 1 -> find, 2 -> replace, 3 - replace all
     * @return the new start index for the next find.
     * Find routine.
     */
    public int doFindReplace(String s, int iIndex, String sReplaceWith, int iMode) {
        int iNewIndex = iIndex;
        // Works only while a find popup is open; otherwise the index is returned unchanged.
        if ( m_PopupWindow == null) return iNewIndex;
        try {
            if (s.equals("")) return iNewIndex;
            String scriptString=m_edtScript.getText().toString();
            int iLength=scriptString.length();
            int iFind = s.length();
            // Scripts shorter than 20 characters (the Find menu's own limit) are never searched;
            // the caller gets its own index back.
            if (scriptString.isEmpty() || iLength < 20) return iNewIndex;
            if (iFind < 1 || iLength < iFind) return iNewIndex;
            // A start past the last place a match could begin wraps to 0: with 100 characters and
            // a 3-character search, index 98 becomes 0.
            if (iIndex > (iLength -iFind)) {
                iIndex = 0;
                iNewIndex = 0;
            }
            // The cursor moves to the start index before the search.
            m_edtScript.setSelection(iIndex,iIndex);
            String sScan = scriptString.substring(iIndex);
            // Searches the text from iIndex on. The result points just past the match, so repeated
            // calls step through the matches: in a script containing "a=1 b=1", searching "=1"
            // from 0 selects 1..3 and returns 3, and the next call selects 5..7 and returns 7.
            if (sScan.contains(s)) {
                int iFoundAt = sScan.indexOf(s);
                m_edtScript.requestFocus();
                m_edtScript.setSelection( iIndex + iFoundAt, iIndex + iFoundAt + s.length() );
                iNewIndex = iIndex + iFoundAt + iFind;
                setFindwhat(s);
                if ( ACTION_REPLACE == iMode || ACTION_REPLACEALL == iMode ) {
                    int iFoundStart = m_edtScript.getSelectionStart();
                    int iFoundEnd = m_edtScript.getSelectionEnd();
                    // The selection set above is read back and checked to hold the search text
                    // before anything is replaced.
                    if ( iFoundEnd  >= iFoundStart + iFind - 1 ) {
                        String scriptString2Replace = scriptString.substring(iFoundStart, iFoundEnd);
                        if ( scriptString2Replace.equals(s) ) {
                           if ( ACTION_REPLACE == iMode ) {
                               // Replace edits only the selected match in place. The next search
                               // starts after the inserted text, so a replacement that contains
                               // the search text is not matched again straight away.
                               m_edtScript.getText().replace(iFoundStart, iFoundEnd, sReplaceWith, 0, sReplaceWith.length());
                               iNewIndex = iFoundStart + sReplaceWith.length();  // just past the replacement
                           } else if ( ACTION_REPLACEALL == iMode ) {
                               // Replace All uses String.replace over the whole script, not only
                               // the part after the index, and reloads the editor. The returned
                               // index still points past the first match found.
                               scriptString = scriptString.replace(s, sReplaceWith);
                               m_edtScript.setContent(scriptString);
                               SigmaApp.showMessage(this, String.format(Locale.getDefault(), getResources().getString(R.string.streReplaceAllFormat), s, sReplaceWith), false, false, Gravity.CENTER);
                           };
                           // The replacement is remembered for the next dialog.
                           setReplaceWith(sReplaceWith);
                        }
                    }
                }
                return iNewIndex;
            } else {
                // not found after the index: search again from the beginning
                iNewIndex = 0;
                // If the search from the beginning succeeds, the index points past that match. In
                // this branch only ACTION_REPLACE edits the text.
                sScan = scriptString.substring(0);
                if (sScan.contains(s)) {
                    int iFoundAt = sScan.indexOf(s);
                    m_edtScript.requestFocus();
                    m_edtScript.setSelection( iFoundAt, iFoundAt + s.length() );
                    iNewIndex = iFoundAt + iFind ;
                    setFindwhat(s);
                    if ( ACTION_REPLACE == iMode ) {
                        int iFoundStart = m_edtScript.getSelectionStart();
                        int iFoundEnd = m_edtScript.getSelectionEnd();
                        if ( iFoundEnd  >= iFoundStart + iFind - 1 ) {
                            String scriptString2Replace = scriptString.substring(iFoundStart, iFoundEnd);
                            if ( scriptString2Replace.equals(s) ) {
                                m_edtScript.getText().replace(iFoundStart, iFoundEnd, sReplaceWith, 0, sReplaceWith.length());
                                iNewIndex = iFoundStart + sReplaceWith.length();
                                setReplaceWith(sReplaceWith);
                            }
                        }
                    }
                } else {
                    // No match anywhere: a message names the search text, and 0 is returned.
                    SigmaApp.showMessage(this, String.format(Locale.getDefault(), getResources().getString(R.string.strFindNotFoundFormat), s), false, false, Gravity.CENTER);
                }
                return iNewIndex;
            }
        } catch (Throwable t) {}
        // After an exception the popup is closed and the window marker is reset.
        if (m_PopupWindow != null) {
            m_PopupWindow.dismiss();
            m_PopupWindow=null;
            setWindowShown(WINDOWSHOWN.NONE);
        }
        return iNewIndex;
    }

    public void showFindDialog() {
        try {
            // An open find or replace popup is closed first, so only one popup exists at a time.
            if ( m_PopupWindow != null )
                if ( m_PopupWindow.isShowing() ) {
                    m_PopupWindow.dismiss();
                    m_PopupWindow=null;
                }

            String scriptString=m_edtScript.getText().toString();
            int iLength=scriptString.length();
            // No dialog opens for scripts under 20 characters.
            if (scriptString.isEmpty() || iLength < 20) return;
            // The initial text comes from a short selection or from the last search; see
            // getFindwhat.
            String sFindwhat = getFindwhat();
            try {
                m_PopupWindow = new PopupWindow(this);
            } catch (Throwable t) {
                return;
            }
            try {
                View layout = this.getLayoutInflater().inflate(R.layout.finddlg, null);
                m_PopupWindow.setContentView(layout);
                // The popup is built non-focusable and made focusable just before it is shown, so
                // its text field can take the keyboard. An animation style of -1 asks for the
                // platform's default animation.
                m_PopupWindow.setFocusable(false);
                m_PopupWindow.setOutsideTouchable(true);
                m_PopupWindow.setAnimationStyle(-1);
                m_edtFindwhat = layout.findViewById(R.id.edtFindWhat);
                m_edtFindwhat.setBackgroundResource(R.drawable.inputstyle);
                m_edtFindwhat.setTextColor(Color.WHITE);
                m_edtFindwhat.setText( sFindwhat );
                m_edtFindwhat.setSelection(0,m_edtFindwhat.getText().length());
                m_edtFindwhat.setTypeface(Typeface.DEFAULT_BOLD);
                m_edtFindwhat.setTextSize(14);
                Button btnFindNext = layout.findViewById(R.id.btnFindNext);
                btnFindNext.setBackgroundResource(R.drawable.buttondlg);
                btnFindNext.setLines(1);
                btnFindNext.setTextColor(Color.WHITE);
                btnFindNext.setTextSize(14);

                Button btnClose = layout.findViewById(R.id.btnClose);
                btnClose.setBackgroundResource(R.drawable.buttondlg);
                btnClose.setLines(1);
                btnClose.setTextColor(Color.WHITE);
                btnClose.setTextSize(14);
                TextView lblFindDlg = layout.findViewById(R.id.lblFindDlg);
                lblFindDlg.setLines(1);
                lblFindDlg.setTextColor(Color.WHITE);
                lblFindDlg.setTextSize(14);
                SigmaSize sz = new SigmaSize(this);
                sz.resizeButtons(btnFindNext,btnClose);

                btnFindNext.setOnClickListener(new View.OnClickListener() {
                    // This listener keeps its own position across clicks, so repeated Find Next
                    // presses walk through the matches; a new dialog starts again from 0.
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
                m_PopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    public void onDismiss() {
                        m_PopupWindow = null;
                    }
                });
                // lets the find dialog be dragged around
                layout.setOnTouchListener(new View.OnTouchListener() {
                    // Popup offset while dragging, starting at 0,0, the same offsets passed to
                    // showAtLocation.
                    private float dx = 0;
                    private float dy = 0;
                    private float x = 0;
                    private float y = 0;
                    @Override
                     public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                // On touch down, the offset between the popup position and the
                                // finger is stored; each move places the popup at the finger plus
                                // that offset. From (0,0) with a touch at (100,200), moving to
                                // (150,260) puts the popup at (50,60).
                                dx = x - event.getRawX();
                                dy = y - event.getRawY();
                                break;
                            }
                            case MotionEvent.ACTION_MOVE: {
                                x = event.getRawX() + dx;
                                y = event.getRawY() + dy;
                                // Passing -1 for width and height keeps the popup's current size.
                                m_PopupWindow.update((int)x, (int)y, -1, -1);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // All touches on the popup body are consumed.
                        return true;
                    }
                });
                // A long press selects the whole search text.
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
                setWindowShown(WINDOWSHOWN.FIND);
                Drawable dlgStyle = getResources().getDrawable(R.drawable.dlgstyle);
                m_PopupWindow.setBackgroundDrawable(dlgStyle);
                // Shown at the top of the editor. showWindow does not reopen FIND after a
                // recreation.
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
    } 					// AlertDialog aplikace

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
            // Same 20-character minimum as the Find dialog.
            if (strScript.isEmpty() || (strScript.length() < 20))
            {
                return;
            }

            String strFindwhat = getFindwhat();
            // Both fields start from the last search and the last replacement.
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
            m_PopupWindow.setFocusable(false);
            m_PopupWindow.setOutsideTouchable(true);
            m_PopupWindow.setAnimationStyle(-1);

            m_edtFindwhat = anchorView.findViewById(R.id.edtFindWhat);
            m_edtFindwhat.setBackgroundResource(R.drawable.inputstyle);
            m_edtFindwhat.setTextColor(Color.WHITE);
            m_edtFindwhat.setText(strFindwhat);
            m_edtFindwhat.setSelection(0, m_edtFindwhat.getText().length());
            m_edtFindwhat.setTypeface(Typeface.DEFAULT_BOLD);
            m_edtFindwhat.setTextSize(14);

            m_edtReplaceWith = anchorView.findViewById(R.id.edtReplaceWith);
            m_edtReplaceWith.setBackgroundResource(R.drawable.inputstyle);
            m_edtReplaceWith.setTextColor(Color.WHITE);
            m_edtReplaceWith.setText(strReplaceWith);
            m_edtReplaceWith.setSelection(0, m_edtReplaceWith.getText().length());
            m_edtReplaceWith.setTypeface(Typeface.DEFAULT_BOLD);
            m_edtReplaceWith.setTextSize(14);

            Button btnFindNext = anchorView.findViewById(R.id.btnFindNext);
            btnFindNext.setBackgroundResource(R.drawable.buttondlg);
            btnFindNext.setLines(1);
            btnFindNext.setTextColor(Color.WHITE);
            btnFindNext.setTextSize(14);
            Button btnReplace = anchorView.findViewById(R.id.btnReplace);
            btnReplace.setBackgroundResource(R.drawable.buttondlg);
            btnReplace.setLines(1);
            btnReplace.setTextColor(Color.WHITE);
            btnReplace.setTextSize(14);
            Button btnReplaceAll = anchorView.findViewById(R.id.btnReplaceAll);
            btnReplaceAll.setBackgroundResource(R.drawable.buttondlg);
            btnReplaceAll.setLines(1);
            btnReplaceAll.setTextColor(Color.WHITE);
            btnReplaceAll.setTextSize(14);
            Button btnClose = anchorView.findViewById(R.id.btnClose);
            btnClose.setBackgroundResource(R.drawable.buttondlg);
            btnClose.setLines(1);
            btnClose.setTextColor(Color.WHITE);
            btnClose.setTextSize(14);

            TextView txtLblFindWhat = anchorView.findViewById(R.id.lblFindWhat);
            txtLblFindWhat.setLines(1);
            txtLblFindWhat.setTextColor(Color.WHITE);
            txtLblFindWhat.setTextSize(14);
            TextView txtLblReplaceWith = anchorView.findViewById(R.id.lblReplaceWith);
            txtLblReplaceWith.setLines(1);
            txtLblReplaceWith.setTextColor(Color.WHITE);
            txtLblReplaceWith.setTextSize(14);

	        SigmaSize szSize = new SigmaSize(this);
	        szSize.resizeButtons(btnFindNext, btnReplace);
	        szSize.resizeButtons(btnReplaceAll, btnClose);

            btnFindNext.setOnClickListener(new View.OnClickListener() {
                // Find Next, Replace and Replace All each keep their own position, so pressing
                // Replace does not move the Find Next position.
                private int indexStart = 0;

                public void onClick(View v)
                {
	                try
	                {
		                String findwhat = m_edtFindwhat.getText().toString();
		                if (findwhat.equals(""))
	                        return;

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

		                // Each Replace changes the next match at or after the stored position and
		                // moves on past the inserted text.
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

                        // Replace All starts from 0 on every click; the stored result is not used
                        // next time.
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

            m_PopupWindow.setFocusable(true);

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
	                // Same drag arithmetic as the Find popup.
	                private float dx = 0, dy = 0, x = 0, y = 0;

	                @Override
	                public boolean onTouch (View v, MotionEvent event)
	                {
	                    final int action = event.getAction();
	                    switch (action)
	                    {
	                        case MotionEvent.ACTION_DOWN:
	                            dx = x - event.getRawX();
	                            dy = y - event.getRawY();
	                            break;

	                        case MotionEvent.ACTION_MOVE:
	                            x = event.getRawX() + dx;
	                            y = event.getRawY() + dy;
	                            m_PopupWindow.update((int) x, (int) y, -1, -1);
	                            break;
	                    }
	                    return true;
	                }
	            }
            );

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

            // Recorded as FIND, which showWindow does not reopen.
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

	public void setOutputVisibility (boolean bOutputVisible)
	{
	    if (bOutputVisible)
	    {
		    // Falls back to the small share if the height ordinal is out of range, then clamps the
		    // value to 0.2..0.6.
		    float fOutputHeight = OUTPUTHEIGHTV[0];
		    try
		    {
			    fOutputHeight = OUTPUTHEIGHTV[m_iOutputHeight.ordinal()];
		    }
		    catch (Throwable ignored)
		    {
		    }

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
				// Zero heights with weights split the available space: for MEDIUM the editor gets
				// weight 0.6 and the output 0.4.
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
		        // A hidden output pane is made INVISIBLE rather than GONE, and the editor is set
		        // to fill its parent.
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
	 * Asks about the current script before clearing it (iOperation 1) or before opening another file
	 * (iOperation 2). Any other value does nothing.
	 */
	public void saveScriptAlert (int iOperation)
	{
		SharedPreferences preferencesT;

		// Other operation codes return without asking anything.
		if (iOperation != 1 && iOperation != 2)
			return;

        try
		{
	        // The buttons and the dismiss listener communicate through preference flags: a button
	        // sets a flag and closes the dialog, and the dismiss listener acts on the flag. Flags
	        // are reset before the dialog is shown, so a cancel or a touch outside leaves them
	        // false.
	        preferencesT = getSharedPreferences("Comet", Activity.MODE_PRIVATE);
	    	final SharedPreferences preferencesTT = preferencesT;
	    	final SharedPreferences.Editor editorT = preferencesT.edit();

			// An unnamed script of 10 characters or more gets the not-saved warning. Yes goes on
			// and discards it, No keeps it.
			if (getScriptFilename().equals("") && getScriptInput().length() >= 10)
			{
				m_Alert = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

				m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_Alert.setContentView(R.layout.alertdlg);

				m_Alert.setCancelable(true);

				TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
				txtMessage.setTextColor(Color.WHITE);
				txtMessage.setSingleLine(false);
				txtMessage.setText(R.string.strScriptNotSavedWarning);

				Button btnYes = m_Alert.findViewById(R.id.btnYes);
				btnYes.setBackgroundResource(R.drawable.buttondlg);
				btnYes.setLines(1);
				btnYes.setTextColor(Color.WHITE);
				btnYes.setText(R.string.strYes);

				Button btnNo = m_Alert.findViewById(R.id.btnNo);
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

				m_Alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						m_Alert = null;

			            // Acts only when Yes set the flag; No and cancel leave it false and
			            // nothing changes.
			            if (preferencesTT.getBoolean("ScriptWindow_AlertResult", false))
			            {
							if (iOperation == 1)
							{
								setScriptInput(" ");
								outputClear();
								setScriptFilename ("", false);
								if (m_UndoRedo != null)
									m_UndoRedo.clearHistory();
							}
							else if (iOperation == 2)
							{
								setAutoRunOpen (false);
								showOpenFile();
							}

							// After either action the editor counts as unmodified.
							m_edtScript.setModified(false);
						}
					}
				}
				);

				int iwidthDlg = SigmaApp.calcDialogWidth (txtMessage, btnYes, btnNo);

				// Reset before showing, so that an answer from an earlier dialog is not acted on.
				editorT.putBoolean("ScriptWindow_AlertResult", false);
				editorT.commit();

				final WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
				lp.width = iwidthDlg;
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
				m_Alert.getWindow().setAttributes(lp);
				m_Alert.getWindow().setGravity(Gravity.CENTER);
				m_Alert.show();
				m_Alert.setCanceledOnTouchOutside(true);
			}
			else
			{
				// Scripts under 10 characters are cleared or replaced without asking.
				if (getScriptInput().length() < 10)
				{
					if (iOperation == 1)
					{
						setScriptInput(" ");
						outputClear();
						setScriptFilename ("", false);
						if (m_UndoRedo != null)
							m_UndoRedo.clearHistory();
					}
					else if (iOperation == 2)
					{
						setAutoRunOpen (false);
						showOpenFile();
					}
					return;
				}
				else
				{
					// Reached for a named script of 10 or more characters. The two flags below
					// record which button closed the dialog.
					m_Alert = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);

					m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
					m_Alert.setContentView(R.layout.alertdlg);

					m_Alert.setCancelable(true);

					TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
					txtMessage.setTextColor(Color.WHITE);
					txtMessage.setSingleLine(false);
					txtMessage.setText(R.string.strSaveScriptQuestion);

					Button btnYes = m_Alert.findViewById(R.id.btnYes);
					btnYes.setBackgroundResource(R.drawable.buttondlg);
					btnYes.setLines(1);
					btnYes.setTextColor(Color.WHITE);
					btnYes.setText(R.string.strYes);

					Button btnNo = m_Alert.findViewById(R.id.btnNo);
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
							// Yes saves the script first and then goes on.
							editorT.putBoolean("ScriptWindow_ChangeScript", true);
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
							editorT.putBoolean("ScriptWindow_AlertResult", true);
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

							// AlertResult (No) goes on without saving. ChangeScript (Yes) saves
							// under the current filename first. If neither is set, as on cancel,
							// nothing happens.
							if (preferencesTT.getBoolean("ScriptWindow_AlertResult", false))
							{
								if (iOperation == 1)
								{
									setScriptInput(" ");
									outputClear();
									setScriptFilename("", false);
									if (m_UndoRedo != null)
										m_UndoRedo.clearHistory();
								}
								else if (iOperation == 2)
								{
									setAutoRunOpen (false);
									showOpenFile();
								}
							}
							else if (preferencesTT.getBoolean("ScriptWindow_ChangeScript", false))
							{
								// saveScript runs without messages here, so it writes the file but
								// leaves the filename and the modified flag as they are.
								saveScript(getScriptFilename(), false);
								if (iOperation == 1)
								{
									setScriptInput(" ");
									outputClear();
									setScriptFilename("", false);
									if (m_UndoRedo != null)
										m_UndoRedo.clearHistory();
								}
								else if (iOperation == 2)
								{
									setAutoRunOpen (false);
									showOpenFile();
								}
							}
						}
					}
					);

					int iwidthDlg = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);

					// Both flags are reset before showing, so that an answer from an earlier
					// dialog is not acted on.
					editorT.putBoolean("ScriptWindow_AlertResult", false);
					editorT.putBoolean("ScriptWindow_ChangeScript", false);
					editorT.commit();

					final WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
					lp.width = iwidthDlg;
					lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
					m_Alert.getWindow().setAttributes(lp);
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

    //-----------------------------------------------------------------------------
    public void openScriptFile(String strFilenameT)
    {
        try
         {
            // Without unsaved changes the file opens straight away.
            if (m_edtScript.isModified() == false)
            {
                openScript(strFilenameT);
                return;
            }

            // An unnamed script of 10 characters or more gets a discard warning with no save
            // option, since there is no filename to save under.
            boolean bAskSave = (getScriptFilename().equals("") == true && getScriptInput().length() >= 10);
            if (bAskSave == true)
            {
                m_Alert = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
                m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                m_Alert.setContentView(R.layout.alertdlg);
                m_Alert.setCancelable(true);

                TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
                txtMessage.setTextColor(Color.WHITE);
                txtMessage.setSingleLine(false);
                txtMessage.setText(R.string.strScriptNotSavedWarning);

                Button btnYes = m_Alert.findViewById(R.id.btnYes);
                btnYes.setBackgroundResource(R.drawable.buttondlg);
                btnYes.setLines(1);
                btnYes.setTextColor(Color.WHITE);
                btnYes.setText(R.string.strYes);

                Button btnNo = m_Alert.findViewById(R.id.btnNo);
                btnNo.setBackgroundResource(R.drawable.buttondlg);
                btnNo.setLines(1);
                btnNo.setTextColor(Color.WHITE);
                btnNo.setText(R.string.strNo);

                SigmaSize szUIT = new SigmaSize(this);
                szUIT.resizeButtons(btnYes, btnNo);

                // Yes opens the file in place of the unnamed script; No closes the warning and
                // opens nothing.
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
                m_Alert.getWindow().setAttributes(lp);
                m_Alert.getWindow().setGravity(Gravity.CENTER);

                m_Alert.show();
                m_Alert.setCanceledOnTouchOutside(true);
                return;
            } else if (getScriptInput().length() < 10)
            {
                openScript(strFilenameT);
                return;
            }

            // A named script of 10 or more characters. Unlike saveScriptAlert, the actions run
            // inside the button handlers: Yes saves under the current name and then opens, No
            // opens without saving, and a cancel leaves everything as it is.
            m_Alert = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Alert.setContentView(R.layout.alertdlg);
            m_Alert.setCancelable(true);

            TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
            txtMessage.setTextColor(Color.WHITE);
            txtMessage.setSingleLine(false);
            txtMessage.setText(R.string.strSaveScriptQuestion);

            Button btnYes = m_Alert.findViewById(R.id.btnYes);
            btnYes.setBackgroundResource(R.drawable.buttondlg);
            btnYes.setLines(1);
            btnYes.setTextColor(Color.WHITE);
            btnYes.setText(R.string.strYes);

            Button btnNo = m_Alert.findViewById(R.id.btnNo);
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
            m_Alert.getWindow().setAttributes(lp);
            m_Alert.getWindow().setGravity(Gravity.CENTER);

            m_Alert.show();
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
            // Returns total PSS, private dirty and shared dirty memory in MB. Debug.MemoryInfo
            // reports these in kB, so 51200 becomes 50.0. Returns null when the query fails.
            Debug.MemoryInfo memInfoT = new Debug.MemoryInfo();
            android.os.Debug.getMemoryInfo(memInfoT);
	        return (new double[]{(memInfoT.getTotalPss()/1024.0), (memInfoT.getTotalPrivateDirty()/1024.0), (memInfoT.getTotalSharedDirty()/1024.0)});
        } catch (Throwable thr)
        {
        }
	    return null;
    }
    //-----------------------------------------------------------------------------
    public void showSnippets()
    {
        try
         {
            // Does nothing while another dialog in m_Dialog is showing.
            if (m_Dialog != null && m_Dialog.isShowing()) return;

            // Moving focus to the output hides the keyboard while the list is shown.
            m_edtScriptOutput.requestFocus();

            createDialog(false);
            if (m_Dialog == null) return;

            // The editor selection is captured now and restored on click, so the snippet goes
            // where the cursor was even if the dialog moves focus.
            final int iSelectionStart = m_edtScript.getSelectionStart(), iSelectionEnd = m_edtScript.getSelectionEnd();

            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.sigmaopt);
            m_Dialog.setCancelable(true);

            TextView txtTitle = m_Dialog.findViewById(R.id.txtTitle);
            txtTitle.setTextColor(Color.WHITE);
            txtTitle.setSingleLine(false);
            txtTitle.setText(R.string.strScriptSnippetsLong);

            ListView lstMenu = m_Dialog.findViewById(R.id.listOpt);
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

                    // The restored selection and the snippet at the row's position are handed to
                    // insertText; m_listSnippets has the same order as the content array.
                    m_edtScript.setSelection(iSelectionStart, iSelectionEnd);
                    m_edtScript.insertText(getScriptSnippet(iPos).toString(), true);
                }
            });
            menuAdapter.initStatus(m_listSnippets.size());

            WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
            // The width is the larger of the list width and the title width.
            lp.width = Math.max(SigmaApp.calcDialogWidth(lstMenu), SigmaApp.calcDialogWidth(txtTitle));
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            m_Dialog.getWindow().setAttributes(lp);
            m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);

            m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface arg0)
                 {
                    m_Dialog = null;
                 }
            });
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
            // A sample replaces the whole script, so unsaved changes longer than 10 characters
            // bring up a warning first. Yes sets ScriptWindow_AlertResult, and the dismiss
            // listener then shows the list.
            if (m_edtScript.isModified() == true && getScriptInput().length() > 10)
            {
                final SharedPreferences prefsT = getSharedPreferences("Comet", MODE_PRIVATE);
                final SharedPreferences.Editor editorT = prefsT.edit();

                m_Alert = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
                m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                m_Alert.setContentView(R.layout.alertdlg);
                m_Alert.setCancelable(true);

                TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
                txtMessage.setTextColor(Color.WHITE);
                txtMessage.setSingleLine(false);
                txtMessage.setText(R.string.strScriptNotSavedWarning);

                Button btnYes = m_Alert.findViewById(R.id.btnYes);
                btnYes.setBackgroundResource(R.drawable.buttondlg);
                btnYes.setLines(1);
                btnYes.setTextColor(Color.WHITE);
                btnYes.setText(R.string.strYes);

                Button btnNo = m_Alert.findViewById(R.id.btnNo);
                btnNo.setBackgroundResource(R.drawable.buttondlg);
                btnNo.setLines(1);
                btnNo.setTextColor(Color.WHITE);
                btnNo.setText(R.string.strNo);

                SigmaSize szUIT = new SigmaSize(ScriptWindow.this);
                szUIT.resizeButtons(btnYes, btnNo);

                btnYes.setOnClickListener(new View.OnClickListener() {public void onClick(View v)
                {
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

                        if (prefsT.getBoolean("ScriptWindow_AlertResult", false) == true)
                            doShowSamples();
                     }
                });

                int iDlgWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);

                // Reset before showing, so that a cancel does not open the list.
                editorT.putBoolean("ScriptWindow_AlertResult", false);
                editorT.commit();

                WindowManager.LayoutParams lp = m_Alert.getWindow().getAttributes();
                lp.width = iDlgWidth;
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                m_Alert.getWindow().setAttributes(lp);
                m_Alert.getWindow().setGravity(Gravity.CENTER);

                m_Alert.show();
                m_Alert.setCanceledOnTouchOutside(true);
                return;
            }

            // Unmodified or short scripts go straight to the list.
            doShowSamples();
         } catch (Throwable thr)
        {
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
            if (m_Dialog != null && m_Dialog.isShowing()) return;

            m_edtScriptOutput.requestFocus();

            createDialog(false);
            if (m_Dialog == null) return;

            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.sigmaopt);
            m_Dialog.setCancelable(true);

            TextView txtTitle = m_Dialog.findViewById(R.id.txtTitle);
            txtTitle.setTextColor(Color.WHITE);
            txtTitle.setSingleLine(false);
            txtTitle.setText(R.string.strScriptSamplesLong);

            ListView lstMenu = m_Dialog.findViewById(R.id.listOpt);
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
                    m_Dialog.dismiss();
                    m_Dialog = null;
                    setWindowShown(WINDOWSHOWN.NONE);

                    // The filename is cleared first, so a later save of the sample does not
                    // overwrite the previous file.
                    setScriptFilename("", false);
                    // Selecting all and replacing swaps the whole text; the cursor ends at the end
                    // of the sample.
                    m_edtScript.selectAll();
                    if (m_edtScript.getSelectionStart() >= 0) m_edtScript.getText().replace(m_edtScript.getSelectionStart(), m_edtScript.getSelectionEnd(), getScriptSample(iPos));
                    m_edtScript.setSelection(m_edtScript.getSelectionEnd(), m_edtScript.getSelectionEnd());
                    // The text is then set again through setScriptInput, the same path used by the
                    // other loads.
                    setScriptInput(m_edtScript.getText().toString());
                    outputClear();
                    m_edtScript.reinitUI();

                    // The sample counts as unchanged, and the undo history is cleared, so undo
                    // cannot bring back the replaced script.
                    m_edtScript.setModified(false);
                    if (m_UndoRedo != null) m_UndoRedo.clearHistory();
                }
            });
            menuAdapter.initStatus(m_listSamples.size());

            WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
            lp.width = Math.max(SigmaApp.calcDialogWidth(lstMenu), SigmaApp.calcDialogWidth(txtTitle));
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            m_Dialog.getWindow().setAttributes(lp);
            m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);

            m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface arg0)
                 {
                    m_Dialog = null;
                 }
            });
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
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }

            setWindowShown(WINDOWSHOWN.NONE);
        }
    }

	// Show Recent Files List
	public void showRecentFiles()
	{
		try
		{
			// Rows show short names. The short list is rebuilt on each call in the same order as
			// the full names, so a row position also indexes m_RecentScripts.
			final List<String> listShort = m_RecentScripts.getListShort();
			// Nothing opens while the list is empty.
			if (m_RecentScripts.size() < 1 || listShort == null)
			{
				return;
			}

			if (m_Dialog != null && m_Dialog.isShowing() == true)
			{
				return;
			}

			// Remove focus
			m_edtScriptOutput.requestFocus();

			createDialog(false);

			// Create Options Dialog
			if (m_Dialog == null)
			{
				return;
			}

			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			m_Dialog.setContentView(R.layout.sigmaopt);
			m_Dialog.setCancelable(true);
			final TextView txtTitle = m_Dialog.findViewById(R.id.txtTitle);
			txtTitle.setTextColor(Color.WHITE);
			txtTitle.setSingleLine(false);
			txtTitle.setText(R.string.strScriptRecentLong);
			final ListView listView = m_Dialog.findViewById(R.id.listOpt);
			final MenuAdapter adapter = new MenuAdapter(this, R.layout.listrow_menu, listShort);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setScrollingCacheEnabled(false);
			listView.setClickable(true);
			// Item Click Listener for the listview
			listView.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View wedit, int position, long id)
				{
					m_Dialog.dismiss();
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);

					// The last row is the reset entry; picking it asks for confirmation instead of
					// opening a file.
					final String strReset = getResources().getString(R.string.strScriptRecentReset);
					final String strScriptFilenameT = m_RecentScripts.get(position);
					if (strReset.equals(strScriptFilenameT) == false)
					{
						// The file opens through openScriptFile, which asks about unsaved changes.
						openScriptFile(strScriptFilenameT);
					}
					else
					{
						m_Alert = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
						m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
						m_Alert.setContentView(R.layout.alertdlg);
						m_Alert.setCancelable(true);
						final TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
						txtMessage.setTextColor(Color.WHITE);
						txtMessage.setSingleLine(false);
						txtMessage.setText(R.string.strScriptRecentResetQuestion);
						final Button btnYes = m_Alert.findViewById(R.id.btnYes);
						btnYes.setBackgroundResource(R.drawable.buttondlg);
						btnYes.setLines(1);
						btnYes.setTextColor(Color.WHITE);
						btnYes.setText(R.string.strYes);
						final Button btnNo = m_Alert.findViewById(R.id.btnNo);
						btnNo.setBackgroundResource(R.drawable.buttondlg);
						btnNo.setLines(1);
						btnNo.setTextColor(Color.WHITE);
						btnNo.setText(R.string.strNo);
						new SigmaSize(ScriptWindow.this).resizeButtons(btnYes, btnNo);
						// Button Yes Clicked
						btnYes.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View widget)
							{
								// Button Yes
								if (m_Alert != null)
								{
									// Yes closes the question and then resets: the list is emptied
									// and every stored entry is removed from preferences.
									m_Alert.dismiss();
									m_Alert = null;
								}
								// Reset
								m_RecentScripts.reset();
							}
						});

						// Button No Clicked
						btnNo.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View widget)
							{
								// Button No
								if (m_Alert != null)
								{
									m_Alert.dismiss();
									m_Alert = null;
								}
							}
						});

						// Listener for when dialog is dismissed
						m_Alert.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								m_Alert = null;
							}
						});

						final int iWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);
						WindowManager.LayoutParams p = m_Alert.getWindow().getAttributes();
						p.width = iWidth;
						p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						m_Alert.getWindow().setAttributes(p);
						m_Alert.getWindow().setGravity(Gravity.CENTER);
						// Show
						m_Alert.show();
						m_Alert.setCanceledOnTouchOutside(true);
					}
				}
			});// Done with Item Click Listener for the listview

			adapter.initStatus(listShort.size());

			// Listener for when dialog is dismissed
			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					m_Dialog = null;
				}
			});

			// Listener for when dialog is canceled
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
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			final int iWidth = Math.max(SigmaApp.calcDialogWidth(listView), SigmaApp.calcDialogWidth(txtTitle));
			WindowManager.LayoutParams p = m_Dialog.getWindow().getAttributes();
			p.width = iWidth;
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(p);
			m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);
			// Show dialog
			m_Dialog.show();
			m_Dialog.setCanceledOnTouchOutside(true);
		}
		catch (Throwable e)
		{
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}// showRecentFiles

	// Show dialog for Modules Manager
	public void showModulesManager()
	{
		try
		{
			// This is the list that ModulesManager.load fills; nothing opens while it is empty.
			final List<String> list = m_ModulesManager.getList();
			if (m_ModulesManager.size() < 1 || list == null)
			{
				return;
			}

			if (m_Dialog != null && m_Dialog.isShowing() == true)
			{
				return;
			}

			// Remove focus
			m_edtScriptOutput.requestFocus();

			createDialog(false);

			// Create Options Dialog
			if (m_Dialog == null)
			{
				return;
			}

			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			m_Dialog.setContentView(R.layout.sigmaopt);
			m_Dialog.setCancelable(true);
			final TextView txtTitle = m_Dialog.findViewById(R.id.txtTitle);
			txtTitle.setTextColor(Color.WHITE);
			txtTitle.setSingleLine(false);
			txtTitle.setText(R.string.strModulesManagerLong);
			final ListView listView = m_Dialog.findViewById(R.id.listOpt);
			final MenuAdapter adapter = new MenuAdapter(this, R.layout.listrow_menu, list);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setScrollingCacheEnabled(false);
			listView.setClickable(true);
			// Item Click Listener for the listview
			listView.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View wedit, int position, long id)
				{
					if (m_Dialog != null)
					{
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					setWindowShown(WINDOWSHOWN.NONE);

					// Only .lua, .txt, .dat, .sqlite and .solisdb entries get the action dialog.
					// Other entries in the list, such as .so files, close the list and do nothing.
					final String strFilename = m_ModulesManager.get(position);
					if (strFilename.endsWith(".lua") == false && strFilename.endsWith(".txt") == false && strFilename.endsWith(".dat") == false
							&& strFilename.endsWith(".sqlite") == false && strFilename.endsWith(".solisdb") == false)
					{
						return;
					}

					// Lua files get a three-button dialog whose third button opens the module;
					// data and database files get two buttons.
					final boolean bLua = strFilename.endsWith(".lua");
					final boolean bDatabase = strFilename.endsWith(".sqlite") || strFilename.endsWith(".solisdb");

					// Store file
					final SharedPreferences pref = getSharedPreferences("Comet", MODE_PRIVATE);
					Editor PrefEditor = pref.edit();
					// The chosen name is stored so that a following save to a picked document
					// copies this file's bytes instead of the editor text (see saveScript).
					PrefEditor.putString("ScriptWindow_ModuleFilename", strFilename);
					PrefEditor.commit();

					try
					{
						m_Alert = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
						m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
						m_Alert.setContentView(bLua ? R.layout.choicedlg : R.layout.alertdlg);
						m_Alert.setCancelable(true);
						final TextView txtMessage = m_Alert.findViewById(R.id.txtMessage);
						txtMessage.setTextColor(Color.WHITE);
						txtMessage.setSingleLine(false);
						txtMessage.setText(
								bLua ? getResources().getString(R.string.strLuaModule) + " " + strFilename
										: ((bDatabase ? (getResources().getString(R.string.strDatabaseFile) + " ") : (getResources().getString(R.string.strDataFile) + " ")) + strFilename));

						final Button btnYes = m_Alert.findViewById(R.id.btnYes);
						btnYes.setBackgroundResource(R.drawable.buttondlg);
						btnYes.setLines(1);
						btnYes.setTextColor(Color.WHITE);
						// The buttons are reused with new labels: Yes deletes, No saves a copy,
						// and the third button opens a Lua file.
						btnYes.setText(R.string.strDeleteModule);

						final Button btnNo = m_Alert.findViewById(R.id.btnNo);
						btnNo.setBackgroundResource(R.drawable.buttondlg);
						btnNo.setLines(1);
						btnNo.setTextColor(Color.WHITE);
						btnNo.setText(R.string.strSaveModule);

						Button btnCancel = null;
						if (bLua)
						{
							btnCancel = m_Alert.findViewById(R.id.btnCancel);
							btnCancel.setBackgroundResource(R.drawable.buttondlg);
							btnCancel.setLines(1);
							btnCancel.setTextColor(Color.WHITE);
							btnCancel.setText(R.string.strOpenModule);
						}

						new SigmaSize(ScriptWindow.this).resizeButtons(btnYes, btnNo, btnCancel);

						// Button Delete Clicked
						btnYes.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Button Delete
								if (m_Alert != null)
								{
									m_Alert.dismiss();
									m_Alert = null;
								}

								// AlertIn
								m_AlertIn = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
								// Deleting needs a second confirmation, shown in m_AlertIn once
								// m_Alert has closed.
								m_AlertIn.requestWindowFeature(Window.FEATURE_NO_TITLE);
								m_AlertIn.setContentView(R.layout.alertdlg);
								m_AlertIn.setCancelable(true);
								final TextView txtMessage = m_AlertIn.findViewById(R.id.txtMessage);
								txtMessage.setTextColor(Color.WHITE);
								txtMessage.setSingleLine(false);
								txtMessage.setText(R.string.strDeleteModuleQuestion);
								final Button btnYes = m_AlertIn.findViewById(R.id.btnYes);
								btnYes.setBackgroundResource(R.drawable.buttondlg);
								btnYes.setLines(1);
								btnYes.setTextColor(Color.WHITE);
								btnYes.setText(R.string.strYes);
								final Button btnNo = m_AlertIn.findViewById(R.id.btnNo);
								btnNo.setBackgroundResource(R.drawable.buttondlg);
								btnNo.setLines(1);
								btnNo.setTextColor(Color.WHITE);
								btnNo.setText(R.string.strNo);
								new SigmaSize(ScriptWindow.this).resizeButtons(btnYes, btnNo);
								// Button Yes Clicked
								btnYes.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View widget)
									{
										// Button Yes
										if (m_AlertIn != null)
										{
											m_AlertIn.dismiss();
											m_AlertIn = null;
										}

										// Remove
										m_ModulesManager.remove(strFilename);

										// Remove file
										if (!strFilename.startsWith(SigmaApp.APPDIR))
										{
											// Names from load are bare file names, so the path is
											// APPDIR plus the name. A name that already starts
											// with APPDIR is only removed from the list, and the
											// list entry goes even when no file is deleted.
											final String strFile = SigmaApp.APPDIR + strFilename;
											if (SigmaApp.fileExists(strFile) == true)
											{
												final File file = new File(strFile);
												file.delete();
											}
										}
									}
								});

								// Button No Clicked
								btnNo.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View widget)
									{
										// Button No
										if (m_AlertIn != null)
										{
											m_AlertIn.dismiss();
											m_AlertIn = null;
										}
									}
								});

								// Listener for when dialog is dismissed
								m_AlertIn.setOnDismissListener(new OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										m_AlertIn = null;
									}
								});

								final int iWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);
								WindowManager.LayoutParams p = m_AlertIn.getWindow().getAttributes();
								p.width = iWidth;
								p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								m_AlertIn.getWindow().setAttributes(p);
								m_AlertIn.getWindow().setGravity(Gravity.CENTER);
								// Show
								m_AlertIn.show();
								m_AlertIn.setCanceledOnTouchOutside(true);
							}
						});

						// Button Save Clicked
						btnNo.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View widget)
							{
								// Button Save
								if (m_Alert != null)
								{
									m_Alert.dismiss();
									m_Alert = null;
								}

								// Save opens the create-document picker; saveScript then copies
								// the stored module file when both names have a data extension.
								showSelectFile();
							}
						});

						// Button Open Clicked
						if (bLua)
						{
							btnCancel.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View widget)
								{
									// Button Open
									if (m_Alert != null)
									{
										// Open closes this dialog and loads APPDIR plus the name
										// into the editor, without the unsaved-changes question
										// that openScriptFile asks.
										m_Alert.dismiss();
										m_Alert = null;
									}

									// Open
									openScript(SigmaApp.APPDIR + strFilename);
								}
							});
						}

						// Listener for when dialog is dismissed
						m_Alert.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								m_Alert = null;
							}
						});

						final int iWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnCancel, btnNo);
						WindowManager.LayoutParams p = m_Alert.getWindow().getAttributes();
						p.width = iWidth;
						p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						m_Alert.getWindow().setAttributes(p);
						m_Alert.getWindow().setGravity(Gravity.CENTER);
						// Show
						m_Alert.show();
						m_Alert.setCanceledOnTouchOutside(true);
					}
					catch (Throwable e)
					{
					}
				}
			});// Done with Item Click Listener for the listview

			adapter.initStatus(list.size());

			// Listener for when dialog is dismissed
			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					m_Dialog = null;
				}
			});

			// Listener for when dialog is canceled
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
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			final int iWidth = Math.max(SigmaApp.calcDialogWidth(listView), SigmaApp.calcDialogWidth(txtTitle));
			WindowManager.LayoutParams p = m_Dialog.getWindow().getAttributes();
			p.width = iWidth;
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(p);
			m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);
			// Show dialog
			m_Dialog.show();
			m_Dialog.setCanceledOnTouchOutside(true);
		}
		catch (Throwable e)
		{
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			setWindowShown(WINDOWSHOWN.NONE);
		}

	}// showModulesManager

	// Save Script to File
	public void saveScript(String strScriptFilenameT, boolean bShowMessages)
	{
		try
		{
			// An empty name writes nothing and shows nothing.
			if (strScriptFilenameT.equals(""))
			{
				return;
			}

			try
			{
				// Do not save if script is too long
				final long lLen = m_edtScript.getText().toString().length();
				// The limit counts characters, not bytes; a script of more than 524288 characters
				// is refused.
				if (lLen > MAXFILESIZE)
				{
					if (bShowMessages == true)
					{
						SigmaApp.showMessage(this, getResources().getString(R.string.strScriptSizeLarge), true, true);
					}
					return;
				}
			}
			catch (Throwable e)
			{
			}

			// Only the listed extensions can be saved; any other name is refused, with a message
			// when messages are on.
			if (strScriptFilenameT.endsWith(".lua") == false && strScriptFilenameT.endsWith(".txt") == false && strScriptFilenameT.endsWith(".dat") == false
					&& strScriptFilenameT.endsWith(".sqlite") == false && strScriptFilenameT.endsWith(".solisdb") == false)
			{
				if (bShowMessages == true)
				{
					SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotSaved), true, true);
				}
				return;
			}

			// Names in the app directory are plain paths and are written directly, the file being
			// created or truncated. The bytes come from String.getBytes, in the platform's default
			// charset.
			if (strScriptFilenameT.startsWith(SigmaApp.APPDIR) == true)
			{
				// Set
				OutputStream os = null;
				os = Files.newOutputStream(new File(strScriptFilenameT).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
				byte[] buf = m_edtScript.getText().toString().getBytes();
				os.write(buf);
				os.flush();
				os.close();
			}
			else
			{
				Uri u = Uri.parse(strScriptFilenameT);
				OutputStream os = null;
				// Any other name is a document URI, opened in "wt" mode, which writes and
				// truncates.
				os = getContentResolver().openOutputStream(u, "wt");

				// Get File to Copy
				final SharedPreferences pref = getSharedPreferences("Comet", MODE_PRIVATE);
				Editor PrefEditor = pref.edit();
				// The module name saved by the modules dialog is read and then removed, so it
				// affects this one save only.
				final String strFilename = pref.getString("ScriptWindow_ModuleFilename", "");
				// Remove
				PrefEditor.remove("ScriptWindow_ModuleFilename");
				PrefEditor.commit();

				// Copy file
				if (strScriptFilenameT.endsWith(".txt") == true || strScriptFilenameT.endsWith(".dat") == true || strScriptFilenameT.endsWith(".sqlite") == true
						|| strScriptFilenameT.endsWith(".solisdb") == true)
				{
					// When both the target and the stored module have a data extension, the module
					// file's bytes are copied instead of the editor text, and the method returns
					// without changing the current filename.
					if (strFilename.endsWith(".txt") == true || strFilename.endsWith(".dat") == true || strFilename.endsWith(".sqlite") == true
							|| strFilename.endsWith(".solisdb") == true)
					{
						InputStream fis = Files.newInputStream(new File(SigmaApp.APPDIR + strFilename).toPath(), StandardOpenOption.READ);
						copyModule(fis, os);
						if (bShowMessages == true)
						{
							SigmaApp.showMessage(this, getResources().getString(R.string.strFileSaved), false);
						}
						return;
					}
				}
				// With no data file to copy, the editor text is written.
				{
					// Set
					BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(os));
					buf.write(m_edtScript.getText().toString());
					buf.flush();
					buf.close();
				}
			}

			// Only saves with messages update state: the editor is marked saved, the name becomes
			// current and joins the recent list, and the text is stored in preferences. Silent
			// saves from the confirmation dialogs change none of these.
			if (bShowMessages == true)
			{
				m_edtScript.setModified(false);
				setScriptFilename(strScriptFilenameT, true);
				// Save
				saveInput();
				SigmaApp.showMessage(this, getResources().getString(R.string.strScriptSaved), false);
			}
		}
		catch (Throwable e)
		{
			// Write failures are reported only when messages are on.
			if (bShowMessages == true)
			{
				SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotSaved), true, true);
			}
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled pickers and results without data are ignored.
        if (resultCode == RESULT_OK)
            if (data != null)
                try
                {
                    if (requestCode == DOCUMENT_SAVE_REQUEST_CODE)
                    {
                        Uri uri = data.getData();
                        // A persistable grant keeps the URI usable across restarts, so the name
                        // can be stored and opened again later.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                        saveScript(uri.toString(), true);
                    }
                    else if (requestCode == DOCUMENT_OPEN_REQUEST_CODE)
                    {
                        Uri uri = data.getData();
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // When the picker was opened from the settings autorun button, the picked
                        // file becomes the autorun script instead of being opened.
                        if (getAutoRunOpen())
                        {
                            setAutorunFilename(uri.toString());
                            SigmaApp.showMessage(this, getResources().getString(R.string.strScriptAutorunSet),
                                    false);
                        }
                        else
                            openScript(uri.toString());
                    }
                    else if (requestCode == DOCUMENT_SELECT_REQUEST_CODE)
                    {
                        // This request code only takes the URI permission.
                        Uri uri = data.getData();
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    }
                    else if (requestCode == DOCUMENT_OPENMODULE_REQUEST_CODE)
                    {
                        Uri uri = data.getData();
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION |
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                        // The copy keeps only the short name. Besides script and data files, .so
                        // files are accepted here.
                        String strFileName = getScriptShortFilename(uri.toString());
                        if (!strFileName.endsWith(".lua") && !strFileName.endsWith(".so") &&
                                !strFileName.endsWith(".txt") && !strFileName.endsWith(".dat") &&
                                !strFileName.endsWith(".sqlite") && !strFileName.endsWith(".solisdb"))
                        {
                            SigmaApp.showMessage(
                                    this, getResources().getString(R.string.strModuleNotSelectedExt), true, true);
                            return;
                        }

                        InputStream in = getContentResolver().openInputStream(uri);
                        // The module is copied into the app directory, replacing any file of the
                        // same name.
                        OutputStream out = Files
                                .newOutputStream(new File(SigmaApp.APPDIR + strFileName).toPath(), CREATE, WRITE,
                                        TRUNCATE_EXISTING);

                        int ret = copyModule(in, out);

                        // A result of 0 or -1 counts as failure, so an empty file is not reported
                        // as selected.
                        if (ret <= 0)
                        {
                            SigmaApp.showMessage(
                                    this, getResources().getString(R.string.strModuleNotSelected), true, true);
                            return;
                        }

                        // Reports the file name and the number of bytes copied.
                        SigmaApp.showMessage(this,
                                String.format(getResources().getString(R.string.strModuleSelectedFmt), strFileName,
                                        ret), true, false);
                    }
                }
                catch (Throwable tr)
                {
                    // Failures are reported only for save and module requests.
                    if (requestCode == DOCUMENT_SAVE_REQUEST_CODE || requestCode == DOCUMENT_OPENMODULE_REQUEST_CODE)
                        SigmaApp.showMessage(this, getResources().getString(requestCode == DOCUMENT_SAVE_REQUEST_CODE ? R.string.strScriptNotSaved : R.string.strModuleNotSelected), true, true);
                }
    }

    public void showOpenFile()
    {
        try
        {
            // Any document type can be picked; the result arrives in onActivityResult under
            // DOCUMENT_OPEN_REQUEST_CODE.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, DOCUMENT_OPEN_REQUEST_CODE);
        }
        catch (Throwable tr)
        {}
    }

    public void showOpenModule()
    {
        try
        {
            // Same picker, but the result is copied into the app directory as a module.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, DOCUMENT_OPENMODULE_REQUEST_CODE);
        }
        catch (Throwable tr)
        {}
    }

    private void createDialog()
    {
        // The no-argument form uses the app's dialogTheme; passing false gives a translucent
        // dialog without a title.
        createDialog(true);
    }

    private void createDialog(boolean bTheme)
    {
        try
        {
            // Only one dialog lives in m_Dialog, so any previous one is dismissed first.
            if (m_Dialog != null)
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }
            m_Dialog = new Dialog(this, bTheme ? R.style.dialogTheme : android.R.style.Theme_Translucent_NoTitleBar);
        }
        catch (Throwable tr)
        {
            // Callers check for null after this call.
            m_Dialog = null;
        }
    }

    public void showSelectFile()
    {
        try
        {
            // The create-document picker lets the user name a new file; onActivityResult saves to
            // it with messages on.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            startActivityForResult(i, DOCUMENT_SAVE_REQUEST_CODE);
        }
        catch (Throwable tr)
        {}
    }

    public void showSelectFilePriv(String strFile)
    {
        try
        {
            if (m_Dialog != null && m_Dialog.isShowing())
            {
                m_Dialog.dismiss();
                m_Dialog = null;
            }

            // Only the short name is offered, since the file is saved in the app directory.
            strFile = getScriptShortFilename(strFile);

            createDialog();
            if (m_Dialog == null)
                return;
            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.filepriv);
            m_Dialog.setCancelable(true);

            TextView lblSelSaveFile = m_Dialog.findViewById(R.id.lblFilePrivDlg);
            lblSelSaveFile.setTextColor(Color.WHITE);
            lblSelSaveFile.setTextSize(14f);

            m_edtFilename = m_Dialog.findViewById(R.id.edtFilename);
            m_edtFilename.setBackgroundResource(R.drawable.inputstyle);
            m_edtFilename.setTextColor(Color.WHITE);
            m_edtFilename.setText(strFile);
            m_edtFilename.setSelection(0, m_edtFilename.getText().length());
            m_edtFilename.setTypeface(Typeface.DEFAULT_BOLD);
            m_edtFilename.setTextSize(14f);

            Button btnSave = m_Dialog.findViewById(R.id.btnSave);
            btnSave.setBackgroundResource(R.drawable.buttondlg);
            btnSave.setLines(1);
            btnSave.setTextColor(Color.WHITE);
            btnSave.setTextSize(14f);

            Button btnCancel = m_Dialog.findViewById(R.id.btnCancel);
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
                            m_Dialog.dismiss();
                            m_Dialog = null;
                        }

                        setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);

                        String strFileName = m_edtFilename.getText().toString();

                        // An empty name closes the dialog without saving.
                        if (!strFileName.equals(""))
                        {
                            // ".lua" is appended unless the name already ends with it: "test"
                            // becomes "test.lua", and "data.txt" becomes "data.txt.lua".
                            if (!strFileName.endsWith(".lua"))
                                strFileName = strFileName + ".lua";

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

            ViewGroup.LayoutParams params = m_Dialog.getWindow().getAttributes();
            params.width = LayoutParams.WRAP_CONTENT;
            params.height = LayoutParams.WRAP_CONTENT;
            m_Dialog.getWindow().setAttributes((WindowManager.LayoutParams) params);
            m_Dialog.getWindow().setGravity(Gravity.CENTER);

            m_Dialog.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    m_Dialog = null;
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

    public void showScriptSettings()
    {
        try
        {
            if (m_Dialog != null && m_Dialog.isShowing())
                return;

            createDialog();
            if (m_Dialog == null)
                return;

            // Cleared each time the dialog opens, so an old long press cannot block the autorun
            // button.
            m_bFromLongClick = false;

            m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            m_Dialog.setContentView(R.layout.scriptsettings);
            m_Dialog.setCancelable(true);

            m_checkShowLinesNumber = m_Dialog.findViewById(R.id.checkShowLinesNumber);
            // The check boxes start from the editor's current settings. Each click applies its
            // change at once, so Cancel and OK both only close the dialog.
            m_checkShowLinesNumber.setChecked(m_edtScript.getShowLinesNumber());
            m_checkShowLinesNumber.setSingleLine();
            m_checkShowLinesNumber.setTextSize(14f);
            m_checkShowLinesNumber.setTextColor(Color.LTGRAY);

            m_checkShowGrid = m_Dialog.findViewById(R.id.checkShowEditorGrid);
            m_checkShowGrid.setChecked(m_edtScript.getShowGrid());
            m_checkShowGrid.setSingleLine();
            m_checkShowGrid.setTextSize(14f);
            m_checkShowGrid.setTextColor(Color.LTGRAY);

            m_checkShowCursor = m_Dialog.findViewById(R.id.checkShowEditorCursor);
            m_checkShowCursor.setChecked(m_edtScript.getShowCursor());
            m_checkShowCursor.setSingleLine();
            m_checkShowCursor.setTextSize(14f);
            m_checkShowCursor.setTextColor(Color.LTGRAY);

            m_checkAutoclean = m_Dialog.findViewById(R.id.checkAutoclean);
            m_checkAutoclean.setChecked(getOutputAutoclear());
            m_checkAutoclean.setSingleLine();
            m_checkAutoclean.setTextSize(14f);
            m_checkAutoclean.setTextColor(Color.LTGRAY);

            TextView lblTheme = m_Dialog.findViewById(R.id.lblTheme);
            lblTheme.setTextColor(Color.WHITE);
            lblTheme.setTextSize(14f);

            Button btnDecreaseFont = m_Dialog.findViewById(R.id.btnScriptFontDecrease);
            btnDecreaseFont.setBackgroundResource(R.drawable.buttondlg);
            btnDecreaseFont.setTextColor(Color.WHITE);
            btnDecreaseFont.setSingleLine();

            Button btnIncreaseFont = m_Dialog.findViewById(R.id.btnScriptFontIncrease);
            btnIncreaseFont.setBackgroundResource(R.drawable.buttondlg);
            btnIncreaseFont.setTextColor(Color.WHITE);
            btnIncreaseFont.setSingleLine();

            SigmaSize sizeScreen = new SigmaSize(this);
            sizeScreen.resizeButtons(btnDecreaseFont, btnIncreaseFont);

            Button btnAutorun = m_Dialog.findViewById(R.id.btnScriptAutorun);
            btnAutorun.setBackgroundResource(R.drawable.buttondlg);
            btnAutorun.setTextColor(Color.WHITE);
            btnAutorun.setSingleLine();

            Button btnCancel = m_Dialog.findViewById(R.id.btnCancel);
            btnCancel.setBackgroundResource(R.drawable.buttondlg);
            btnCancel.setTextColor(Color.WHITE);
            btnCancel.setSingleLine();

            Button btnOk = m_Dialog.findViewById(R.id.btnOK);
            btnOk.setBackgroundResource(R.drawable.buttondlg);
            btnOk.setTextColor(Color.WHITE);
            btnOk.setSingleLine();

            sizeScreen.resizeButtons(btnCancel, btnOk);

            m_checkPrintRunTime = m_Dialog.findViewById(R.id.checkPrintRunTime);
            m_checkPrintRunTime.setChecked(getPrintRunTime());
            m_checkPrintRunTime.setTextSize(14f);
            m_checkPrintRunTime.setTextColor(Color.LTGRAY);

            SharedPreferences settings = getSharedPreferences("Comet", MODE_PRIVATE);
            settings.edit();

            Button btnViewOutput = m_Dialog.findViewById(R.id.btnViewOuptut);
            btnViewOutput.setBackgroundResource(R.drawable.buttondlg);
            btnViewOutput.setTextColor(Color.WHITE);
            btnViewOutput.setSingleLine();
            // Toggles the output pane and relabels the button with the action a further click
            // would take.
            btnViewOutput.setOnClickListener(new Button.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setOutputVisibility(m_edtScriptOutput.getVisibility() == View.INVISIBLE);
                    ((Button) v).setText((m_edtScriptOutput.getVisibility() == View.INVISIBLE) ?
                            R.string.strViewOuptutShort : R.string.strHideOuptutShort);
                }
            });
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
                        // The font buttons step the editor by 2 and give the output the same new
                        // size: an editor at 14 with output at 18 leaves both at 12.
                        float fFontSize = m_edtScript.getFontSize() - 2f;
                        if (fFontSize >= FONTSIZE_MIN)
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
                        float fFontSize = m_edtScript.getFontSize() + 2f;
                        if (fFontSize <= FONTSIZE_MAX)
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
                        // A long press sets m_bFromLongClick, and the click that follows it is
                        // skipped here, so clearing the autorun file does not also open the
                        // picker.
                        if (!m_bFromLongClick)
                        {
                            m_Dialog.dismiss();
                            m_Dialog = null;

                            setWindowShown(ScriptWindow.WINDOWSHOWN.NONE);
                            setAutoRunOpen(true);

                            showOpenFile();
                        }

                        m_bFromLongClick = false;
                    }
                    catch (Throwable tr)
                    {}
                }
            });

            btnAutorun.setOnLongClickListener(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    try
                    {
                        // A long press clears the autorun setting; saveState stores the change.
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

            RadioButton optDark = m_Dialog.findViewById(R.id.optEditorThemeDark);
            optDark.setLines(1);
            optDark.setChecked(m_edtScript.getTheme() == ScriptEdit.EDITORTHEME.DARK);

            RadioButton optLight = m_Dialog.findViewById(R.id.optEditorThemeLight);
            optLight.setLines(1);
            optLight.setChecked(m_edtScript.getTheme() == ScriptEdit.EDITORTHEME.LIGHT);

            optDark.setTextColor(Color.LTGRAY);
            optLight.setTextColor(Color.LTGRAY);

            final CheckBox checkHighlightSyntax = m_Dialog.findViewById(R.id.checkHighlightSyntax);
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
                        // The setter is called only when the value changes.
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
                        if (m_edtScript.getTheme() != ScriptEdit.EDITORTHEME.DARK)
                        {
                            m_edtScript.setTheme(ScriptEdit.EDITORTHEME.DARK);
                            // The output follows the editor theme; setThemeOutput reads the theme
                            // index back from preferences.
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

            m_Dialog.setOnDismissListener(new OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    m_Dialog = null;
                    // The editor is reinitialised after the dialog closes, so that changed
                    // settings take effect.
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

            // Marked as SETTINGS so that showWindow can reopen it after a recreation.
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

	public void openScript(BufferedReader reader, String filename)
	{
		String line, concat = "";
		String replaceTab = "\t", replaceCR = "\r", replaceLF = "\n";
		int i, length, typedCount = 0, linesCount = 0;
		int emptyLinesPos = 0;

		try
		{
			// Same limits as getAutorunScript: reading stops at end of input, once MAXFILESIZE
			// characters have been taken, or after MAXFILELINES lines.
			while (((line = reader.readLine()) != null) && (typedCount < MAXFILESIZE) && (linesCount < MAXFILELINES))
			{
				linesCount++;
				// Tabs become four spaces and CR or LF are removed before lengths are counted.
				line = line.replace(replaceTab, "    ");
				line = line.replace(replaceCR, "");
				line = line.replace(replaceLF, "");
				length = line.length();
				typedCount += length;

				// Only the first empty line after a kept line is written; emptyLinesPos is reset
				// only when a non-blank line is kept.
				if (length < 1)
				{
					if (emptyLinesPos < 1)
					{
						concat += "\n";
						emptyLinesPos++;
					}

					continue;
				}

				// Trailing spaces are trimmed. A line of spaces only is dropped and does not end a
				// run of empty lines.
				for (i = length - 1; i >= 0; i--)
				{
					if (line.charAt(i) != ' ')
						break;
				}

				if (i < 0)
					continue; // Only spaces in line

				if (i < length - 1)
					line = line.substring(0, i + 1);

				// Each kept line gets a space and a newline. Input lines "a = 1   ", "", "", "\tb"
				// give the editor "a = 1 \n\n    b \n".
				concat += line + " \n";
				emptyLinesPos = 0; // Consecutive empty lines are collapsed into one
			}

			reader.close();

			// The output is cleared only after the whole file has been read.
			outputClear();

			m_edtScript.setContent(concat);
			// Undo history is cleared after the new content is in, so undo cannot step back
			// into the previous script.
			if (m_UndoRedo != null)
				m_UndoRedo.clearHistory();
			m_edtScript.setModified(false);
			// The name becomes current and joins the recent list, and the new text is stored at
			// once.
			setScriptFilename(filename, true);
			saveInput();
		}
		catch (Throwable ignored)
		{
			// A failure while reading leaves the editor text unchanged; the reader is closed and a
			// message is shown.
			try { reader.close(); } catch (Throwable e) { }
			SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotOpened), true, true);
		}
	}

	public boolean openScript(String filename)
	{
		BufferedReader reader;

		try
		{
			// An empty name returns false without a message.
			if (filename.equals(""))
				return false;

			// On Android 10+, names outside the app directory are document URIs. The file-size
			// check is done only for plain paths.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && !filename.startsWith(SigmaApp.APPDIR))
			{
				Uri uri = Uri.parse(filename);
				InputStream stream = getContentResolver().openInputStream(uri);
				reader = new BufferedReader(new InputStreamReader(stream));
				openScript(reader, filename);
			}
			else
			{
				File file = new File(filename);

				try
				{
					// File.length gives 0 for a missing file, so that case passes this check and
					// fails when the stream is opened.
					if (file.length() > MAXFILESIZE)
					{
						SigmaApp.showMessage(this, getResources().getString(R.string.strScriptSizeLarge), true, true);
						return false;
					}
				}
				catch (Throwable ignored)
				{
				}

				FileInputStream stream = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(stream));
				openScript(reader, filename);
			}

			// true means the file was handed to the reader overload, which reports its own read
			// errors.
			return true;
		}
		catch (IOException ioe)
		{
			SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotOpened), true, true);
			return false;
		}
		catch (Throwable ignored)
		{
			SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotOpened), true, true);
			return false;
		}
	}

	public void showScriptSettingsOutput()
	{
		try
		{
			if ((m_Dialog != null) && m_Dialog.isShowing())
				return;

			createDialog();

			if (m_Dialog == null)
				return;

			// This dialog shares m_checkPrintRunTime and m_checkAutoclean with the editor settings
			// dialog; only one of the two is open at a time in m_Dialog.
			m_bFromLongClick = false;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.scriptsettingsout);
			m_Dialog.setCancelable(true);

			Button btnScriptFontDecrease = m_Dialog.findViewById(R.id.btnScriptFontDecrease);
			btnScriptFontDecrease.setBackgroundResource(R.drawable.buttondlg);
			btnScriptFontDecrease.setTextColor(Color.WHITE);
			btnScriptFontDecrease.setSingleLine();

			Button btnScriptFontIncrease = m_Dialog.findViewById(R.id.btnScriptFontIncrease);
			btnScriptFontIncrease.setBackgroundResource(R.drawable.buttondlg);
			btnScriptFontIncrease.setTextColor(Color.WHITE);
			btnScriptFontIncrease.setSingleLine();

			SigmaSize sz = new SigmaSize(this);
			sz.resizeButtons(btnScriptFontDecrease, btnScriptFontIncrease);

			Button btnCancel = m_Dialog.findViewById(R.id.btnCancel);
			btnCancel.setBackgroundResource(R.drawable.buttondlg);
			btnCancel.setTextColor(Color.WHITE);
			btnCancel.setSingleLine();

			Button btnOK = m_Dialog.findViewById(R.id.btnOK);
			btnOK.setBackgroundResource(R.drawable.buttondlg);
			btnOK.setTextColor(Color.WHITE);
			btnOK.setSingleLine();

			sz.resizeButtons(btnCancel, btnOK);

			m_checkPrintRunTime = m_Dialog.findViewById(R.id.checkPrintRunTime);
			m_checkPrintRunTime.setChecked(getPrintRunTime());
			m_checkPrintRunTime.setTextSize(14.0f);
			m_checkPrintRunTime.setTextColor(Color.LTGRAY);

			m_checkAutoclean = m_Dialog.findViewById(R.id.checkAutoclean);
			m_checkAutoclean.setChecked(getOutputAutoclear());
			m_checkAutoclean.setSingleLine();
			m_checkAutoclean.setTextSize(14.0f);
			m_checkAutoclean.setTextColor(Color.LTGRAY);

			Button btnViewOuptut = m_Dialog.findViewById(R.id.btnViewOuptut);
			btnViewOuptut.setBackgroundResource(R.drawable.buttondlg);
			btnViewOuptut.setTextColor(Color.WHITE);
			btnViewOuptut.setSingleLine();

			btnViewOuptut.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					setOutputVisibility(m_edtScriptOutput.getVisibility() == View.INVISIBLE);
					((Button)view).setText((m_edtScriptOutput.getVisibility() == View.INVISIBLE) ? R.string.strViewOuptutShort : R.string.strHideOuptutShort);
				}
			});

			btnViewOuptut.setText((m_edtScriptOutput.getVisibility() == View.INVISIBLE) ? R.string.strViewOuptutShort : R.string.strHideOuptutShort);
			sz.resizeButtonLarge(btnViewOuptut);

			m_checkPrintRunTime.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						setPrintRunTime(m_checkPrintRunTime.isChecked());
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			m_checkAutoclean.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						setOutputAutoclear(m_checkAutoclean.isChecked());
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnScriptFontDecrease.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						// Output-only font steps of 2, kept within FONTSIZE_MIN..FONTSIZE_MAX.
						float fSize = m_edtScriptOutput.getFontSize();
						fSize -= 2.0f;

						if (fSize >= FONTSIZE_MIN)
						{
							setFontSizeOutput(fSize);
							m_edtScriptOutput.invalidate();
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnScriptFontIncrease.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						float fSize = m_edtScriptOutput.getFontSize();
						fSize += 2.0f;

						if (fSize <= FONTSIZE_MAX)
						{
							setFontSizeOutput(fSize);
							m_edtScriptOutput.invalidate();
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			RadioButton rdbtnOutputHeightSmall = m_Dialog.findViewById(R.id.optOutputHeightSmall);
			rdbtnOutputHeightSmall.setLines(1);
			// Exactly one radio button starts checked, from m_iOutputHeight.
			rdbtnOutputHeightSmall.setChecked(m_iOutputHeight == OUTPUTHEIGHT.SMALL);
			rdbtnOutputHeightSmall.setTextColor(Color.LTGRAY);

			RadioButton rdbtnOutputHeightMedium = m_Dialog.findViewById(R.id.optOutputHeightMedium);
			rdbtnOutputHeightMedium.setLines(1);
			rdbtnOutputHeightMedium.setChecked(m_iOutputHeight == OUTPUTHEIGHT.MEDIUM);
			rdbtnOutputHeightMedium.setTextColor(Color.LTGRAY);

			RadioButton rdbtnOutputHeightLarge = m_Dialog.findViewById(R.id.optOutputHeightLarge);
			rdbtnOutputHeightLarge.setLines(1);
			rdbtnOutputHeightLarge.setChecked(m_iOutputHeight == OUTPUTHEIGHT.LARGE);
			rdbtnOutputHeightLarge.setTextColor(Color.LTGRAY);

			rdbtnOutputHeightSmall.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						// A new height is saved at once and applied only if the output is visible;
						// a hidden pane takes it the next time it is shown.
						if (m_iOutputHeight != OUTPUTHEIGHT.SMALL)
						{
							m_iOutputHeight = OUTPUTHEIGHT.SMALL;
							SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt("ScriptWindow_OutputWindowHeight", m_iOutputHeight.ordinal());
							ed.commit();

							if (m_edtScriptOutput.getVisibility() == View.VISIBLE)
								setOutputVisibility(true);
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			rdbtnOutputHeightMedium.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						if (m_iOutputHeight != OUTPUTHEIGHT.MEDIUM)
						{
							m_iOutputHeight = OUTPUTHEIGHT.MEDIUM;
							SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt("ScriptWindow_OutputWindowHeight", m_iOutputHeight.ordinal());
							ed.commit();

							if (m_edtScriptOutput.getVisibility() == View.VISIBLE)
								setOutputVisibility(true);
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			rdbtnOutputHeightLarge.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						if (m_iOutputHeight != OUTPUTHEIGHT.LARGE)
						{
							m_iOutputHeight = OUTPUTHEIGHT.LARGE;
							SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt("ScriptWindow_OutputWindowHeight", m_iOutputHeight.ordinal());
							ed.commit();

							if (m_edtScriptOutput.getVisibility() == View.VISIBLE)
								setOutputVisibility(true);
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnCancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnOK.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			LayoutParams paramsDlg = m_Dialog.getWindow().getAttributes();
			paramsDlg.width = LayoutParams.WRAP_CONTENT;
			paramsDlg.height = LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(paramsDlg);
			m_Dialog.getWindow().setGravity(Gravity.CENTER);

			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					m_Dialog = null;
				}
			});

			m_Dialog.setOnCancelListener(new OnCancelListener()
			{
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

			setWindowShown(WINDOWSHOWN.SETTINGSOUTPUT);
			m_Dialog.show();
		}
		catch (Throwable ignored)
		{
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}

			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	public void showHelp()
	{
		try
		{
			if ((m_Dialog != null) && m_Dialog.isShowing())
				return;

			createDialog(false);

			if (m_Dialog == null)
				return;

			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.help);
			m_Dialog.setCancelable(true);
			TextView txtHelp = m_Dialog.findViewById(R.id.txtHelp);
			txtHelp.setText(R.string.strHelpScript);
			LayoutParams paramsDlg = m_Dialog.getWindow().getAttributes();
			// The help dialog fills the screen.
			paramsDlg.width = LayoutParams.MATCH_PARENT;
			paramsDlg.height = LayoutParams.MATCH_PARENT;
			m_Dialog.getWindow().setAttributes(paramsDlg);

			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					m_Dialog = null;
				}
			});

			m_Dialog.setOnCancelListener(new OnCancelListener()
			{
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

			setWindowShown(WINDOWSHOWN.HELP);
			m_Dialog.show();
		}
		catch (Throwable ignored)
		{
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}

			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	public void saveInput()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// ScriptFileSaved stores isModified(), so true means unsaved changes; onResume and
			// updateLayout pass the value back to setModified.
			ed.putBoolean("ScriptFileSaved", m_edtScript.isModified());
			// The selection, filename, editor text and output stored here are what onResume and
			// updateLayout read back.
			ed.putInt("ScriptSelectionStart", m_edtScript.getSelectionStart());
			ed.putInt("ScriptSelectionEnd", m_edtScript.getSelectionEnd());
			ed.putString("ScriptFilename", getScriptFilename());
			ed.putString("ScriptInput", getScriptInput());
			ed.putString("ScriptOutput", getScriptOutput());
			ed.commit();
		}
		catch (Throwable ignored)
		{
		}
	}

	public void saveState()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putFloat("ScriptFontSizeOutput", getFontSizeOutput());
			ed.putFloat("ScriptFontSize", m_edtScript.getFontSize());
			ed.putBoolean("ScriptPrintRunTime", getPrintRunTime());
			ed.putBoolean("ScriptOutputAutoclear", getOutputAutoclear());
			ed.putString("ScriptAutorunFilename", getAutorunFilename());
			// Stored as an ordinal; see WINDOWSHOWN.
			ed.putInt("ScriptWindow_WindowShown", getWindowShown().ordinal());
			ed.putInt("ScriptErrLine", m_edtScript.getErrLine());
			// With an error line, the saved cursor is the start of that line; otherwise it is the
			// selection start.
			ed.putInt("ScriptCursorPos", ((m_edtScript.getErrLine() >= 0)) ? m_edtScript.getLayout().getLineStart(m_edtScript.getErrLine()) : m_edtScript.getSelectionStart());
			ed.putBoolean("ScriptShowLinesNumber", m_edtScript.getShowLinesNumber());
			ed.putBoolean("ScriptShowGrid", m_edtScript.getShowGrid());
			ed.putBoolean("ScriptShowCursor", m_edtScript.getShowCursor());
			ed.putBoolean("ScriptOutputVisibility", (m_edtScriptOutput.getVisibility() == View.VISIBLE));

			// The undo manager is disconnected before its history is saved; restoreState connects
			// it again.
			if (m_UndoRedo != null)
			{
				m_UndoRedo.disconnect();
				m_UndoRedo.saveState(ed);
			}

			ed.commit();
			// The recent list has its own keys and is written separately.
			m_RecentScripts.save();
		}
		catch (Throwable ignored)
		{
		}
	}

	public void restoreWidget()
	{
		try
		{
			m_edtScriptOutput.setFontSize(getFontSizeOutput());
		}
		catch (Throwable ignored)
		{
		}
	}

	public void restoreState()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
			// Reads back what saveState wrote; the defaults apply to keys that were never saved.
			setAutorunFilename(sp.getString("ScriptAutorunFilename", ""));
			m_bKeyboardShown = sp.getBoolean("ScriptKeyboardShown", true);
			setOutputAutoclear(sp.getBoolean("ScriptOutputAutoclear", true));
			m_edtScript.setHorizontallyScrolling(true);
			m_edtScriptOutput.setHorizontallyScrolling(true);
			m_edtScript.setShowLinesNumber(sp.getBoolean("ScriptShowLinesNumber", m_edtScript.getShowLinesNumber()));
			m_edtScript.setShowGrid(sp.getBoolean("ScriptShowGrid", m_edtScript.getShowGrid()));
			m_edtScript.setShowCursor(sp.getBoolean("ScriptShowCursor", m_edtScript.getShowCursor()));
			// The defaults of 14 match FONTSIZE_MEDIUM, and the output size goes through the range
			// check in setFontSizeOutput.
			m_edtScript.setFontSize(sp.getFloat("ScriptFontSize", 14.0f));
			setPrintRunTime(sp.getBoolean("ScriptPrintRunTime", false));
			setFontSizeOutput(sp.getFloat("ScriptFontSizeOutput", 14.0f));
			// A saved ordinal outside WINDOWSHOWN or OUTPUTHEIGHT throws, which ends the restore
			// at that point.
			setWindowShown(WINDOWSHOWN.values()[sp.getInt("ScriptWindow_WindowShown", 0)]);
			m_iOutputHeight = OUTPUTHEIGHT.values()[sp.getInt("ScriptWindow_OutputWindowHeight", 0)];
			// Applies the saved visibility with the restored height share.
			setOutputVisibility(sp.getBoolean("ScriptOutputVisibility", true));

			if (m_UndoRedo != null)
			{
				// The undo state is restored after the text reload (updateLayout, onResume), so
				// that the reload is not recorded as an edit.
				m_UndoRedo.connect();
			}

			// The recent list is reloaded from its own keys.
			m_RecentScripts.load();
			m_edtScript.reinitUI();
		}
		catch (Throwable ignored)
		{
		}
	}
  
	public void showWindow ()
	{
		try 
		{
			String strLastPrint, strInputData, strMessage, strTitle;
			strLastPrint = strInputData = strMessage = strTitle = "";
			// The saved marker is read and reset to NONE first; each show method sets it again
			// when it opens.
			WINDOWSHOWN winDroid = getWindowShown();
			setWindowShown (WINDOWSHOWN.NONE);

			// Script dialogs are rebuilt only while the service reports a run in progress, using
			// the title, text and input saved when they were first shown.
			if (isRunning ())
			{ 
				if (winDroid == WINDOWSHOWN.DROID_ALERT)
				{
					SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
					// "Comet" is the fallback title, and an empty message means there is nothing
					// to reopen.
					strTitle = pre.getString ("Droid_AlertTitle", "Comet");
					strMessage = pre.getString ("Droid_AlertMessage", "");
					if (!strMessage.equals (""))
						droidAlert (strTitle, strMessage);
				}
				else if (winDroid == WINDOWSHOWN.DROID_DISP)
				{
					SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
					strTitle = pre.getString ("Droid_DispTitle", "Comet");
					strMessage = pre.getString ("Droid_DispText", "");
					if (!strMessage.equals (""))
						droidDisp (strTitle, strMessage);
				}
				else if (winDroid == WINDOWSHOWN.DROID_INPUT)
				{
					SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
					strTitle = pre.getString ("Droid_InputParam", "");
					strLastPrint = pre.getString ("Droid_InputLastPrint", "");
					strInputData = pre.getString ("Droid_InputData", "");
					// The input dialog reopens with the text the user had typed, which
					// dismissDroidDialog saved.
					droidInput (strTitle, strInputData, strLastPrint);
				}
			}
			// These dialogs reopen whether or not a script is running. FIND, SELECTFILE and
			// RUNMODE are not reopened.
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
	
	public boolean showKeyboard (boolean bShowKeyboard)
	{
	  boolean b;
		
		try
		{
			// On every call the output pane is made non-editable and scrolled to its end, whatever
			// is requested for the editor.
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
		// The current state comes from the editor's input type; nothing changes when it already
		// matches the request.
		if (m_edtScript.getInputType() != InputType.TYPE_NULL)
			m_bKeyboardShown = true;
		else
			m_bKeyboardShown = false;
		if (bShowKeyboard == m_bKeyboardShown) return m_bKeyboardShown;
		if (bShowKeyboard)
		{
			try
			{
				// These flags are distinct bits, so adding them is the same as or-ing them:
				// multi-line text without suggestions.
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
				// Hiding the keyboard and setting TYPE_NULL leave the editor read-only until this
				// method is called with true.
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
		// Returns the state actually reached, read back from the editor.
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
			// A long toast, centred on the screen.
			Toast toast = Toast.makeText (this, strMessage, Toast.LENGTH_LONG);
			toast.setGravity (Gravity.CENTER, 0, 0);
			toast.show();
		}
		catch (Throwable e)
		{
		}
	}
	
	public void droidAlert (final String strTitle, final String strMessage)
	{
		try
		{
			// A request that arrives while an alert is showing is ignored.
			if ((m_DroidAlert != null) && m_DroidAlert.isShowing()) 
				return;
			// The menu, confirmation and find dialogs are closed, so the script's alert is the
			// only one open.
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
					// OK closes the alert and clears the marker, so it is not reopened.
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
					setWindowShown (WINDOWSHOWN.NONE);
				}
			});
		m_DroidAlert = bld.create();
		// A blank title means no title bar.
		String strTemp = ScriptService.trim (strTitle);
		if (strTemp.equals (""))
			m_DroidAlert.requestWindowFeature (Window.FEATURE_NO_TITLE);
		else
			m_DroidAlert.setTitle (strTemp);
		SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		// The title and text are saved so that showWindow can rebuild the alert after a
		// recreation.
		editor.putString ("Droid_AlertTitle", strTemp);
		editor.putString ("Droid_AlertMessage", strMessage);
		editor.commit();
		setWindowShown (WINDOWSHOWN.DROID_ALERT);
		m_DroidAlert.show();
	}
	catch (Throwable e)
	{
		if (m_DroidAlert != null)
		{
			m_DroidAlert.dismiss();
			m_DroidAlert = null;
		}
		setWindowShown (WINDOWSHOWN.NONE);
	}
}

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
			// A translucent dialog built from the showtext layout.
			m_DroidDisp = new Dialog (this, android.R.style.Theme_Translucent_NoTitleBar);
			m_DroidDisp.setContentView (R.layout.showtext);
			String strTemp = ScriptService.trim (strTitle);
			// With no title, the title view and its separator are removed from the layout.
			if (strTemp.equals (""))
			{
				LinearLayout ly = m_DroidDisp.findViewById (R.id.layoutShowText);
				TextView txt = m_DroidDisp.findViewById (R.id.txtShowTextTitle);
				ly.removeView (txt);
				LinearLayout l = m_DroidDisp.findViewById (R.id.idSeparator);
				ly.removeView (l);
			}
			else
			{
				TextView txt = m_DroidDisp.findViewById (R.id.txtShowTextTitle);
				txt.setTextColor  (Color.WHITE);
				txt.setTypeface (Typeface.DEFAULT_BOLD);
				txt.setTextSize (16);
				txt.setText (strTemp);
			}
			m_DroidDisp.setCancelable(true);
			TextView txt = m_DroidDisp.findViewById (R.id.txtShowText);
			txt.setTextColor  (Color.WHITE);
			txt.setTypeface (Typeface.DEFAULT);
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
			// Saved for showWindow, as for the alert.
			SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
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

	public String droidInput (String strTitle, String strText, String strLastPrint)
	{
		try
		{
			// A second request while the dialog is open returns the current text and opens
			// nothing.
			if ((m_DroidInput != null) && m_DroidInput.isShowing()) 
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
			// The initial text stays the result until the user enters something.
			m_DroidInputText = strText;
			m_DroidInput = new Dialog (this, android.R.style.Theme_Translucent_NoTitleBar);
			m_DroidInput.requestWindowFeature (Window.FEATURE_NO_TITLE);
			m_DroidInput.setContentView (R.layout.scriptinput);
			m_DroidInput.setCancelable(true);
			TextView txtLabel = m_DroidInput.findViewById (R.id.lblScriptInput);
			txtLabel.setTextColor  (Color.WHITE);
			// The last printed text, without line feeds, is tested as a possible prompt.
			strLastPrint = ScriptService.trimLinefeed (strLastPrint);
			boolean bPrintLastPrint = false;
			boolean bNumber = false;
      try
      {
        // The numeric test is whether parseDouble succeeds, so "3.5" and "1e3" both count as
        // numbers.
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
			// For a last print of "Enter your name:", the label shows that text and the entry is
			// later echoed to the output; for "42", or for text of 80 characters or more, the
			// default label is used.
			txtLabel.setText (bPrintLastPrint ? strLastPrint : getString (R.string.strScriptInput));

			m_DroidInputEdit = m_DroidInput.findViewById (R.id.edtScriptInput);
			m_DroidInputEdit.setBackgroundResource (R.drawable.inputstyle);
			m_DroidInputEdit.setTextColor (Color.WHITE);
			m_DroidInputEdit.setText (m_DroidInputText);
				
			m_DroidInputEnter = m_DroidInput.findViewById (R.id.btnEnter);
			m_DroidInputEnter.setBackgroundResource (R.drawable.buttondlg);
			m_DroidInputEnter.setLines (1);
			m_DroidInputEnter.setTextColor (Color.WHITE);
			m_DroidInputEnter.setPadding (m_DroidInputEdit.getPaddingLeft (), 
			                              m_DroidInputEdit.getPaddingTop (), 
			                              m_DroidInputEdit.getPaddingRight (), 
			                              m_DroidInputEdit.getPaddingBottom ());
			
			// A parameter containing "*n" gives a decimal number keyboard; any other parameter
			// gives text input without suggestions.
			m_DroidInputType = strTitle.indexOf ("*n") >= 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			m_DroidInputEdit.setRawInputType (m_DroidInputType);
			
			m_DroidInputEdit.setCursorVisible (true);
			m_DroidInputEdit.setSingleLine (true);
			m_DroidInputEdit.requestFocus ();
			
			// The field and button widths come from measuring sample strings with their own paint,
			// plus the field's horizontal padding, so they scale with the font.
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
					// Enter pressed down in the field acts as the Enter button. Editor actions
					// that arrive without a key event return false and get the default handling.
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
						// The entry is trimmed and echoed to the output when the prompt came from
						// the last print, then published under ScriptWindow_InputReady and
						// ScriptWindow_InputData.
						m_DroidInputText = ScriptService.trim (m_DroidInputEdit.getText().toString ());
						if (bLastPrint)
							printOut (m_DroidInputText);
						SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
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
						// If closing fails, Ready and the last known text are still written.
						if (m_DroidInput != null)
						{
							m_DroidInput.dismiss ();
							m_DroidInput = null;
						}
						m_DroidInputEdit = null;
						m_DroidInputEnter = null;
						setWindowShown (WINDOWSHOWN.NONE);
						SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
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
			// Cancelling submits the typed text in the same way as Enter.
			m_DroidInput.setOnCancelListener (new DialogInterface.OnCancelListener () 
			{
				public void onCancel(DialogInterface dialog) 
				{
				  try
				  {
 					  m_DroidInputText = ScriptService.trim (m_DroidInputEdit.getText().toString ());
            if (bLastPrint)
 						  printOut (m_DroidInputText);
				  }
				  catch (Throwable e) {}
					SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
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
			SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			// The request parameter and the prompt text are saved for showWindow;
			// dismissDroidDialog saves the typed text separately.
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
			// If building the dialog fails, Ready is written with the initial text.
			if (m_DroidInput != null)
			{
				m_DroidInput.dismiss();
				m_DroidInput = null;
			}
			m_DroidInputEdit = null;
			m_DroidInputEnter = null;
			setWindowShown (WINDOWSHOWN.NONE);
			SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			editor.putString ("ScriptWindow_InputReady", "Ready");
			editor.putString ("ScriptWindow_InputData", m_DroidInputText);
			editor.commit();
			return m_DroidInputText;
		}
	}
	
	private void dismissDroidDialog ()
	{
		try
		{
			if (m_DroidInput != null)
			{
				try
				{
					// The text typed so far is saved under Droid_InputData, which showWindow
					// passes back to droidInput. Dismissing this way does not write
					// ScriptWindow_InputReady.
					m_DroidInputText = m_DroidInputEdit.getText ().toString ();
					SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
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
		// Back tears down and finishes through finishThis before the default key handling runs.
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

	private void finishThis ()
	{
    // Teardown runs first, so state is saved before the activity finishes.
    destroyActivity ();
		try
		{
			SharedPreferences pre = getSharedPreferences ("Comet", MODE_PRIVATE);
			SharedPreferences.Editor editor = pre.edit();
			// The parent's window marker key is the parent's name followed by "_WindowShown"; it
			// is set to 0, and the stored parent name is removed.
			editor.putInt (m_strParentActivity + "_WindowShown", 0);
			editor.remove ("ScriptWindow_ParentActivity");
			editor.commit();
		}
		catch (Throwable e1) {}
    finish ();
	}
	
  private void removeKeyboard ()
  {
    try
    {
      InputMethodManager mgr = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
      // The keyboard is hidden only when the input method is active for the editor.
      if (mgr.isActive(m_edtScript))
      {
        mgr.hideSoftInputFromWindow (m_edtScript.getWindowToken(), 0);
        mgr.hideStatusIcon (m_edtScript.getWindowToken());
      }
      if (m_edtScript.length() > 0)
      {
        // Highlighting is turned off for a non-empty editor.
        m_edtScript.setHighlightSyntax (false, false); 
      }
      // Editing is switched off; showKeyboard turns it back on.
      m_edtScript.setInputType(InputType.TYPE_NULL);
      m_edtScript.setSingleLine (false);
      m_edtScript.setHorizontallyScrolling (true);
    }
    catch (Throwable e)
    {
    }
  }

	private void updateLayout() {
		try {
			// Replaces the pane with a freshly inflated one, as after a rotation. updateMainView
			// then finds the new views, and restoreState reapplies the settings before the text is
			// loaded.
			LinearLayout linearMain = findViewById(R.id.layoutMain);
			linearMain.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout linearPane = (LinearLayout) inflater.inflate(R.layout.scriptpane, null);
			linearMain.addView(linearPane);
			ViewGroup.LayoutParams params = linearPane.getLayoutParams();
			params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			linearPane.setLayoutParams(params);

			updateMainView();

			restoreState();

			SharedPreferences prefs = this.getSharedPreferences("Comet", Context.MODE_PRIVATE);
			// Same restore rules as in onResume: the filename and output are restored only with a
			// non-empty script, and on Android 10+ an invalid URI leaves the script unnamed.
			String strExpr = prefs.getString("ScriptInput", " ");
			String strExprFilePath = strExpr.length() > 0 ? prefs.getString("ScriptFilename", "") : "";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {		// SCOPED STORAGE
				if (!SigmaApp.isUriValid(this, Uri.parse(strExprFilePath))) {
					strExprFilePath = "";
				}
			}
			setScriptFilename(strExprFilePath, false);
			setScriptInput(strExpr);
			m_UndoRedo.restoreState(prefs);
			setScriptOutput(strExpr.length() > 0 ? prefs.getString("ScriptOutput", "") : "");

			int nErrLine = prefs.getInt("ScriptErrLine", -1);
			m_edtScript.setErrLine(strExpr.length() > 0 ? nErrLine : -1);	
			if (nErrLine >= 0)
				m_edtScript.highlightErr();
			else 
				m_edtScript.setSelection(prefs.getInt("ScriptSelectionStart", 0),
			                           prefs.getInt("ScriptSelectionEnd",   0));

			m_edtScript.setModified(prefs.getBoolean("ScriptFileSaved", false));
		} catch (Throwable t) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// State is saved before the pane is rebuilt, since updateLayout reloads everything from
		// preferences.
		saveInput();
		saveState();
		super.onConfigurationChanged(newConfig);
		updateLayout();
	}

	/**
	 * Most-recent-first list of script names, persisted under RecentScripts_Size and
	 * RecentScripts_FilenameNN keys, with the localized reset entry kept as the last item in
	 * memory but never written to preferences.
	 */
	private class RecentScripts {

		/**
		 * Holds up to 12 file names, plus the reset entry.
		 */
		private static final int   MAXRECENTFILES = 12;

		/**
		 * Full names, newest first, with the reset entry last; getListShort rebuilds
		 * m_listFilenameShort from this list.
		 */
		public  List<String>       m_listFilename      = new ArrayList<>();
		public  List<String>       m_listFilenameShort = new ArrayList<>();

		public RecentScripts() {
		}

		public void add(String strFilename) {
			try {
				// Names that SigmaApp.fileExists rejects are not added.
				if (SigmaApp.fileExists(strFilename)) {
					// A name already in the list moves to the top instead of appearing twice.
					m_listFilename.remove(strFilename);
					m_listFilename.add(0, strFilename);
					String  strReset = getResources().getString(R.string.strScriptRecentReset);
			 		// Past MAXRECENTFILES files the oldest one goes; the reset entry stays the
			 		// last item.
			 		m_listFilename.remove(strReset);
			 		// With 12 names plus the reset entry, adding a new name gives 13 names once
			 		// the reset entry is out. Index 12, the oldest, is dropped and the reset entry
			 		// is appended, leaving 12 names plus the reset entry.
			 		if (m_listFilename.size() > MAXRECENTFILES) {
			 			m_listFilename.remove(MAXRECENTFILES);
			 		}
			 		m_listFilename.add(strReset);
				}
			} catch (Throwable t) {
			}
		}

		public void remove(String strFilename) {
			try {
				String  strReset = getResources().getString(R.string.strScriptRecentReset);
				// The reset entry cannot be removed this way.
				if (strReset.equals(strFilename)) {
					return;
				}
				m_listFilename.remove(strFilename);
			} catch (Throwable t) {
			}
		}

		public String get(int nIndex) {
			try {
				// Positions out of range give "".
				if (nIndex >= 0 && nIndex < m_listFilename.size()) {
					return m_listFilename.get(nIndex);
				}
			} catch (Throwable t) {
			}
			return "";
		}

		public List<String> getList() {
			try {
				return m_listFilename;
			} catch (Throwable t) {
				return null;
			}
		}

		public List<String> getListShort() {
			try {
				// Rebuilt on each call, index by index, so row i matches row i of m_listFilename.
				m_listFilenameShort.clear();
				for (int i = 0; i < m_listFilename.size(); i++) {
					String strFilename   = m_listFilename.get(i);
					String strFilenameSh = getScriptShortFilename(strFilename);
					m_listFilenameShort.add(i, strFilenameSh);
				}
				return m_listFilenameShort;
			} catch (Throwable t) {
				return null;
			}
		}

		public int size() {
			try {
				return m_listFilename.size();
			} catch (Throwable t) {
				return 0;
			}
		}

		private void load() {
			try {
				m_listFilename.clear();
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				int nCount = prefs.getInt("RecentScripts_Size", 0);
				// Stored counts outside 1..12 leave the list empty. With three stored names f0, f1
				// and f2, the calls add f2, then f1, then f0, which gives [f0, f1, f2].
				if (nCount >= 1 && nCount <= MAXRECENTFILES) {
					// Oldest first, since add() puts each name at the top.
					for (int i = nCount - 1; i >= 0; i--) {
						String strFilename = prefs.getString(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i), "");
						// Names whose files no longer exist are skipped.
						if (SigmaApp.fileExists(strFilename)) {
							add(strFilename);
						}
					}
					// add reset item to the end of the list
					add(getResources().getString(R.string.strScriptRecentReset));
				}
			} catch (Throwable t) {
			}
		}

		private void save() {
			try {
				int nCount = size();
				if (nCount > MAXRECENTFILES) {
					nCount = MAXRECENTFILES;
				}
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				if (nCount >= 1) {
					int nNewCount = 0;
					String  strReset = getResources().getString(R.string.strScriptRecentReset);
					for (int i = 0; i < nCount; i++) {
						String strFilename = get(i);
						// The reset entry is not stored; since it comes last, the stored names
						// keep consecutive keys. For [a, b, reset], keys 00 and 01 get a and b,
						// and the stored size is 2.
						if (!strReset.equals(strFilename)) {
							editor.putString(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i), strFilename);
							nNewCount++;
						}
					}
					editor.putInt("RecentScripts_Size", nNewCount);
					editor.commit();
				} else {
					// An empty list removes the size key and all 12 name keys.
					editor.remove("RecentScripts_Size");
					for (int i = 0; i < MAXRECENTFILES; i++) {
						editor.remove(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i));
					}
					editor.commit();
				}
			} catch (Throwable t) {
			}
		}

		public void reset() {
			try {
				// Clears both the in-memory list, reset entry included, and every stored key.
				m_listFilename.clear();
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("RecentScripts_Size");
				for (int i = 0; i < MAXRECENTFILES; i++) {
					editor.remove(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i));
				}
				editor.commit();
			} catch (Throwable t) {
			}
		}

	}

	/**
	 * Keeps the names of script, library and data files found in the app directory. load scans on
	 * a worker thread and reports the result on the main thread.
	 */
	private class ModulesManager {

		/**
		 * When the list already holds more than this many names, add drops the last one before
		 * inserting.
		 */
		private final static int MAXMODULES       = 128;

		public  List<String>       m_listFilename = new ArrayList<>();
		
		/**
		 * Worker executor and main-thread handler of the current scan. m_TaskRunning blocks a
		 * second scan until the first has reported back or cancelTask clears it.
		 */
		private ExecutorService    m_LoadingTask   = null;
		private Handler            m_Handler       = null;
		private boolean            m_TaskRunning   = false;			
		/**
		 * The worker writes the count, saved title and result text, and the code posted to the
		 * main thread reads them.
		 */
		private int                m_moduleCount   = 0;
		private String             m_strTitleBack  = null;
		String                     m_strResult     = "";				

		public ModulesManager() {
		}

		public void add(String strFilename) {
			try {
				if (SigmaApp.fileExists(strFilename)) {
					if (m_listFilename.size() > MAXMODULES) {
						m_listFilename.remove(m_listFilename.size() - 1);
					}
					// A name already in the list moves to the top, so the scan lists files in the
					// reverse of the directory's order.
					m_listFilename.remove(strFilename);
					m_listFilename.add(0, strFilename);
				}
			} catch (Throwable t) {
			}
		}

		public void remove(String strFilename) {
			try {
				m_listFilename.remove(strFilename);
			} catch (Throwable t) {
			}
		}

		public String get(int nIndex) {
			try {
				if (nIndex >= 0 && nIndex < m_listFilename.size()) {
					return m_listFilename.get(nIndex);
				}
			} catch (Throwable t) {
			}
			return "";
		}

		public List<String> getList() {
			try {
				return m_listFilename;
			} catch (Throwable t) {
				return null;
			}
		}

		public int size() {
			try {
				return m_listFilename.size();
			} catch (Throwable t) {
				return 0;
			}
		}

		private void cancelTask() {
			try {
				// Drops the references and clears the running flag so that a later load can start.
				if (m_LoadingTask != null) {
					m_LoadingTask = null;
					m_Handler     = null;
				}
				m_TaskRunning = false;
			} catch (Throwable t) {
			}
		}

		private void load() {
			try {

				// Already running?
				if (m_TaskRunning) {
					// A scan already in progress makes this call return.
					return;
				}

				m_TaskRunning = true;
				// The list is emptied on the main thread before the worker starts filling it.
				m_listFilename.clear();

				// The current title is kept and replaced by a loading message while the scan runs;
				// it is restored when the scan reports.
				m_strTitleBack = getWindowTitle();
				if (m_strTitleBack != null && !m_strTitleBack.equals("")) {
					setTitle(getResources().getString(R.string.strModulesLoading));
				}

				// A single worker thread scans, and the handler posts the result back to the main
				// looper, where dialogs can be shown.
				m_LoadingTask    = Executors.newSingleThreadExecutor();
				m_Handler        = new Handler(Looper.getMainLooper());
				m_LoadingTask.execute(new Runnable() {
					@Override
					public void run() {
						try {
							m_moduleCount = 0;
							// Collect module files from the app directory
							File fDir = new File(SigmaApp.APPDIR);
							// listFiles returns null when the directory cannot be read, which
							// leaves the count at 0.
							File[] fileList = fDir.listFiles();
							if (fileList != null) {
								for (File file : fileList) {
									String strName = file.getName();
									if (strName.endsWith(".lua") ||
											strName.endsWith(".so")  ||
											strName.endsWith(".txt") ||
											strName.endsWith(".dat") ||
											strName.endsWith(".sqlite") ||
											strName.endsWith(".solisdb")) {
										// Bare names are stored; users of the list add APPDIR in
										// front to get a path.
										add(strName);
										m_moduleCount++;
									}
								}
							}

							if (m_moduleCount < 1) {
								m_strResult = getResources().getString(R.string.strModulesNotLoaded);
							} else {
								// One file uses the singular format; more files use the plural
								// format with the count.
								int iResId = (1 == m_moduleCount) ? R.string.strModulesLoadedFmtOne : R.string.strModulesLoadedFmt;
								String strFmt = getResources().getString(iResId);
								m_strResult = String.format(strFmt, m_moduleCount);
							}

						} catch (Throwable t) {
						}

						// The report runs on the main thread. It restores the title, reads and
						// clears ModulesManager_Show, and then either opens the modules dialog
						// (flag set and files found) or shows the result text.
						m_Handler.post(new Runnable() {
							@Override
							public void run() {
								if (m_strTitleBack != null && !m_strTitleBack.equals("")) {
									setTitle(m_strTitleBack);
								}
								SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
								boolean bShowModules = prefs.getBoolean("ModulesManager_Show", false);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("ModulesManager_Show", false);
								editor.commit();

								if (bShowModules && m_moduleCount >= 1) {
									showModulesManager();		// Show modules manager dialog and NOT informative message
								} else {
									SigmaApp.showMessage(ScriptWindow.this, m_strResult, true, false);
								}
								// The flag is cleared only here, after the report, so a second
								// load during a scan does nothing.
								m_TaskRunning = false;
							}
						});

					}
				});
				// The queued scan still runs; the thread ends after it.
				m_LoadingTask.shutdown();

			} catch (Throwable t) {
				// If starting the scan fails, the flag and the show request are both cleared so
				// that a later load can run.
				m_TaskRunning = false;
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("ModulesManager_Show", false);
				editor.commit();
			}
		}

	}
}
