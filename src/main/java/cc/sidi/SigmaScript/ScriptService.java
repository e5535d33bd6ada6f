/*
 * Runs scripts that the activity hands over through the "Comet" shared preferences, on a
 * background handler thread, and bridges a native engine from the library loaded as "Lua" to
 * Android. A start command queues a message, and the handler thread then calls runScript.
 * runScript reads the script text and paths from preferences, opens the engine, runs an optional
 * autorun script and then the main script, stores or broadcasts the result, and clears the request
 * keys. While a script runs, the engine calls back into the public methods for output, input,
 * timing, expression parsing, plotting, sound and vibration. These callbacks reach the activity as
 * broadcasts on one reused intent. A stop request comes back through a registered receiver and a
 * preference flag that the waiting methods poll, and running state is kept both in a static flag
 * and in preferences.
 */
package cc.sidi.SigmaScript;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Random;

public final class ScriptService extends Service
{
  private static final String      APPNAME = "cc.sidi.SigmaScript";
  private static final String      SERVICENAME = "cc.sidi.SigmaScript.ScriptService";
  public final static  String      BROADCAST_FROMSERVICE = "cc.sidi.SigmaScript.ScriptService.Broadcast.FromService";
  public final static  String      BROADCAST_TOSERVICE   = "cc.sidi.SigmaScript.ScriptService.Broadcast.ToService";
  /**
   * Every extra key that sendMessage clears from the reused intent before a new broadcast; its
   * length is also the most keys one message may carry.
   */
  private final static String[]    BROADCAST_FROMSERVICE_MSG = { "ScriptService_Status", "ScriptService_ErrLine", "ScriptService_Autorun", "ScriptService_ExecTime", "ScriptService_Output", "ScriptService_UI", "ScriptService_Print", "ScriptService_Cls", 
                                                                 "ScriptService_Toast", "ScriptService_Alert_Title", "ScriptService_Alert_Message", "ScriptService_Disp_Title", "ScriptService_Disp_Text", "ScriptService_Input", "ScriptService_LastPrint",
                                                                 "ScriptService_PlotCreate", "ScriptService_PlotAdd", "ScriptService_PlotAdd_arrX", "ScriptService_PlotAdd_arrY", "ScriptService_PlotAdd_Points", "ScriptService_CurveName",
                                                                 "ScriptService_PlotAct", "ScriptService_PlotRem", "ScriptService_PlotSet", "ScriptService_PlotProp", "ScriptService_PlotSave", "ScriptService_PlotUpdate", "ScriptService_PlotClose" };

  /**
   * Created lazily by the parser methods and kept on the service instance, so variables set in one
   * run remain while the service lives.
   */
  private SigmaParser              m_Parser = null;                  //Expression Parser
  private Looper                   m_ServiceLooper = null;           //Thread
  private ServiceHandler           m_ServiceHandler = null;
  /**
   * Static, so it reflects only this process; isRunning copies it into preferences whenever the
   * stored status disagrees.
   */
  private static boolean           m_bRunning = false;              //Running?

  /**
   * Reset to zero at the start of each run; canCallGUI counts up to GUICALLS_MAX and then
   * throttles every further GUI call.
   */
  private int                      m_iGUIcalls = 0;
  private long                     m_iTic = 0;                       //Timer
  private long                     m_iToc = 0;
  /**
   * Start and elapsed nanoseconds of the autorun plus main script; the elapsed value is sent as
   * ScriptService_ExecTime and drives the long-run notification.
   */
  private long                     m_iTicMain = 0;
  private long                     m_iTocMain = 0;

  private String                   m_strScriptInputPath = "";        //Script Path
  private String                   m_strScriptInput = "";            //Script Input
  private String                   m_strScriptInputAutorun = "";     //Script Autorun
  /**
   * Output string returned by the engine, with a leading '!' marking an error; it is sent with the
   * Destroyed status broadcast.
   */
  private String                   m_strScriptOutput = "";           //Script Output

  private int                      m_idParser = 0;                   //Parser Expression ID
  private int                      m_idPlot = 0;                     //Plot ID
  /**
   * Volatile because the receiver sets it on the main thread while vibrate and doPlay poll it on
   * the handler thread that runs the script.
   */
  private volatile boolean         m_bStopit = false;                //Thread Stop

  private final static long TIMEUNIT = 500;                              //Max 500 ms -> Time Limit -> Relaxing for Battery
  private final static long TIMEUNIT_SHORT = 100;                        //Max 100 ms -> Time Limit -> Relaxing for Battery and Foreground,Background
  private final static int GUICALLS_MAX = 4096;                          //Max GUI Calls before throttling -> Prevent Out of Memory from very fast print loops
  
  //Broadcast Transmitter ScriptService -> Activity
  private final Intent m_IntentFromService = new Intent(BROADCAST_FROMSERVICE);
  /**
   * Only stop requests are acted on; runScript registers the receiver for the length of a run and
   * unregisters it afterwards.
   */
  private final IntentFilter m_IntentToService = new IntentFilter(BROADCAST_TOSERVICE);
  
  //Broadcast Receiver Activity -> ScriptService
  private final BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver()
  {
      @Override
      public void onReceive(Context context, Intent intent) 
      {
        try
        { 
          // A missing action extra makes getStringExtra return null, and the resulting exception
          // is swallowed by the catch below. Setting the flag first lets polling loops end, and
          // stopIt then releases a pending input and asks the engine to stop.
          if (intent.getStringExtra("ScriptWindow_Action").equalsIgnoreCase("Stop"))
          {
            m_bStopit = true; //Global  
            stopIt();        //Local   
          }
        }
        catch (Throwable t) { }
      } 
  };
  
  
  //Thread Handler
  private final class ServiceHandler extends Handler
  { 
      public ServiceHandler(Looper looper) 
      { 
        super(looper); 
      } 
  
      /**
       * Runs on the HandlerThread, so queued start requests execute one after another and never
       * overlap.
       */
      @Override 
      public void handleMessage(Message msg)
      {
        runScript();            //Run the Script
        // stopSelf with the start ID stops the service only if no later start request has arrived,
        // so a queued run is not cut off.
        stopSelf(msg.arg1);     //StopSelf
      } 
  }
  
  @Override 
  public IBinder onBind(Intent intent) 
  { 
    return null;                 // We don't provid binding, so return null
  }
  
  static
  {
    try
    {
      // If loading fails, the error is logged and each native method throws UnsatisfiedLinkError
      // when called; runScript's catch then resets the state.
      System.loadLibrary("Lua");
    }
    catch (UnsatisfiedLinkError e)
    {
      Log.e(ScriptService.SERVICENAME,"! " + "Cannot Load Lua Library");
    }  
    catch (Throwable t) { }
  }

  /**
   * Returns the in-process flag and corrects the stored status to match it. In a process where no
   * run has started the flag is false, so a leftover "Started" is rewritten as "Destroyed".
   */
  public static boolean isRunning(Context context)
  {
    try
    {
      SharedPreferences prefs = context.getSharedPreferences("Comet", Context.MODE_PRIVATE);
      String stat = prefs.getString("ScriptService_Status", "");
      if ((m_bRunning && !stat.equalsIgnoreCase("Started")) || (!m_bRunning && !stat.equalsIgnoreCase("Destroyed")))
      {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ScriptService_Status", m_bRunning ? "Started" : "Destroyed");
        editor.commit();    
      }
    }
    catch (Throwable t) {  }
    
    return m_bRunning;
  }

