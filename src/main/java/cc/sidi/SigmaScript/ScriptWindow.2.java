package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import java.util.List;
import java.util.Locale;

////////////////////////////////////////////////////////////////
/// <summary>Window to edit the script and display the output.</summary> 
public class ScriptWindow extends Activity implements
	View.OnClickListener,
	View.OnLongClickListener,
	View.OnFocusChangeListener
{
	/**
	 * Evaluated once when the class loads. A locale change while the process lives is not picked
	 * up, and only the language code is compared, so every French region matches.
	 */
	final static private boolean LANGUAGE_FR = Locale.getDefault().getLanguage().equals("fr");
		
	// Performance count
	final private boolean m_bPerfCount = false;
	/**
	 * Tick and tock counters stay at 0 unless performance counting is turned on, and m_bPerfCount
	 * is fixed false.
	 */
	private long m_iTicx = 0;
	private long m_iTocx = 0;
	
	// Droid:input
	private AlertDialog m_DroidAlert = null;
	/**
	 * Null until the corresponding display or input dialog is first created.
	 */
	private Dialog m_DroidDisp = null;
	private Dialog m_DroidInput = null;
	/**
	 * Starts as an empty string rather than null, so reading it before any input returns "".
	 */
	private String m_DroidInputText = "";
	private EditText m_DroidInputEdit = null;
	private Button m_DroidInputEnter = null;
	/**
	 * Plain text input by default. Callers may switch it to another InputType class.
	 */
	private int m_DroidInputType = InputType.TYPE_CLASS_TEXT;
	
	// Menus
	private List<String> m_listMenu = null;
	/**
	 * An empty string rather than null before any menu item is picked.
	 */
	private String m_strSelectedMenuItem = "";
	private List<String> m_listContextMenuOutput = null;
	private String m_strSelectedContextMenuItemOutput = "";
	private List<String> m_listSnippets = null;
	private List<String> m_listSamples = null;
	
	// Dialogs
	private Dialog m_Dialog = null;
	/**
	 * Null until an alert dialog is built.
	 */
	private Dialog m_Alert = null;
	private Dialog m_AlertIn = null;
	
	// Popup window
	private PopupWindow m_PopupWindow = null;
	
	// Find and replace
	private String m_strFindwhat = "";
	/**
	 * Find and replace both start as empty strings.
	 */
	private String m_strReplaceWith = "";
	
	// UI elements
	private EditText m_edtFilename = null; 
	/**
	 * Null until the views are bound, so nothing may touch them before then.
	 */
	private ScriptEdit m_edtScript = null; 
	private ScriptOutput m_edtScriptOutput = null;
	private EditText m_edtFindwhat = null;
	private EditText m_edtReplaceWith = null; 
	private Button m_btnOpen = null; 
	private Button m_btnSave = null; 
	private Button m_btnSnippets = null; 
	private Button m_btnRun = null; 
	private int m_iStopRetry = 0;
	private CheckBox m_checkShowLinesNumber = null;
	private CheckBox m_checkShowGrid = null;
	private CheckBox m_checkPrintRunTime = null;
	private CheckBox m_checkShowCursor = null;
	private CheckBox m_checkAutoclean = null;
	private Button m_btnMenu = null; 
	private SigmaText m_txtTitle = null; 

	// Calling activity (String)
	private String m_strParentActivity = "";
	
	// Undo/redo
	private SigmaUndoRedo m_UndoRedo = null;
	
	// Currently shown window
	private enum WINDOWSHOWN
	{
		/**
		 * Values before DROID_INPUT are the editor's own windows. The three DROID_ values are
		 * opened on request from a running script.
		 */
		NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, 
		SETTINGS, SETTINGSOUTPUT, RUNMODE, 
		DROID_INPUT, DROID_ALERT, DROID_DISP,
		RECENTFILES, FIND
	}
	/**
	 * Records the single window currently open. Only one of these can be tracked at a time, and
	 * NONE means nothing is shown.
	 */
	private WINDOWSHOWN m_iWindowShown = WINDOWSHOWN.NONE;
	
	// Output area height
	private enum OUTPUTHEIGHT
	{
		/**
		 * The three output heights, from smallest to largest.
		 */
		SMALL, MEDIUM, LARGE
	}
	/**
	 * The output area starts at the smallest of the three heights.
	 */
	private OUTPUTHEIGHT m_iOutputHeight = OUTPUTHEIGHT.SMALL;
	
	// Recent scripts
	private final RecentScripts m_RecentScripts = new RecentScripts();
	
	// Manages the custom modules
	private final ModulesManager m_ModulesManager = new ModulesManager();
	
	// Intent to start the service
	private Intent m_Intent = null;
	/**
	 * Sent to the service. Its action string must match exactly what the service listens for, or
	 * commands are lost without any error.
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
		// Handles one broadcast from the script service per call. Any exception, including a
		// missing or malformed extra, is caught and dropped, so a bad message is ignored rather
		// than crashing the activity.
		@Override
		public void onReceive(Context context, Intent intent)
		{
			try
			{
				String strScriptServiceStatus = "";

				strScriptServiceStatus = intent.getStringExtra(
					"ScriptService_Status");

				// A status extra takes precedence. When it is present, none of the autorun or UI
				// extras in the same intent are looked at.
				if (strScriptServiceStatus != null)
				{
					// Only "Destroyed", in any letter case, ends a run. Any other status value is
					// silently ignored.
					if (strScriptServiceStatus.equalsIgnoreCase("Destroyed"))
					{
						String strRunnerOutput = intent.getStringExtra(
							"ScriptService_Output");

						// A missing error line arrives as -1, and a missing execution time as -1
						// as well, so endRunning must accept -1 in both.
						int iErrLine = intent.getIntExtra(
							"ScriptService_ErrLine", 
							-1);

						long iExecTime = intent.getLongExtra(
							"ScriptService_ExecTime", 
							-1);

						// endRunning runs before unregistering. If it throws, the empty catch
						// swallows the error and the receiver stays registered.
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
					
					// An autorun "Finished" notice is only echoed to the output and never reaches
					// the UI dispatch below.
					if ((strAutoRun != null) && (strAutoRun.equalsIgnoreCase("Finished")))
					{
						// Show and ignore
						appendOut("\n>> " + getString(R.string.strAutorunScriptLoaded) + " <<\n");
						return;
					}
					
					String strScriptRunnerUI = "";
					
					strScriptRunnerUI = intent.getStringExtra("ScriptService_UI");
					
					// UI requests must carry the extra "UI" (any case). Intents without it are
					// dropped here.
					if (strScriptRunnerUI == null) return;
					
					if (!strScriptRunnerUI.equalsIgnoreCase("UI")) return;
					
					String strLuaFunctionValue = "";
					
					// Dispatch order is Print, Cls, Toast, Alert, Disp, Input. The first extra
					// found wins and returns, so an intent carrying both Print and Cls only
					// prints.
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

					// The alert is keyed on its message. A title sent without a message does
					// nothing, and a missing title becomes an empty string.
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

					// Same rule as the alert: the text extra triggers the display, and a missing
					// title becomes an empty string.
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
					
					strLuaFunctionValue = intent.getStringExtra("ScriptService_Input");
					if (strLuaFunctionValue != null)
					{
						// The input box always starts empty. Only the prompt and the last printed
						// output come from the service.
						String strInputInitial = "";
						// A missing last print becomes an empty string, so droidInput never
						// receives null here.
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
			catch (Throwable tDocked)
			{
			}
		}
	};
	
	// External actions
	private boolean m_bAutoRunOpen = false;
	
	// Values
	private String m_strScriptFilename = "";
	/**
	 * Output font size in the same units the output view is given, 14 by default.
	 */
	private float m_fFontSizeOutput = 14.0f;
	/**
	 * Empty until an autorun script is chosen.
	 */
	private String m_strAutorunFilename = "";
	
	// Keyboard
	private boolean m_bExecutionTime = false;
	/**
	 * The keyboard is assumed visible at start.
	 */
	private boolean m_bKeyboardShown = true;
	private boolean m_bFromLongClick = false;
	
	/**
	 * Final and zero, so these two times never change after construction.
	 */
	private final long m_iDownTime = 0;
	private final long m_iUpTime = 0;
	
	// Auto clear on Run
	private boolean m_bOutputAutoclear = true;
	
	/**
	 * Parallel to m_arrScriptSnippetsContent: the title at index i names the content at index i,
	 * 21 entries each. Adding, removing or reordering one array without the other shifts every
	 * later snippet.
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
	 * Most snippets begin and end with a newline so they land on their own lines when inserted.
	 * Entries 4 and 12 have no leading newline, and entry 4 has no trailing one, so it goes inline
	 * as an expression.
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
	 * Sample titles are fixed at construction from LANGUAGE_FR. The sample contents in
	 * m_arrScriptSamplesContent are not localized.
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
	 * Parallel to m_arrScriptSamplesTitle, 22 entries each. Index i here must stay the sample
	 * named at index i there.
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

}
