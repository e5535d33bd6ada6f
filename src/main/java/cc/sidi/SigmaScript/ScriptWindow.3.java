package cc.sidi.SigmaScript;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public class ScriptWindow extends Activity implements
        View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener
{

/*========================================*/
/* Shown window                           */
/*========================================*/
  private enum WINDOWSHOWN
  { NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, SETTINGS, SETTINGSOUTPUT, RUNMODE,
    DROID_INPUT, DROID_ALERT, DROID_DISP, RECENTFILES, FIND
  }

/*========================================*/
/* Main View Objects                      */
/*========================================*/
  private Button m_btnOpen;
  private Button m_btnSave;
  private Button m_btnSnippets;
  private Button m_btnRun;
  private ScriptEdit m_edtScript;
  private ScriptOutput m_edtScriptOutput;
  private SigmaText m_txtTitle;
  private SigmaUndoRedo m_UndoRedo;

/*========================================*/
/* Broadcast                              */
/*========================================*/
  private Intent m_Intent;
  private final Intent m_IntentToService;
  private final IntentFilter m_IntentFromService;
  private final BroadcastReceiver m_BroadcastReceiver;
  private static final int COLOR_RUNNING = Color.rgb (190, 210, 254);

/*========================================*/
/* Variables                              */
/*========================================*/

// Fields
  private String m_strFindwhat;
  private String m_strReplaceWith;
  private WINDOWSHOWN m_iWindowShown;
  private boolean m_bExecutionTime;
  private boolean m_bAutoRunOpen;
  private boolean m_bOutputAutoclear;
  private String m_strScriptFilename;
  private String m_strAutorunFilename;
  private float m_fFontSizeOutput;

  private final RecentScripts m_RecentScripts;
  private int m_iStopRetry;

/*========================================*/
/* Constants                              */
/*========================================*/
  private final CharSequence [] m_arrScriptSnippetsContent;
  private final CharSequence [] m_arrScriptSamplesContent;
  private static final String [] BROADCAST_TOSERVICE_MSG =
          new String [] { "ScriptWindow_Action" };

/*========================================*/
/*========================================*/
  public String getFindwhat ()
  { int iStart;
    int iEnd;
    try
    { iStart = m_edtScript.getSelectionStart();
      iEnd = m_edtScript.getSelectionEnd();
      // A selection of 1 to 20 characters becomes the search text; otherwise the previous search
      // text is kept.
      if (iEnd > iStart)
      { if (iEnd <= (iStart + 20)) // 20 carateres
        { m_strFindwhat = m_edtScript.getText().toString().substring (iStart, iEnd);
        }
      }
    } catch (Throwable e)
    { }  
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
    // Between 1 and 7 keys are sent, each paired with the data at the same index; any other count
    // sends nothing.
    if (iCount < 1 || iCount > 7) { return; }
    iCount = arrStrData.length;
    if (iCount != arrStrMessage.length) { return; }
    // The intent is reused, so extras from an earlier message are removed before the new ones are
    // added.
    for (String strTmp:BROADCAST_TOSERVICE_MSG)
    { m_IntentToService.removeExtra (strTmp); }
    iCount = arrStrMessage.length;
    for (iPos = 0; iPos < iCount; iPos++)
    { strMessageid = arrStrMessage [iPos];
      m_IntentToService.putExtra (strMessageid, arrStrData [iPos]);
    }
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
      strMessage = strStopMessage;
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
              m_edtScriptOutput.setContent (strHighLight);
  	          strStopMessage = m_edtScriptOutput.getText().toString();
              iLength = strStopMessage.length();
            }
          }
        }