  /**
   * Sets the flag, stores it with a synchronous commit, and broadcasts it without the UI marker. A
   * "Destroyed" status also carries the error line, elapsed time and output, which sendMessage
   * adds.
   */
  public static void setRunning(ScriptService service, boolean bRunning)
  {
    m_bRunning = bRunning;
    
    try
    {
      SharedPreferences.Editor editor = service.getSharedPreferences("Comet", Context.MODE_PRIVATE).edit();
      editor.putString("ScriptService_Status", m_bRunning ? "Started" : "Destroyed");
      editor.commit();  
    }
    catch (Throwable t) {  }
    
    service.sendMessage(new String[] { "ScriptService_Status" }, new String[] { m_bRunning ? "Started" : "Destroyed" }, false);
  }

  @Override 
  public void onCreate()
  {
    super.onCreate();

    try
    {
      // A dedicated looper thread keeps script execution off the main thread, where the receiver
      // and the activity's broadcasts are handled.
      HandlerThread thread = new HandlerThread("cc.sidi.SigmaScript.ScriptService.Handler");
      thread.start();
    
      m_ServiceLooper = thread.getLooper();     //Get the HandlerThread's Looper and use it for our Handler 
      m_ServiceHandler = new ServiceHandler(m_ServiceLooper);

      // Clears the stored graph activity status to 0 (destroyed), so plot calls in a new service
      // start the graph activity again instead of trusting a stale state.
      resetPlotActivityStatus();
    }
    catch (Throwable t) {  }
  }
    
  @Override 
  public int onStartCommand(Intent intent, int flags, int startId) 
  {
    try
    {
      // The intent is attached but runScript does not read it; the action comes from preferences.
      // A sticky restart with a null intent therefore still runs whatever request is stored.
      Message msg = m_ServiceHandler.obtainMessage(); 
      msg.arg1 = startId; 
      msg.obj  = intent;
      m_ServiceHandler.sendMessage(msg);              //For each start request, send a message to start a job and deliver the start ID so we know which request we're stopping when we finish the job
    }
    catch (Throwable t) {  }
    
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;                              //If we get killed - after returning from here, restart
  }

  @Override 
  public void onDestroy()
  {
    try
    {
      // Ends the handler thread's loop after the message being handled returns; queued start
      // messages that have not run are dropped.
      m_ServiceLooper.quit();
    }
    catch (Throwable t) {  }
  }  
  
  /**
   * Error output starts with '!' or with a newline followed by '!', and must be longer than two
   * characters. Example: "!x" has length 2 and is not an error, while "! bad" is.
   */
  public static boolean isErrorOccurred(String str_Output)
  {
    boolean bIsError = false;
    
    try
    {
      if (str_Output.length() > 2)
      {
        if ((str_Output.charAt(0) == '!') || ((str_Output.charAt(0) == '\n') && (str_Output.charAt(1) == '!')))  
          bIsError = true;
      }  
    }
    catch (Throwable t) {  }
    
    return bIsError;
  }
  
  
  /**
   * Drives a whole run on the handler thread. The order is: bookkeeping, a running status, engine
   * open, paths, autorun and main script, then the error line is read and the engine closed,
   * output is stored, request keys are removed, and a stopped status is set. The catch repeats the
   * cleanup so a failed run still ends with the engine closed and the status "Destroyed".
   */
  private void runScript()
  {
    SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    
    //Clean Temp Dir from time to time
    int iRunCount = prefs.getInt("ScriptService_RunCount", 0);
    
    // Keeps the counter bounded: a stored value of 65536 restarts at 0.
    if (iRunCount > 65535)  //Wrap the run counter
    	iRunCount = 0;
    
    // Temp-dir cleanup runs on every twelfth run, the first included: counts 0, 12, 24 and so on
    // clean, and the incremented count is stored for the next run.
    if (iRunCount % 12 == 0)
      SigmaApp.cleanTmpDir();
    
    editor.putInt("ScriptService_RunCount", iRunCount + 1);
    editor.commit(); 
    
    //Run the Script
    try
    {
      m_iGUIcalls = 0;
      // Broadcasts "Started" before the request is read, so the activity sees the service busy
      // even if the action turns out not to be "Start".
      setRunning(this, true);
      
      // Clears any stop flag left from an earlier run, in preferences and in memory, so that
      // sleep, canCallGUI and the playback loops do not stop at once.
      editor.putBoolean("ScriptService_StopIt", false);
      m_bStopit = false;
      editor.putString("ScriptService_Version", nativeGetVersion());
      // Drops input left from an earlier run, so the first input() waits for fresh data.
      editor.remove("ScriptWindow_InputReady");
      editor.remove("ScriptWindow_InputData");
      editor.commit(); 
        
      // Only "Start" runs a script; any other value still falls through to the key cleanup and the
      // "Destroyed" status.
      String strAction = prefs.getString("ScriptWindow_Action", "");
      
      if (strAction.equalsIgnoreCase("Start"))
      { 
        // Registered only for the duration of the script, so stop broadcasts are acted on only
        // while a run is in progress.
        registerReceiver(m_BroadcastReceiver, m_IntentToService, Context.RECEIVER_EXPORTED);
        
        nativeOpenEngine();
        
        // Read before the request keys are removed further down; removing them first would leave
        // empty scripts.
        m_strScriptInput = prefs.getString("ScriptWindow_Input", "");  
        m_strScriptInputAutorun = prefs.getString("ScriptWindow_InputAutorun", "");
        m_strScriptInputPath = prefs.getString("ScriptWindow_InputPath", "");
        setScriptPath();                                                    //Set Script Dir  
         
        m_iTicMain = System.nanoTime();
        
        // An autorun shorter than three characters is treated as absent. When the autorun returns
        // error output, the main script is skipped and that error becomes the result.
        if (m_strScriptInputAutorun.length() > 2)
        {
          m_strScriptOutput = nativeRunScript(m_strScriptInputAutorun);     //Run autorun script
          sendMessage(new String[] { "ScriptService_Autorun" }, new String[] { "Finished" }, false);   //Inform autorun script ran
          
          if (!isErrorOccurred(m_strScriptOutput))                          //Autorun script did run without errors?
            m_strScriptOutput = nativeRunScript(m_strScriptInput);          //Run script
        }
        else
          m_strScriptOutput = nativeRunScript(m_strScriptInput);            //Run script
          
        // Nanoseconds for both scripts together; 60 s corresponds to 60,000,000,000 ns.
        m_iTocMain = System.nanoTime() - m_iTicMain;

        // Appends a hint only to error output that mentions 'pause' or 'wait', pointing to
        // sleep(ms).
        if (isErrorOccurred(m_strScriptOutput))
        {
          if (m_strScriptOutput.contains("'pause'"))
            m_strScriptOutput = m_strScriptOutput + "\nUse sleep(ms) instead of pause(ms)";  
          else if (m_strScriptOutput.contains("'wait'")) 
            m_strScriptOutput = m_strScriptOutput + "\nUse sleep(ms) instead of wait(ms)";    
        }  
          
        int iErrLine = nativeGetErrLine(); //Read before the engine is closed
        
        //Close
        try
        {
          nativeCloseEngine();
        }
        catch (Throwable t) {  }

        //Unregister
        try
        {
          unregisterReceiver(m_BroadcastReceiver); 
        }
        catch (Throwable t) { }
        
        // When the activity is stopped and cannot take broadcasts, the result goes into the stored
        // ScriptOutput buffer with the same size limits as print, together with the adjusted error
        // line. Runs of at least 60 s also trigger a notification.
        if (prefs.getBoolean("ScriptActivityStopped", false))
        {
          //Update Output if Activity is stopped
          try
          {
            String str_Buffer = prefs.getString("ScriptOutput", "");
            int iLenBufferOld = str_Buffer.length();
            int iLenBufferNew = m_strScriptOutput.length();
            
            // Output of 16384 characters or more is cut to 16377 characters plus " ...", 16381 in
            // all, and replaces the buffer. When old plus new would reach 16382, only the new
            // output is kept; for example, old 10000 and new 7000 gives 10000 >= 9382, so the
            // buffer is replaced.
            if (iLenBufferNew >= 16384) 
            {
              m_strScriptOutput = m_strScriptOutput.substring(0, 16377) + " ..."; //Text Size limited to avoid Out of Memory Problems
              editor.putString("ScriptOutput",m_strScriptOutput);
            }
            else if (iLenBufferOld >= 16382 - iLenBufferNew)
            {
              editor.putString("ScriptOutput",m_strScriptOutput);    //Buffer full -> keep only the new output
            }  
            else
            {
              editor.putString("ScriptOutput",str_Buffer + m_strScriptOutput);
            }
            
            // Stored as endRunning shows it: counted from the main script's first line, and -1 for
            // an error in the autorun itself.
            editor.putInt("ScriptErrLine", Math.max(-1, iErrLine - (m_strScriptInputAutorun.split("\n", -1).length - 1)));
            editor.commit();
          }
          catch (Throwable t) { }
          
          //Notify if Long Running Time
          if (m_iTocMain/(1000.0 * 1000.0 * 1000.0) >= 60.0)
          {
            String msgTitle = this.getString(R.string.strScriptRunEnd);
            notify(msgTitle, "");
          }
        }
        
      } //ScriptWindow_Action=Start
      
      //Don't do before Our m_strScriptInputAutorun and m_strScriptInput is Created
      editor.remove("ScriptWindow_Action"); 
      editor.remove("ScriptWindow_InputAutorun");
      editor.remove("ScriptWindow_Input");
      editor.remove("ScriptWindow_InputPath");
      editor.remove("ScriptRunningFilename");
      editor.remove("ScriptWindow_WorkingDirectory");
      editor.commit();
      
      // Sends the final "Destroyed" broadcast, which also carries the output and elapsed time of
      // this run.
      setRunning(this, false);
    }
    catch (Throwable t)
    {
      // Each cleanup step has its own catch, so an engine that never opened or a receiver that was
      // never registered does not stop the other steps.
      try { nativeCloseEngine(); } catch (Throwable t1) { }
      try { unregisterReceiver(m_BroadcastReceiver); } catch (Throwable t1) { }
      
      //Don't do before Our m_strScriptInputAutorun and m_strScriptInput is Created
      editor.remove("ScriptWindow_Action"); 
      editor.remove("ScriptWindow_InputAutorun");
      editor.remove("ScriptWindow_Input");
      editor.remove("ScriptWindow_InputPath");
      editor.remove("ScriptWindow_WorkingDirectory");
      editor.commit();
      
      setRunning(this, false);
    }
    
  }
  
  
  /**
   * Creates the directory if needed, resolves its canonical form, and ensures a trailing '/'
   * before passing it to the engine. Example: "/data/app/scripts" becomes "/data/app/scripts/". An
   * empty string leaves the engine's setting unchanged.
   */
  private void setAppDir(String strNewDir)
  {
    try
    {
      if (!strNewDir.equals(""))
      {  
        File dir = new File(strNewDir);
        dir.mkdirs();
        strNewDir = dir.getCanonicalPath();
        if (strNewDir.charAt(strNewDir.length() - 1) != '/')
          strNewDir += '/';
        nativeSetAppDir(strNewDir);  
      }  
    }
    catch (Throwable t) { } 
  }
  
  /**
   * Same preparation as setAppDir, applied to the engine's script path.
   */
  private void setScriptPath(String strNewDir)
  {
    try
    {
      if (!strNewDir.equals(""))
      {  
        File dir = new File(strNewDir);
        dir.mkdirs();
        strNewDir = dir.getCanonicalPath();
        if (strNewDir.charAt(strNewDir.length() - 1) != '/')
          strNewDir += '/';
        nativeSetPath(strNewDir);  
      }  
    }
    catch (Throwable t) { } 
  }
  
  /**
   * Same preparation as setAppDir, applied to the engine's temp path.
   */
  private void setTmpPath(String strNewDir)
  {
    try
    {
      if (!strNewDir.equals(""))
      {  
        File dir = new File(strNewDir);
        dir.mkdirs();
        strNewDir = dir.getCanonicalPath();
        if (strNewDir.charAt(strNewDir.length() - 1) != '/')
          strNewDir += '/';
        nativeSetTmpPath(strNewDir);  
      }  
    }
    catch (Throwable t) { } 
  }
  
  /**
   * The script path is set to APPDIR first and then to the script's own directory. An empty script
   * path is skipped, so APPDIR stays in effect.
   */
  private void setScriptPath()
  {
    setScriptPath(SigmaApp.APPDIR);
    setAppDir(SigmaApp.APPDIR);
    setTmpPath(SigmaApp.TMPDIR);
    setScriptPath(m_strScriptInputPath);
  }
  
  /**
   * Defaults to a UI broadcast, which carries the ScriptService_UI marker.
   */
  private void sendMessage(String[] msg_keys, String[] msg_values)                
  {
    sendMessage(msg_keys, msg_values, true);
  }  
  
  /**
   * Builds and sends one broadcast from parallel key and value arrays. Mismatched lengths, an
   * empty set, or more keys than known extras drop the message silently. Because the intent object
   * is reused, all known extras are cleared first, so values from the previous message do not
   * travel with this one.
   */
  private void sendMessage(String[] msg_keys, String[] msg_values, boolean bUI)
  {
    try
    {
      int size = msg_keys.length;
     
      if ((size < 1) || (size > BROADCAST_FROMSERVICE_MSG.length) || (size != msg_values.length))
        return;
     
      for (String str : BROADCAST_FROMSERVICE_MSG)
        m_IntentFromService.removeExtra(str);
      
      m_IntentFromService.removeExtra("ScriptService_ErrLine");
      m_IntentFromService.removeExtra("ScriptService_ExecTime");
      m_IntentFromService.removeExtra("ScriptService_Output");
        
      // bUI adds the "ScriptService_UI" extra; status and plot messages pass false and go without
      // it.
      if (bUI)  //Filter to Update UI or not
        m_IntentFromService.putExtra("ScriptService_UI","UI");
        
      for (int i = 0; i < size; i++)
      {
        m_IntentFromService.putExtra(msg_keys[i], msg_values[i]);
        
        // A "Destroyed" status also attaches the engine's error line, the elapsed nanoseconds of
        // the run, and the last output.
        if (msg_keys[i].equalsIgnoreCase("ScriptService_Status") && msg_values[i].equalsIgnoreCase("Destroyed"))
        {
          m_IntentFromService.putExtra("ScriptService_ErrLine", nativeGetErrLine());  
          m_IntentFromService.putExtra("ScriptService_ExecTime", m_iTocMain);  
          m_IntentFromService.putExtra("ScriptService_Output", m_strScriptOutput);  
        }
      }
      
      sendBroadcast(m_IntentFromService);
    }
    catch (Throwable t) { } 
  }
  

  /**
   * Removes leading and trailing CR, LF, tab and space. Example: "  ab \n" gives "ab". Empty input
   * is returned as is.
   */
  public static String trim(String str)
  {
    try
    {
      int iFirst = str.length(), iLast = str.length(), iLen = str.length();
      
      if (iLen <= 0)  
        return str;
    
      // Finds the first kept character; if there is none, iFirst stays at the length.
      for (int i=0; i<iLen; ++i)
      {
        if ((str.charAt(i) == '\r') || (str.charAt(i) == '\n') || (str.charAt(i) == '\t') || (str.charAt(i) == ' '))  
          continue;
       
        iFirst = i;
        break;
      }
      
      // Finds one past the last kept character; if there is none, iLast stays at the length.
      for (int i=iLen-1; i>=0; --i) 
      {
        if ((str.charAt(i) == '\r') || (str.charAt(i) == '\n') || (str.charAt(i) == '\t') || (str.charAt(i) == ' '))  
          continue;
        
        iLast = i + 1;
        break;
      }
   
      // Returns the original object when nothing is trimmed. A string made only of whitespace gives
      // "", since neither loop finds a kept character.
      if ((iFirst == 0) && (iLast == iLen))
        return str;
      else
        return str.substring(iFirst, iLast);
    }
    catch (Throwable t) { } 
    
    return str;
  }
  