// Afficher le temps d'‚xecution.
        dRuntimeMs = llTiming / 1000000.;
        iMsgLength = strMessage.length();
        // Makes sure the timing starts on its own line, whether it follows the stop message or,
        // when that is empty, the existing output.
        if (iMsgLength > 0)
        { if (strMessage.charAt (iMsgLength - 1) != '\n')
          { strMessage = strMessage + "\n"; }
        } else
        { if (iLength > 0) 
          { if (strStopMessage.charAt (iLength - 1) != '\n')
            { strMessage = strMessage + "\n"; }
          }
        }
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
      printOut (strMessage);
      strHighLight = getScriptFilename();
      if (!strHighLight.equals (""))
      { setTitle (strHighLight, -1); }
      else
        setTitle ("Comet", -1);
      m_btnRun.setText (R.string.strScriptRun);
      m_btnRun.setTextColor (Color.WHITE);
      // A stop requested by the user is not an error, so no line is highlighted even when the
      // service reports one.
      if (strMessage.startsWith ("\n! Script stopped by user"))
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
        if (strInputLine == null) { break; }
        if (llScriptLength >= 524288L) { break; }
        if (llLineCount >= 16384L) { break; }
        llLineCount++;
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
            while (iPos >= 0)
            { if (strInputLine.charAt (iPos) != ' ') { break; }
                iPos--;
            }
            if (iPos < 0)
            { }
            else
            { if (iPos < (iLineLength - 1))
                { strInputLine = strInputLine.substring (0, iPos + 1); }
                strAutorunScript = strAutorunScript + strInputLine + " ";
                strAutorunScript += "\n";
                iEmpty = 0;
                }
        }
      } // while
      brInputStream.close();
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
      // Paths under 4 characters, or equal to the "none" string ignoring case, mean no autorun
      // script.
      if (strAutorunPath.equals ("") || strAutorunPath.length() < 4) { return null; }
      if (strAutorunPath.equalsIgnoreCase (getString (R.string.strNone))) { return null; }
      // From API 29 the stored autorun value is parsed as a content URI and opened through the
      // ContentResolver; before that it is a plain file path, and anything that is not a regular
      // file is skipped.
      if (Build.VERSION.SDK_INT >= 29)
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
    return null;
  } // getAutorunScript

/*========================================*/
/*========================================*/
  private CharSequence getScriptSnippet (int iRow)
  { if (iRow >= 0 && iRow < 22)
    { return m_arrScriptSnippetsContent [iRow]; }
    return "";
  } // getScriptSnippet

/*========================================*/
/*========================================*/
  private CharSequence getScriptSample (int iRow)
  { if (iRow >= 0 && iRow < 23)
    { return m_arrScriptSamplesContent [iRow]; }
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
  { if (fValue >= (float)8. && fValue <= (float)48.)
    { m_fFontSizeOutput = fValue;
      m_edtScriptOutput.setFontSize (fValue);
    }
  } // setFontSizeOutput

/*========================================*/
// ScriptWindow
/*========================================*/
  private String getScriptInput ()
  { String strTmp;
    strTmp = m_edtScript.getText().toString();
    return strTmp; 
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
    { if (Build.VERSION.SDK_INT >= 29)
      { dirSeparator = "%2F";
      } else
        { dirSeparator = "/";
        }
      if (Build.VERSION.SDK_INT >= 29)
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
    m_strScriptFilename = strFilename;
    // While a script runs, the title shows the running script's name saved in preferences, not the
    // newly set one, and the button stays in its stop state.
    if (isRunning())
      { m_btnRun.setText (R.string.strStopScript);
        m_btnRun.setTextColor (COLOR_RUNNING);
        sharedPrefer = getSharedPreferences ("Comet", 0);
        strTmp = sharedPrefer.getString ("ScriptRunningFilename", "");
        if (!strTmp.equals ("")) 
        { setTitle (strTmp, COLOR_RUNNING); }
        else
        { setTitle ("Comet", COLOR_RUNNING); }
      }
    else
      { strTmp = m_strScriptFilename;
        if (strTmp.equals ("")) 
        { strTmp = "Comet"; }
        m_btnRun.setText (R.string.strScriptRun);
        m_btnRun.setTextColor (Color.WHITE);
        setTitle (strTmp, -1);
      }
    // A newly set name counts as unmodified text; the recent list is written out at once.
    m_edtScript.setModified (false);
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
    final long llModuleMaxSize = 2097152; // 2 MBytes
    byte [] buffer = new byte [8192];
    try 
    { while (true)
      { if (iSizeTotal >= llModuleMaxSize) { break; }
        iSizeRead = is.read (buffer);
        if (iSizeRead <= 0) { break; }
        iSizeTotal += iSizeRead;
        os.write (buffer, 0, iSizeRead);
      }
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
  Throwable thr;
  SharedPreferences sharedPrefer;
  SharedPreferences.Editor sharedEditor;

  try 
  { if (getOutputAutoclear())
    { setScriptOutput (""); }
    if (isRunning())
      { SigmaApp.showMessage (this, getResources().getString (R.string.strScriptRunning), false);
        return; 
      }
    m_edtScriptOutput.requestFocus();
    strScriptInput = m_edtScript.getText().toString();
    // A single space is the placeholder put into an empty editor, so it counts as no script.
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
      { sharedPrefer = getSharedPreferences ("Comet", 0);
        // The second line shows the version the service last stored; it is empty until the service
        // has stored one.
        strAutorunScript = sharedPrefer.getString ("ScriptService_Version", "");
        strScriptInput = "\n" + getString (R.string.strAppName)
          + " v" + getPackageManager().getPackageInfo (getPackageName(), 0).versionName
          + " (#" + SigmaApp.getVersion (this)
          + ")\n" + strAutorunScript;
        printOut (strScriptInput);
        return;
      }
    }
    strAutorunScript = getAutorunScript();

    if (strAutorunScript == null) 
    { strAutorunScript = ""; }
    m_edtScriptOutput.removeErrorMessage();
    if (!m_strScriptFilename.equals (""))
    { strScriptPath = m_strScriptFilename; 
      strScriptPath = getScriptDir (strScriptPath);
    } else
      { strScriptPath = ""; }


// Start the service.
    registerReceiver (m_BroadcastReceiver, m_IntentFromService, Context.RECEIVER_NOT_EXPORTED);

// Completer les comptes-rendus.
    sharedPrefer = getSharedPreferences ("Comet", 0);
    // The inputs go into preferences as well as the intent; commit writes synchronously, so they
    // are stored before startService.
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

    m_btnRun.setText (R.string.strStopScript);
    m_btnRun.setTextColor (COLOR_RUNNING);
    if (!m_strScriptFilename.equals ("")) 
      { setTitle (m_strScriptFilename, COLOR_RUNNING);
        // Saved so setScriptFilename can restore the running script's title while it runs.
        sharedEditor.putString ("ScriptRunningFilename", m_strScriptFilename);
        sharedEditor.commit ();
      }
    else
      { setTitle ("Comet", COLOR_RUNNING); }
    return;
  } catch (Throwable thrTmp) 
  { thr = thrTmp; }
  // Any failure while starting is reported as the engine not being loaded, and the window is put
  // back into its idle state.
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
    { sharedPrefer = getSharedPreferences ("Comet", 0);
      iIndex = sharedPrefer.getInt
        ("ScriptEditorTheme", 0);
      // The theme is stored as an enum index; an index out of range is caught and the current
      // theme stays.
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
      // An empty short name leaves the current title unchanged.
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
  return null;
}

/*========================================*/
// ScriptWindow
/*========================================*/
  public void setTitle (String strFilename)
  { setTitle (strFilename, -1); }

/*========================================*/
// ScriptWindow
/*========================================*/
  @Override
  public void setTitle (int iResId)
  { setTitle (iResId, -1); }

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
    { m_btnOpen = (Button)findViewById (R.id.btnOpen);
      m_btnSave = (Button)findViewById (R.id.btnSave);
      m_btnSnippets = (Button)findViewById (R.id.btnSnippets);
      m_btnRun = (Button)findViewById (R.id.btnRun);

// Haut.
      LinearLayout layout = (LinearLayout)findViewById (R.id.layoutScriptTop);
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
      m_btnRun.setOnLongClickListener (this);

// Centre.
      m_edtScript = (ScriptEdit)findViewById (R.id.edtScript);
      // The single-space placeholder is what runScript treats as an empty script.
      setScriptInput (" ");
      m_edtScript.setOnLongClickListener (new View.OnLongClickListener()
        { @Override
          public boolean onLongClick (View v)
            { m_edtScript.handleLongClick (m_edtScript.getTouchX(), m_edtScript.getTouchY());
              // Returning false lets the default long-click handling run after the editor has
              // handled the touch point.
              return false;
            }
        }
      );
      try 
      { m_UndoRedo = new SigmaUndoRedo (m_edtScript);
        sharedPrefer = getSharedPreferences ("Comet", 0);
        // Undo history is restored from the same preferences file the rest of the window uses.
        m_UndoRedo.restoreState (sharedPrefer);
      } catch (Throwable thr00) { }

// Bas.
      m_edtScriptOutput = (ScriptOutput)findViewById (R.id.edtScriptOutput);
      m_edtScriptOutput.setText ("");
      m_edtScriptOutput.setOnFocusChangeListener (this);
      m_edtScriptOutput.setOnLongClickListener (this);
      setThemeOutput();
    } catch (Throwable e) { }
  } // updateMainView

} // ScriptWindow