  /**
   * Like trim, but spaces are kept at both ends. Example: "\n  ab\t" gives "  ab". A string of
   * only CR, LF and tab gives "".
   */
  public static String trimLinefeed(String str)
  {
    try
    {
      int iFirst = str.length(), iLast = str.length(), iLen = str.length();
      
      if (iLen <= 0)
        return str;
     
      for (int i=0; i<iLen; ++i)
      {
        if ((str.charAt(i) == '\r') || (str.charAt(i) == '\n') || (str.charAt(i) == '\t'))  //ASCII 32 = Space must be kept!
          continue;
       
        iFirst = i;
        break;
      }
      
      for (int i=iLen-1; i>=0; --i) 
      {
        if ((str.charAt(i) == '\r') || (str.charAt(i) == '\n') || (str.charAt(i) == '\t')) 
          continue;
        
        iLast = i + 1; 
        break;
      }
   
      if ((iFirst == 0) && (iLast == iLen)) 
        return str;
      else
        return str.substring(iFirst, iLast);
    }
    catch (Throwable t) { } 
    
    return str;    
  }
  
  /**
   * Called by the receiver on the main thread and by the polling methods on the script thread. It
   * marks input as ready with empty data, so a waiting input() returns "" on its next poll instead
   * of blocking, and then asks the engine to stop.
   */
  private void stopIt()
  {
    try
    {
      SharedPreferences.Editor editor = getSharedPreferences("Comet", Context.MODE_PRIVATE).edit();
      editor.putString("ScriptWindow_InputReady", "Ready");
      editor.putString("ScriptWindow_InputData", ""); 
      editor.commit(); 
      nativeStopScript();
    }
    catch (Throwable t) { }
  }
  
  /**
   * Counts GUI calls per run. Past GUICALLS_MAX, every call sleeps 500 ms and checks the stored
   * stop flag, and the counter is not reset until the next run. Returns false only when that flag
   * is set, and then stopIt has already run.
   */
  private boolean canCallGUI()
  {
    try
    {
      if (m_iGUIcalls >= GUICALLS_MAX)
      {
        try { Thread.sleep(TIMEUNIT); } catch (Throwable t) { }
        
        SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
        boolean stop = prefs.getBoolean("ScriptService_StopIt", false);  
        
        if (stop)
        {
          stopIt();
          return false;
        }  
      }
      else
        m_iGUIcalls++;
    }
    catch (Throwable t) { }
    
    return true;
  }
  
  /**
   * Returns the directory where the app's native libraries are installed.
   */
  public String libpath() throws Throwable
  {
    return getApplicationInfo().nativeLibraryDir;
  }
  
  /**
   * Sends text to the activity. When the activity is stopped, the text is also added to the stored
   * ScriptOutput buffer, which keeps the same 16384/16382 limits as runScript. Empty text and
   * throttled calls send nothing.
   */
  public void print(String text)
  {
    try
    {
      if (!canCallGUI()) { return; }
      if (text.equals("")) { return; }
      
      try
      {
        SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
        boolean isActivityStopped = prefs.getBoolean("ScriptActivityStopped", false);  
        
        // Only while the activity is stopped does the stored buffer collect output, since a
        // running activity receives it by broadcast.
        if (isActivityStopped)
        {
          String str_Buffer = prefs.getString("ScriptOutput", "");
          
          SharedPreferences.Editor editor = prefs.edit();
          int iLenBufferOld = str_Buffer.length();
          int iLenBufferNew = text.length();
          
          // An oversized text is cut here before it is broadcast, so the activity receives the
          // same shortened 16381-character text that is stored.
          if (iLenBufferNew >= 16384) 
          {
            text = text.substring(0, 16377) + " ..."; //Text Size limited to avoid Out of Memory Problems
            editor.putString("ScriptOutput", text);
            editor.commit();
          }
          else if (iLenBufferOld >= 16382 - iLenBufferNew)
          {
            editor.putString("ScriptOutput", text);    //Buffer full -> keep only the new text
            editor.commit();
          }
          else
          {
            str_Buffer = str_Buffer + text;
            editor.putString("ScriptOutput", str_Buffer);
            editor.commit();
          }  
        }
      }
      catch (Throwable t) { }
      
      sendMessage(new String[] { "ScriptService_Print" }, new String[] { text });
    }
    catch (Throwable t) { }
  }
  
  /**
   * Clears the stored buffer when the activity is stopped, and broadcasts a clear request in every
   * case.
   */
  public void cls()
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      try
      {
        SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
        boolean isActivityStopped = prefs.getBoolean("ScriptActivityStopped", false);  
        
        if (isActivityStopped)
        {
          SharedPreferences.Editor editor = prefs.edit();
          editor.putString("ScriptOutput", "");    
          editor.commit();
        }
      }
      catch (Throwable t) { }
      
      sendMessage(new String[] { "ScriptService_Cls" }, new String[] { "Cls" });
    }
    catch (Throwable t) { }
  }
  
  /**
   * Each of these GUI callbacks only forwards its arguments as one broadcast after passing the
   * throttle.
   */
  public void toast(String text)
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      sendMessage(new String[] { "ScriptService_Toast" }, new String[] { text });
    }
    catch (Throwable t) { }
  }

  public void alert(String Title, String Text)
  {
    try
    {
      if (!canCallGUI()) { return; }

      sendMessage(new String[] { "ScriptService_Alert_Title", "ScriptService_Alert_Message" }, new String[] { Title, Text });
    }
    catch (Throwable t) { }
  }
  
  public void disp(String Title, String Text)
  {
    try
    {
      if (!canCallGUI()) { return; }

      sendMessage(new String[] { "ScriptService_Disp_Title", "ScriptService_Disp_Text" }, new String[] { Title, Text });
    }
    catch (Throwable t) { }
  }
  
  /**
   * Asks the activity for input and blocks the script thread until it arrives or about 15 minutes
   * pass. The request carries the engine's last printed text as context. The answer arrives
   * through preferences: "Ready" under ScriptWindow_InputReady with the data under
   * ScriptWindow_InputData. Returns "" when throttled and "?" on an exception.
   */
  public String input(String Text)
  {
    try
    {
      if (!canCallGUI()) { return ""; }
      
      SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Old keys are removed before the request goes out, so an earlier answer cannot be taken for
      // this one.
      editor.remove("ScriptWindow_InputReady");
      editor.remove("ScriptWindow_InputData"); 
      editor.commit(); 
    
      String lastPrint = nativeGetLastPrint();
      sendMessage(new String[] { "ScriptService_Input", "ScriptService_LastPrint" }, new String[] { Text, lastPrint });
      
      long iTimeSum = 0;
      long iTimeLast = TIMEUNIT;
      long iTic = 0;
      String cindata = "";
      
      do
      {
        iTic = System.nanoTime();   //Timer  
        try { Thread.sleep(iTimeLast); } catch (Throwable t) { }   //Use about 1/2 sec for Thread Spread of CPU Load both ways (Service <-> GUI)
        // The measured sleep in ms is added to the total, and the next sleep compensates toward
        // 500 ms per step. Example: a 520 ms sleep gives a next sleep of 480 ms; 490 ms gives 510
        // ms.
        iTimeLast = (System.nanoTime() - iTic)/(1000 * 1000);
        iTimeSum += iTimeLast;
        
        if (iTimeLast > TIMEUNIT)
          iTimeLast = TIMEUNIT - (iTimeLast - TIMEUNIT);  //Reduce next Sleep time by the overhead
        else if (iTimeLast < TIMEUNIT)
          iTimeLast = 2*TIMEUNIT - iTimeLast;         //Correct next Sleep time by the extra time
        
        // Polls once per step; stopIt writes "Ready" with empty data, which ends the wait with "".
        cindata = prefs.getString("ScriptWindow_InputReady", "");
        
        if (cindata.equals("Ready"))
        {
          cindata = prefs.getString("ScriptWindow_InputData", "");
          
          editor.remove("ScriptWindow_InputReady");
          editor.remove("ScriptWindow_InputData"); 
          editor.commit();  
          
          return cindata;   //Data from GUI
        }  
        
      } while (iTimeSum < 15*60*1000);  //Wait limit in ms
      
      // After the time limit, returns the last value read from ScriptWindow_InputReady, which is
      // empty when the key is absent.
      return cindata;
    }
    catch (Throwable t) { }
    
    return "?";
  }
 
  public String memusage() throws Throwable
  {
    Debug.MemoryInfo  mi =  new Debug.MemoryInfo();                                                                                   
    android.os.Debug.getMemoryInfo(mi);                                                                                                                            
    // Debug.MemoryInfo reports kB, so dividing by 1024.0 gives MB, formatted to two decimals in
    // the app locale.
    return String.format(SigmaApp.LOCALET,"Pss = %.2f MB\nPrivate = %.2f MB\nShared = %.2f MB", mi.getTotalPss()/1024.0, mi.getTotalPrivateDirty()/1024.0, mi.getTotalSharedDirty()/1024.0);      
  }
  
  public String appdir() throws Throwable
  {
    return SigmaApp.getMainDirectory(getApplicationContext());
  }
  
  /**
   * Returns false for an empty name and true if the directory already exists; this existence check
   * comes before the location check. Otherwise the directory is created only if the name starts
   * with the main or secondary app directory, and the result is whether mkdirs created it.
   */
  public boolean createdir(String strDirname) throws Throwable
  {
    boolean bOk = false;
    
    if (strDirname.isEmpty())
      return false;
    
    if (SigmaApp.dirExists(strDirname))
      return true;

    String strInternal = SigmaApp.getMainDirectory(getApplicationContext());
    String strExternal = SigmaApp.getSecondaryDirectory(getApplicationContext());
    
    if (!strDirname.startsWith(strInternal) && !strDirname.startsWith(strExternal))
      return false;
    
    File dirTo = new File(strDirname);          
   
    if (dirTo.mkdirs())
      bOk = true;       
    
    return bOk;
  }
  
  /**
   * Returns true only for a non-empty name that starts with the main or secondary app directory
   * and names an existing directory.
   */
  public boolean direxists(String strDirname) throws Throwable
  {
    boolean bOk = false;
    
    if (strDirname.isEmpty())
      return false;

    String strInternal = SigmaApp.getMainDirectory(getApplicationContext());
    String strExternal = SigmaApp.getSecondaryDirectory(getApplicationContext());
    
    if (!strDirname.startsWith(strInternal) && !strDirname.startsWith(strExternal))
      return false;

    if (SigmaApp.dirExists(strDirname))
      bOk = true;       
    
    return bOk;
  }
  
  /**
   * Reads /proc/meminfo through cat, appending chunks of up to 1024 bytes, and cuts everything
   * after the last ASCII letter or digit. Example: "...kB\n" ends at "kB". Text with no letter or
   * digit is returned uncut.
   */
  public String meminfo() throws Throwable
  {
    String str_MemInfo = "";  
    String[] strAryCmd = {"/system/bin/cat","/proc/meminfo"};
    ProcessBuilder pb = new ProcessBuilder(strAryCmd);
    Process mProcess = pb.start();
    InputStream mIs = mProcess.getInputStream();
    byte[] mbuf = new byte[1024];
    int iRead;
    while ((iRead = mIs.read(mbuf)) != -1) 
      str_MemInfo += new String(mbuf, 0, iRead);
    mIs.close();
    
    //Trim
    int l = str_MemInfo.length();
    int u = l - 1;
  
    if (l > 0)
    {
      for (int i=u; i>=0; --i)
      {
        if (
            ((str_MemInfo.charAt(i) >= '0') && (str_MemInfo.charAt(i) <= '9')) ||      //Cut after the last char 0-9 or a-z or A-Z
            ((str_MemInfo.charAt(i) >= 'a') && (str_MemInfo.charAt(i) <= 'z')) ||
            ((str_MemInfo.charAt(i) >= 'A') && (str_MemInfo.charAt(i) <= 'Z'))
           )
        {
          u = i;
          break;
        }
      }
      
      // Cuts only if something follows the last letter or digit.
      if (u < l-1)
        str_MemInfo = str_MemInfo.substring(0, u + 1);
    }
    
    return str_MemInfo;
  }

  /**
   * Same read-and-cut procedure as meminfo, applied to /proc/cpuinfo.
   */
  public String cpuinfo() throws Throwable             
  {
    String str_CPUInfo = "";  
    String[] strAryCmd = {"/system/bin/cat","/proc/cpuinfo"};
    ProcessBuilder pb = new ProcessBuilder(strAryCmd);
    Process mProcess = pb.start();
    InputStream mIs = mProcess.getInputStream();
    byte[] mbuf = new byte[1024];
    int iRead;
    while ((iRead = mIs.read(mbuf)) != -1) 
      str_CPUInfo += new String(mbuf, 0, iRead);
    mIs.close();
    
    //Trim
    int l = str_CPUInfo.length();
    int u = l - 1;
  
    if (l > 0)
    {
      for (int i=u; i>=0; --i)
      {
        if (
            ((str_CPUInfo.charAt(i) >= '0') && (str_CPUInfo.charAt(i) <= '9')) ||      //Cut after the last char 0-9 or a-z or A-Z
            ((str_CPUInfo.charAt(i) >= 'a') && (str_CPUInfo.charAt(i) <= 'z')) ||
            ((str_CPUInfo.charAt(i) >= 'A') && (str_CPUInfo.charAt(i) <= 'Z'))
           )
        {
          u = i;
          break;
        }
      }
      
      if (u < l-1)
        str_CPUInfo = str_CPUInfo.substring(0, u + 1);
    }
    
    return str_CPUInfo;
  }
  
  /**
   * Same procedure, applied to the current scaling frequency of cpu0.
   */
  public String cpufreq() throws Throwable             
  {
    String str_CPUInfo = "";  
    String[] strAryCmd = {"/system/bin/cat","/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq"};    //cpu0 maybe not the fastest / Thread is not fixed (power saving)
    ProcessBuilder pb = new ProcessBuilder(strAryCmd);
    Process mProcess = pb.start();
    InputStream mIs = mProcess.getInputStream();
    byte[] mbuf = new byte[1024];
    int iRead;
    while ((iRead = mIs.read(mbuf)) != -1) 
      str_CPUInfo += new String(mbuf, 0, iRead);
    mIs.close();
    
    //Trim
    int l = str_CPUInfo.length();
    int u = l - 1;
  
    if (l > 0)
    {
      for (int i=u; i>=0; --i)
      {
        if (
            ((str_CPUInfo.charAt(i) >= '0') && (str_CPUInfo.charAt(i) <= '9')) ||      //Cut after the last char 0-9 or a-z or A-Z
            ((str_CPUInfo.charAt(i) >= 'a') && (str_CPUInfo.charAt(i) <= 'z')) ||
            ((str_CPUInfo.charAt(i) >= 'A') && (str_CPUInfo.charAt(i) <= 'Z'))
           )
        {
          u = i;
          break;
        }
      }
      
      if (u < l-1)
        str_CPUInfo = str_CPUInfo.substring(0, u + 1);
    }
    
    return str_CPUInfo;
  }
  
  
  /**
   * Output starting with '!' (see isErrorOccurred) is logged as an error, any other non-empty text
   * as info.
   */
  public void log(String text)
  {
    try
    {
      if (text.equals("")) { return; }
      if (isErrorOccurred(text))
        Log.e(ScriptService.APPNAME, text);
      else
        Log.i(ScriptService.APPNAME, text);
    }
    catch (Throwable t) { }
  }
  
  public void tic()
  {
    try
    {
      m_iTic = System.nanoTime();
    }
    catch (Throwable t) { }
  }
  
  /**
   * Returns nanoseconds since the last tic. If tic was never called, m_iTic is 0 and the raw
   * nanoTime is returned.
   */
  public long toc()
  {
    try
    {
      m_iToc = System.nanoTime() - m_iTic;
      return m_iToc;   
    }
    catch (Throwable t) { }
    
    return 1;
  }
  
  /**
   * Sleeps in 100 ms steps so that a stop request can end it early. Values below 5 ms or above one
   * hour return at once.
   */
  public void sleep(long ms)
  {
    try
    {
      if ((ms < 5) || (ms > 3600000))
        return; 
      
      // Up to 100 ms is one plain sleep with no stop check.
      if (ms <= TIMEUNIT_SHORT)
      {
        try
        {
          Thread.sleep(ms);
        }
        catch (Throwable t) { }
      }  
      else
      {
        SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
        // Example: 250 ms gives two 100 ms blocks and a 50 ms rest. After the blocks about 200 ms
        // have passed, which is under 250, so the 50 ms rest is slept.
        long iBlocks = ms / TIMEUNIT_SHORT;
        long iShortRest = ms % TIMEUNIT_SHORT;
        long iSumSleepExc = 0;
        long iSleepExc = TIMEUNIT_SHORT;
        boolean stop = false;
        
        long iTic = 0;
        
        for (int i=0; i<iBlocks; i++)
        {
          iTic = System.nanoTime();
          try { Thread.sleep(iSleepExc); } catch (Throwable t) { }
          // Same compensation as input(): the next block is 200 minus the measured ms. The total
          // can reach ms before all blocks run, which ends the loop early.
          iSleepExc = (System.nanoTime() - iTic)/(1000 * 1000);
          iSumSleepExc += iSleepExc;
          
          if (iSumSleepExc >= ms)
            break;
          
          if (iSleepExc > TIMEUNIT_SHORT)
            iSleepExc = TIMEUNIT_SHORT - (iSleepExc - TIMEUNIT_SHORT);  //Reduce next Sleep time by the overhead
          else if (iSleepExc < TIMEUNIT_SHORT)
            iSleepExc = 2*TIMEUNIT_SHORT - iSleepExc;                   //Correct next Sleep time by the extra time
          
          // Reads the stored stop flag once per block; when set, stopIt runs and the remaining
          // time is skipped.
          stop = prefs.getBoolean("ScriptService_StopIt", false);  
          if (stop)
          {
            stopIt();
            return;
          }          
        }
        
        // The rest is slept only when the blocks have not yet covered the request.
        if (iSumSleepExc < ms)
        {
          if (iShortRest > 0)
            Thread.sleep(iShortRest);
        }  
      }
    }
    catch (Throwable t) { }
  }

  
  /**
   * Creates the shared parser if it is missing and draws a new parser ID for this call.
   */
  public void parserInit()
  {
    try
    {
      if (m_Parser == null)
        m_Parser = new SigmaParser((SigmaApp) getApplication());

      m_idParser = (new Random().nextInt(0x0FFFFFFF)) ^ 0x15141312; //28 Bit random ID (positive) -> So -1 is not a valid ID
    }
    catch (Throwable t) { }
  }
  
  public void parserSet(String name, double value)
  {
    try
    {
      if (m_Parser == null)
        m_Parser = new SigmaParser((SigmaApp) getApplication());

      // Names are stored upper-cased in the app locale, so "x" and "X" set the same variable.
      name = name.toUpperCase(SigmaApp.LOCALET);
      m_Parser.setVariableValue(name, value);
    }
    catch (Throwable t) { }
  }

  public int parserCount()
  {
    try
    {
      if (m_Parser == null)
        m_Parser = new SigmaParser((SigmaApp) getApplication());

      return m_Parser.getVariableCount();
    }
    catch (Throwable t) { }
    
    return 0;
  }
 
  /**
   * Returns 0 when no parser exists yet; the name is passed to the parser without case conversion.
   */
  public double parserGet(String name)
  {
    try
    {
      if (m_Parser != null)
        return m_Parser.getVariableValue(name);
    }
    catch (Throwable t) { }
    
    return 0;
  }
    
  /**
   * Turns off solving mode before parsing, because parserSolve leaves it on in the shared parser.
   */
  public String parserEval(String expr)
  {
    try
    {
      if (m_Parser == null)
        m_Parser = new SigmaParser((SigmaApp) getApplication());

      m_Parser.setSolving(false);
     
      return m_Parser.doParse(expr);
    }
    catch (Throwable t) { }
    
    return "";
  }

  /**
   * Sets variable X to xval and then evaluates through parserEval; the X value stays in the parser
   * afterwards.
   */
  public String parserEvalf(String expr, double xval)
  {
    try
    {
      if (m_Parser == null)
        m_Parser = new SigmaParser((SigmaApp) getApplication());
      
      parserSet("X", xval);
      m_Parser.setSolving(false);
      
      return parserEval(expr);
    }
    catch (Throwable t) { }
    
    return "";
  }
    
  /**
   * Switches the shared parser into solving mode and leaves it there; parserEval and parserEvalf
   * switch it back.
   */
  public String parserSolve(String expr)
  {
    try
    {
      if (m_Parser == null)
        m_Parser = new SigmaParser((SigmaApp) getApplication());
    
      m_Parser.setSolving(true);
      
      return m_Parser.doSolve(expr);
    }
    catch (Throwable t) { }
    
    return "";
  }  
  
  
  /**
   * Removes every stored plot key: the window flags, per-curve names, data, styles and sizes, the
   * pending plot commands, and the axis settings. A later plot starts with no stored curves or
   * settings.
   */
  private void plotReset()
  { 
    try
    {
      SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      
      editor.remove("ScriptGraph_WindowShown");
      editor.remove("ScriptGraphActivityTitle");
      
      String[] strAryName      = { "ScriptPlotName1",      "ScriptPlotName2",      "ScriptPlotName3",      "ScriptPlotName4",      "ScriptPlotName5" };
      String[] strAryDataX     = { "ScriptPlotData1X",     "ScriptPlotData2X",     "ScriptPlotData3X",     "ScriptPlotData4X",     "ScriptPlotData5X" };
      String[] strAryDataY     = { "ScriptPlotData1Y",     "ScriptPlotData2Y",     "ScriptPlotData3Y",     "ScriptPlotData4Y",     "ScriptPlotData5Y" };
      String[] strAryPoints    = { "ScriptPlotPoints1",    "ScriptPlotPoints2",    "ScriptPlotPoints3",    "ScriptPlotPoints4",    "ScriptPlotPoints5" };
      String[] strAryLine      = { "ScriptPlotLine1",      "ScriptPlotLine2",      "ScriptPlotLine3",      "ScriptPlotLine4",      "ScriptPlotLine5" };
      String[] strAryPoint     = { "ScriptPlotSymbol1",    "ScriptPlotSymbol2",    "ScriptPlotSymbol3",    "ScriptPlotSymbol4",    "ScriptPlotSymbol5" };
      String[] strAryLineSize  = { "ScriptPlotLineSize1",  "ScriptPlotLineSize2",  "ScriptPlotLineSize3",  "ScriptPlotLineSize4",  "ScriptPlotLineSize5" };
      
      // Each array has five entries, so this loop relies on SigmaPlot.MAXCURVES being at most
      // five.
      for (int i=0; i<SigmaPlot.MAXCURVES; i++)
      {
        editor.remove(strAryName[i]);
        editor.remove(strAryDataX[i]);
        editor.remove(strAryDataY[i]);
        editor.remove(strAryPoints[i]);
        editor.remove(strAryLine[i]);
        editor.remove(strAryPoint[i]);
        editor.remove(strAryLineSize[i]);
      }
      
      editor.remove("ScriptService_PlotCreate");
      editor.remove("ScriptService_PlotAdd");
      editor.remove("ScriptService_PlotRem");
      editor.remove("ScriptService_PlotAct");
      editor.remove("ScriptService_PlotSet");
      editor.remove("ScriptService_PlotProp");

      editor.remove("ScriptService_PlotSave");
      editor.remove("ScriptService_PlotClose");

      editor.remove("ScriptFunctionXmin");
      editor.remove("ScriptFunctionXmax");
      
      editor.remove("ScriptPlotTitle");
      editor.remove("ScriptPlotXmin");
      editor.remove("ScriptPlotXmax");
      editor.remove("ScriptPlotYmin");
      editor.remove("ScriptPlotYmax");
      editor.remove("ScriptPlotCurveActive");
      editor.remove("ScriptPlotCurveCount");
      editor.remove("ScriptPlotFontSize");
      
      editor.commit();  
    }
    catch (Throwable t) { } 
  }
  
  
  private void resetPlotActivityStatus() 
  {
    try
    {
      SharedPreferences.Editor editor = getSharedPreferences("Comet", Context.MODE_PRIVATE).edit();
      editor.putInt("ScriptGraphActivityStatus", 0);   //Destroyed
      editor.commit();
    }
    catch (Throwable t) { }
  }
  

  /**
   * The stored status packs two fields: the high nibble is 0x10 when created, and the low nibble
   * is 1 when resumed. Example: 0x11 is created and resumed, 0x10 is created but paused.
   */
  private boolean isPlotActivityCreated()
  {
    boolean bCreated = false;
    
    try
    {
      SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
      int iStatus = prefs.getInt("ScriptGraphActivityStatus", 0);
      
      if ((iStatus & 0xF0) == 0x10)  //High nibble: created state, low nibble: paused/resumed state
        bCreated = true;
    }
    catch (Throwable t) { }
    
    return bCreated;
  }
  
  /**
   * Checks only the low nibble, so a status of 0x11 or 0x01 counts as resumed.
   */
  private boolean isPlotActivityResumed()
  {
    boolean bResumed = false;
    
    try
    {
      SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
      int iStatus = prefs.getInt("ScriptGraphActivityStatus", 0);
      
      if ((iStatus & 0x0F) == 1)  //Low nibble: paused/resumed state
        bResumed = true;
    }
    catch (Throwable t) { }
    
    return bResumed;
  }
  
  
  /**
   * Only the exact value 0 counts as destroyed; that value is written by resetPlotActivityStatus.
   */
  private boolean isPlotActivityDestroyed()
  {
    boolean bDestroyed = false;
    
    try
    {
      SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
      int iStatus = prefs.getInt("ScriptGraphActivityStatus", 0);
      
      if (iStatus == 0)  
        bDestroyed = true;
    }
    catch (Throwable t) { }
    
    return bDestroyed;
  }
  
  
  /**
   * Starts the graph activity when the status does not show it created, then polls every 100 ms
   * until it reports resumed or about 10 s have passed. The commands that follow therefore usually
   * find a receiver.
   */
  public void plotStartActivity()
  {
    try
    {
      if (!isPlotActivityCreated())           
      {
        Intent dialogIntent = new Intent(this, ScriptGraph.class);
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(dialogIntent);           //Started from Context -> then Flag FLAG_ACTIVITY_NEW_TASK is needed
      
        long iTimerUsed = 0;
      
        while ((iTimerUsed < 10*1000) && !isPlotActivityResumed())  //Wait 10 sec max for ScriptGraph
        {
          // This goes through the service's own sleep, and 100 ms takes its single-sleep branch,
          // so no stop check happens here.
          try { sleep(TIMEUNIT_SHORT); } catch (Throwable t) { }
          iTimerUsed += TIMEUNIT_SHORT;
        }
      }
    }
    catch (Throwable t) { }  
  }
  
  private static String getUniqueId(String salt) 
  {
    String md5str = "Data";
   
    try 
    {
      MessageDigest messageDigest = MessageDigest.getInstance("MD5");
   
      byte[] messageDigestMD5 = messageDigest.digest("Data".getBytes(StandardCharsets.UTF_8));
   
      final StringBuilder stringBuilder = new StringBuilder(2 * messageDigestMD5.length);
      
      for (byte bytes : messageDigestMD5) 
        stringBuilder.append(String.format(SigmaApp.LOCALET, "%02x", bytes & 0xff));
      
      md5str = stringBuilder.toString();
    } 
    catch (Throwable t) { }
   
    return md5str;
  }


  /**
   * Stored plot settings are wiped only when the graph activity is destroyed, so a plot already on
   * screen keeps its curves. The title is stored rather than broadcast.
   */
  public void plotCreate(String strPlotTitle)
  {
    try
    {
      if (!canCallGUI()) { return; }

      if (isPlotActivityDestroyed())
        plotReset();
      
      SharedPreferences.Editor editor = getSharedPreferences("Comet", Context.MODE_PRIVATE).edit();
      editor.putString("ScriptPlotTitle", strPlotTitle);
      editor.commit();
      
      m_idPlot = (new Random().nextInt(0x0FFFFFFF)) ^ 0x15141312; //28 Bit random ID (positive) -> So -1 is not a valid ID
    }
    catch (Throwable t) { }  
  }
  

  //1024*8 = 8192 Values maximum otherwise string to long for Broadcast and xi;yi String value pairs
  public void plotAdd(double[] arrX, double[] arrY, String strNewCurveName)
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      // Rejects null, empty or unequal arrays and more than 8192 points.
      if ((arrX == null) || (arrY == null) || (arrX.length != arrY.length) || (arrX.length < 1) || (arrX.length > 1024*8)) return;

      String strPoints = Integer.toString(arrX.length);
      String strArrX = "";
      String strArrY = "";

      // Values are joined with ';' using Double.toString. Example: x {1, 2} and y {3, 4} become
      // "1.0;2.0", "3.0;4.0" and a point count of "2".
      for (int i=0; i<arrX.length; i++)
      {
        strArrX += Double.toString(arrX[i]);
        strArrY += Double.toString(arrY[i]);
        
        if (i<arrX.length-1)
        {
          strArrX += ";";
          strArrY += ";";
        }  
      }
      
      // Starts the graph activity first if it is destroyed, so the following broadcast has a
      // receiver.
      if (isPlotActivityDestroyed())
        plotStartActivity();
      
      sendMessage(new String[] { "ScriptService_PlotAdd_arrX", "ScriptService_PlotAdd_arrY", "ScriptService_PlotAdd_Points", "ScriptService_CurveName", "ScriptService_PlotAdd" }, new String[] { strArrX, strArrY, strPoints, strNewCurveName, "Add" }, false);    
    }
    catch (Throwable t) { }  
  }

  
  public void plotRem(String strCurveName)
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      if (isPlotActivityDestroyed())
        plotStartActivity();
      
      sendMessage(new String[] { "ScriptService_PlotRem" }, new String[] { strCurveName }, false);    
    }
    catch (Throwable t) { }  
  }  

  
  /**
   * Sends a plot property to the graph activity, or stores it and starts the activity if none
   * exists.
   */
  public void plotSet(String strProp, String strVal, String strCurveName)
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      strProp = strProp.toLowerCase(SigmaApp.LOCALET);
      
      // These properties carry titles, labels, scales, limits or counts, so their values keep
      // their case; the values of all other properties are lower-cased.
      if ((strProp.equals("title")) || (strProp.equals("xlabel")) || (strProp.equals("ylabel")) || (strProp.equals("xscale")) || (strProp.equals("yscale")) || (strProp.equals("xlim")) || (strProp.equals("ylim")) || (strProp.equals("maxpoints")))
      {}
      else
        strVal = strVal.toLowerCase(SigmaApp.LOCALET);
      
      // With no graph activity, the request is written to preferences under the broadcast's key
      // names instead of being broadcast, and the activity is started.
      if (isPlotActivityDestroyed())
      {
        SharedPreferences.Editor editor = getSharedPreferences("Comet", Context.MODE_PRIVATE).edit();
        editor.putString("ScriptService_PlotSet", strProp);
        editor.putString("ScriptService_PlotProp", strVal);
        editor.putString("ScriptService_CurveName", strCurveName);
        editor.commit();
        
        plotStartActivity();
      }
      else
        sendMessage(new String[] { "ScriptService_PlotSet", "ScriptService_PlotProp", "ScriptService_CurveName" }, new String[] { strProp, strVal, strCurveName }, false);    
    }
    catch (Throwable t) { }  
  } 

  
  /**
   * Same pattern as plotSet: an update request is stored and the activity started when none
   * exists, otherwise it is broadcast.
   */
  public void plotUpdate()
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      if (isPlotActivityDestroyed())
      {
        SharedPreferences.Editor editor = getSharedPreferences("Comet", Context.MODE_PRIVATE).edit();
        editor.putString("ScriptService_PlotUpdate", "Update");
        editor.commit();
        
        plotStartActivity();
      }
      else  
        sendMessage(new String[] { "ScriptService_PlotUpdate" }, new String[] { "Update" }, false);    
    }
    catch (Throwable t) { }  
  } 
  

  /**
   * Starts the graph activity if needed, then broadcasts the file name to save the plot to.
   */
  public void plotSave(String strFilename)
  {
    try
    {
      if (!canCallGUI()) { return; }

      if (isPlotActivityDestroyed())
        plotStartActivity();
      
      sendMessage(new String[] { "ScriptService_PlotSave" }, new String[] { strFilename }, false);    
    }
    catch (Throwable t) { }  
  } 
  

  /**
   * Starts the graph activity if needed, then broadcasts a close request.
   */
  public void plotClose()
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      if (isPlotActivityDestroyed())
        plotStartActivity();
      
      sendMessage(new String[] { "ScriptService_PlotClose" }, new String[] { "Close" }, false);    
    }
    catch (Throwable t) { }  
  } 

  
  /**
   * Vibrates for vibLength ms and blocks the script thread until the vibration ends, polling every
   * 100 ms. It cancels early when a stop arrives and returns at once if the device reports no
   * vibrator.
   */
  public void vibrate(long vibLength)
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      // Clamps the length to 100 ms through 7,200,000 ms (two hours); 50 becomes 100.
      if (vibLength < 100)
        vibLength = 100;     //Min 100 ms
      else if (vibLength > 7200000)
        vibLength = 7200000; //Limit / Caution Overflow when converted to ms
      
      Vibrator vibrator;
      
      // Android 12 and later obtain the default vibrator through VibratorManager; older releases
      // use the vibrator service directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      {    
        VibratorManager vibratorManager = (VibratorManager)getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        vibrator = vibratorManager.getDefaultVibrator();
        vibrator.vibrate(VibrationEffect.createOneShot(vibLength, VibrationEffect.DEFAULT_AMPLITUDE));
      }
      else
      {  
        vibrator = (Vibrator)this.getSystemService(VIBRATOR_SERVICE);
        vibrator.vibrate(vibLength);
      }  
      
      // The loop counts 100 ms steps, so the wait is rounded up to the next 100 ms. Example: 250
      // ms waits three steps, 300 ms.
      long iTimerUsed = 0;
      
      do
      {
        Thread.sleep(TIMEUNIT_SHORT);
        iTimerUsed += TIMEUNIT_SHORT;
        
        if (m_bStopit) 
        { 
          vibrator.cancel(); 
          return; 
        }
        
        if (!vibrator.hasVibrator()) 
          return;
        
        if (iTimerUsed >= vibLength) 
          break; 
      } while (true);    
     
      vibrator.cancel();
    }
    catch (Throwable t) { }  
  }  
  
  /**
   * Signals only by a 2000 ms vibration, so the script thread blocks about two seconds unless a
   * stop ends it.
   */
  public void notify(String msgTitle, String msgText)
  {
    try
    {
      if (!canCallGUI()) { return; }
      
      this.vibrate(2000);
    }
    catch (Throwable t) { }    
  }  

  /**
   * Plays a local file of 1024 bytes through 128 MiB, or the name "alarm", which selects the
   * default sound. Any other name does nothing. Playback blocks until it ends, the timeout passes,
   * or a stop arrives.
   */
  public void play(String strFilename, long lTimeout)
  {
    try
    {
      if (!canCallGUI()) { return; }

      if (strFilename.equals("")) { return; }  //Cancel
      
      File f = new File(strFilename);   
      if (f.exists() && (f.length() >= 1024) && (f.length() <= 134217728))
        doPlay(Uri.parse("file://" + f.getCanonicalPath()),lTimeout);
      else  
      {
        // Falls back from the alarm sound to the notification sound and then to the ringtone; if
        // none is set, nothing plays.
        if (strFilename.equals("alarm"))
        {
          Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
          
          if (uri == null)
          {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            
            if (uri == null)
              uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
          }  
          
          if (uri != null)
            doPlay(uri,lTimeout); 
        }
      }  
    }
    catch (Throwable t) { }  
  }

  
  /**
   * Polls every 100 ms after starting playback. It stops when the timeout passes, a stop is
   * requested, or the player reports it is no longer playing, and then releases the player.
   */
  public void doPlay(Uri uri, long lTimeout)
  {
    try
    {
      // A timeout of 0 or less means no limit, so playback runs until the sound ends. Positive
      // values are clamped to 100 ms through two hours.
      if (lTimeout > 0)
      {
        if (lTimeout < 100)
          lTimeout = 100;  //Min 100 ms
        else if (lTimeout > 7200000)
          lTimeout = 7200000; //Limit / Caution Overflow when converted to ms
      }    
      
      long duration = 0;
      
      // MediaPlayer.create returns null when the URI cannot be played; start then throws, and the
      // catch ends the call without playing.
      MediaPlayer ringtone = MediaPlayer.create(getApplicationContext(), uri );
      ringtone.start();
    
      do
      {
        Thread.sleep(TIMEUNIT_SHORT);
        
        duration += TIMEUNIT_SHORT;
        
        if ((lTimeout > 0) && (duration >= lTimeout))
          break;

        if (m_bStopit)
          break;
          
        if (!ringtone.isPlaying()) 
          break; 
        
      } while (true);  
      ringtone.stop();
      ringtone.release();
    }
    catch (Throwable t) { }  
  } 

  
  /////////////////////////////////////////////////////////////////////////////
  //C++ Native                                                               //
  /////////////////////////////////////////////////////////////////////////////
  
  public native void    nativeOpenEngine();      
  /**
   * Blocks the calling thread until the script ends, and returns the script's output; a leading
   * '!' marks an error, as isErrorOccurred checks.
   */
  public native String  nativeRunScript(String script_source);
  public native void    nativeSetAppDir(String newDir);
  public native void    nativeSetPath(String newDir);
  public native void    nativeSetTmpPath(String newDir);
  public native String  nativeGetLastPrint();
  public native int     nativeGetPanic();
  /**
   * runScript reads this before nativeCloseEngine; the "Destroyed" broadcast calls it again after
   * the engine is closed.
   */
  public native int     nativeGetErrLine();
  /**
   * Called from stopIt, which can run on the main thread while nativeRunScript is still blocking
   * the handler thread.
   */
  public native void    nativeStopScript();     
  public native void    nativeCloseEngine();
  public native String  nativeGetVersion();
  
  
} //END
