/*
 * Application subclass that, when the process starts, records its private files directory and a
 * "tmp" subdirectory in static fields and deletes loose files in tmp unless a script service is
 * running. Static helpers built on those fields check whether plain paths or content URIs exist,
 * parse numbers with a 0 fallback, size dialogs to their text, show styled toasts and read the
 * package version. APPCONTEXT, APPDIR and TMPDIR are null until onCreate has run, so fileExists,
 * isUriValid and cleanTmpDir depend on it. Numbers shown to the user pass through roundFormat,
 * which calls autoFormat and then postFormat to shorten the digits.
 */
package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

//===================================================================================================
//=== THE OPENSIGMA CLASS ===========================================================================
//===================================================================================================

public class SigmaApp extends Application {
  
  
  
  
  //=== CONSTANTS ===================================================================================
  
  public static final Locale LOCALET = Locale.getDefault ( );
  
  /**
   * Characters that may not appear in a file name: the path separators, control characters,
   * wildcards and quoting or redirection symbols.
   */
  public static final char[  ] ILLEGAL_CHARACTERS = {
        '/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':' };

  /**
   * 1024 * 1024 * 2 = 2,097,152 bytes.
   */
  public static final int FILE_MAXSIZE = 1024 * 1024 * 2;       //2MB
  
  public static final int FILENAME_MAXLENGTH = 255;             //maximum length of file name
  public static final int FILENAME_MAXLENGTH_SHORT = 63;
  public static final int MAXLENGTH = 200;                      //maximum length of fields

  public static final int SIGMAEDIT_MAXLENGTH = MAXLENGTH;

  public static final float FONTSIZE_SMALL = 14;
  public static final float FONTSIZE_MEDIUM = 16;
  
  public static final int MENUCOLOR = Color.rgb (245, 220, 180);

  /**
   * The EXPFORMAT and FLOATFORMAT pair keeps 12 mantissa digits or 20 decimals. autoFormat uses
   * the SHORT pair, with 4 or 8 digits, when asked for shorter output.
   */
  public static final String EXPFORMAT = "%.12e";
  public static final String FLOATFORMAT = "%.20f";
  public static final String EXPFORMAT_SHORT = "%.4e";
  public static final String FLOATFORMAT_SHORT = "%.8f";

  public static final boolean COMET_USE_SOCKET = false;

  public static final String PREFS_FILE = "SigmaPreferences";
  public static final String PREFS_FILENAME = "Comet";
  public static final String PREFS_VERSION = "sigma.version";
  public static final String PREFS_EULA_ACCEPTED = "eula.accepted";
  

  //=== VARIABLES ===================================================================================
  
  private final SigmaParser m_Parser = null;
  /**
   * Set once in onCreate. The static helpers use it where they have no Context of their own, such
   * as the URI check in fileExists and the service check in cleanTmpDir.
   */
  private static Context APPCONTEXT = null;
  /**
   * Canonical path of the private files directory, always ending in "/", so a bare file name can
   * be appended directly, as fileExists does.
   */
  public static String APPDIR = null;
  /**
   * Unlike APPDIR, this has no trailing slash and is only ever opened as a directory.
   */
  public static String TMPDIR = null;
  

  //=== PARSER ======================================================================================
  
  public SigmaParser getParser ( ) {
    return m_Parser;
  }
  

  //=== ANGLE UNIT ==================================================================================
  
  public int getAngleUnit ( ) {
    // Delegates to the parser. Without one, it reports 0.
    if (m_Parser != null) {
      return m_Parser.getAngleUnit ( );
    } else
      return 0;
  }
  
  public void setAngleUnit (int nAngleUnit) {
    if (m_Parser != null) {
      m_Parser.setAngleUnit (nAngleUnit);
    }
  }
  
  //=== STORAGE =====================================================================================
  
  public void putDouble (SharedPreferences.Editor edit, String key, double value) {
    try {
      edit.putString (key, Double.toString (value));
      
    } catch (Throwable ignored) { }
  }
  
  public double getDouble (SharedPreferences preferences, String key, double defaultValue) {
    try {
      // An empty key returns the default without reading the preferences.
      if (key.equals (""))
        return defaultValue;
      
      String strValue = preferences.getString (key, "");
      
      // A stored string that does not parse yields toNumber's fallback 0, not defaultValue.
      if (!strValue.equals ("")) {
        return toNumber (strValue);
        
      } else
        return defaultValue;
      
    } catch (Throwable e) {
      // Reached, for example, on a null key or when the key holds a non-string value, for which
      // getString throws ClassCastException.
      return defaultValue;
    }
  }
  
  
  //=== FILES =======================================================================================
  
  public static boolean isUriValid (Context context, Uri uri) {
    // Any failure counts as invalid, so callers see only true or false.
    try {
      // A script saved in the app's folder (Save private) is a plain path: valid while it exists.
      if (APPDIR != null && uri.toString ( ).startsWith (APPDIR))
        return new File (uri.toString ( )).isFile ( );

      // Only URIs whose permission was persisted count. A URI granted just for the current session
      // is reported invalid.
      List <UriPermission> uriPermissions =
            context.getContentResolver ( ).getPersistedUriPermissions ( );
      
      for (UriPermission permission : uriPermissions) {
        Uri ptUri = permission.getUri ( );
        
        // The match is exact Uri equality, so a child document of a granted tree URI does not
        // match its tree's permission.
        if (ptUri.equals (uri)) {
          return true;
        }
      }
      
      return false;
      
    } catch (Throwable e) {
      return false;
    }
  }
  
  /**
   * Checks run in order: empty name, URI form, path as given, then the bare name under APPDIR.
   */
  public static boolean fileExists (String filename) {
    try {
      if (filename.equals (""))
        return false;

      // A '%' (percent-encoding) or ':' (scheme separator) sends the string down the URI route. A
      // plain path that contains a colon is therefore checked as a URI, never as a file.
      if (filename.contains ("%") || filename.contains (":")) {
        return isUriValid (APPCONTEXT, Uri.parse (filename));
      }

      File file = new File (filename);

      boolean result = file.isFile ( );

      // Only a bare name such as "calc.sgm" gets the second try, as APPDIR + "calc.sgm". A name
      // containing "/" is judged only as given.
      if (!result && !filename.contains ("/")) {
        file = new File (APPDIR + filename);

        result = file.isFile ( );
      }

      return result;

    } catch (Throwable e) {
      return false;
    }
  }
  
  public static boolean dirExists (String dirname) {
    try {
      if (dirname.equals (""))
        return false;
      
      File dir = new File (dirname);
      
      return dir.isDirectory ( );
      
    } catch (Throwable e) {
      return false;
    }
  }
  
  /**
   * Both directory getters return APPDIR, ignore the context, and give null before onCreate has
   * run.
   */
  public static String getMainDirectory (Context context) {
    try {
      return APPDIR;

    } catch (Throwable e) {
      return "";
    }
  }

  public static String getSecondaryDirectory (Context context) {
    try {
      return APPDIR;

    } catch (Throwable e) {
      return "";
    }
  }
  
  public static void cleanTmpDir ( ) {
    try {
      // do not delete a tmp file if the script is running
      if (!ScriptService.isRunning (APPCONTEXT)) {
        File rootDir = new File (TMPDIR);
        // listFiles returns null when TMPDIR is missing or is not a directory. requireNonNull
        // turns that into an exception, which the outer catch swallows, so nothing is deleted.
        File[] listAllFiles = Objects.requireNonNull (rootDir.listFiles ( ));
        
        for (File listAllFile : listAllFiles) {
          // Subdirectories and their contents are left in place. Only plain files at the top level
          // are removed.
          if (!listAllFile.isDirectory ( )) {
            listAllFile.delete ( );
          }
        }
      }
      
    } catch (Throwable ignored) { }
  }
  
  //=== APP STARTED =================================================================================
  
  @Override
  public void onCreate ( ) {
    super.onCreate ( );
    
    try {
      // APPCONTEXT must be set before cleanTmpDir runs, because cleanTmpDir passes it to
      // ScriptService.isRunning.
      APPCONTEXT = getApplicationContext ( );
    
      // The canonical form resolves symbolic links. isUriValid compares a URI's text against this
      // exact prefix.
      APPDIR = APPCONTEXT.getFilesDir ( ).getCanonicalPath ( );

      if (!APPDIR.endsWith ("/"))
        APPDIR += "/";

      // The tmp directory is not created here. If it does not exist, cleanTmpDir does nothing.
      TMPDIR = APPDIR + "tmp";

      // If an earlier step throws, this call is skipped and the later static fields stay null.
      cleanTmpDir ( );

    } catch (Throwable ignored) { }
  }
  
  
  //=== APP TERMINATED ==============================================================================
  
  @Override
  public void onTerminate ( ) {
    super.onTerminate ( );
  }

  
  //=== NUMBERS =====================================================================================
  
  public static boolean isNumber (String value) {
    // Double.parseDouble also accepts surrounding whitespace, "NaN", "Infinity", hexadecimal
    // floats and a trailing 'd' or 'f', so all of these count as numbers. A null value throws and
    // gives false.
    try {
      Double.parseDouble (value);
      
      return true;
      
    } catch (Throwable e) {
      return false;
    }
  }
  
  public static double toNumber (String value) {
    try {
      return Double.parseDouble (value);

    } catch (Throwable e) {
      // A failed parse and the text "0" both give 0; use isNumber to tell them apart.
      return 0;
    }
  }

  public static boolean isInteger (String value) {
    try {
      Integer.parseInt (value);

      return true;

    } catch (Throwable e) {
      return false;
    }
  }

  public static int toInteger (String value) {
    try {
      return Integer.parseInt (value);

    } catch (Throwable e) {
      return 0;
    }
  }
  
  /**
   * For example, ("ff", 16) gives 255. A bad digit or an out-of-range radix throws and gives 0.
   */
  public static int toInteger (String value, int radix) {
    try {
      return Integer.parseInt (value, radix);

    } catch (Throwable e) {
      return 0;
    }
  }

  //=== SEPARATOR ===================================================================================

  public static boolean isSeparator (char ch){
    // '.' and '_' are not separators, so "1.5" stays one token. '+' and '-' are separators, so
    // "2e-3" splits at the minus sign.
    return " \t\r\n\b+-*/^=%,;()[]{}!<>~&|:".indexOf (ch) != -1;
  }


  //=== DIALOG WIDTH ================================================================================
  
  public static int calcDialogWidth (TextView txtMessageBox) {
    // Callers get ViewGroup.LayoutParams.WRAP_CONTENT on any failure.
    int result = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    // The width is measured as the widest text line, clamped to 32..512 dp, widened by 4 dp, and
    // capped at the screen width.
    try {
      WindowManager wm = (WindowManager) txtMessageBox.getContext ( ).
          getSystemService (Context.WINDOW_SERVICE);
      
      DisplayMetrics dispMetrics = new DisplayMetrics ( );
      
      wm.getDefaultDisplay ( ).getMetrics (dispMetrics);
      
      int displayWidth = dispMetrics.widthPixels;
      // The screen width used for the final cap is never below 320 px.
      if (displayWidth < 320) displayWidth = 320;

      TextPaint textPaint = txtMessageBox.getPaint ( );
      String strMessage = txtMessageBox.getText ( ).toString ( );

      float messageWidth = 0;
      
      // split drops trailing empty strings, so only a message made entirely of newlines yields
      // length 0 and falls through to the else branch.
      if (strMessage.split ("\n").length > 0) {
        float maxWidth = 0;
        
        for (String line : strMessage.split ("\n")) {
          // The five extra 'W' glyphs add a margin to each measured line.
          float width = textPaint.measureText (line + "WWWWW");
          if (width > maxWidth) maxWidth = width;
        }
        
        messageWidth = maxWidth;
        
      } else
        messageWidth = textPaint.measureText (strMessage + "WWWWW");
      
      if (messageWidth <= 0)
        messageWidth = 0;
      
      float messageWidthPx = messageWidth;
      float minWidthDp = 32; //32dp
      float maxWidthDp = 512; //512dp

      float minWidth = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, minWidthDp,
          txtMessageBox.getResources ( ).getDisplayMetrics ( ));

      float maxWidth = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, maxWidthDp,
          txtMessageBox.getResources ( ).getDisplayMetrics ( ));

      // For example, at density 2.0 the clamp range is 64..1024 px and the added margin is 8 px. A
      // 300 px message becomes 308 px, unless the screen is narrower than that.
      if (messageWidthPx < minWidth) {
        messageWidthPx = minWidth;

      } else if (messageWidthPx > maxWidth)
        messageWidthPx = maxWidth;

      messageWidthPx += TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 4,
          txtMessageBox.getResources ( ).getDisplayMetrics ( ));

      if (messageWidthPx > displayWidth)
        messageWidthPx = displayWidth;

      // The cast truncates, whereas the button overload rounds up with Math.ceil.
      result = (int) (messageWidthPx);
      
    } catch (Throwable e) {
      result = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    return result;
  }
  
  
  public static int calcDialogWidth (TextView txtMessageBox, Button button1, Button button2) {
    // Only button1 is required; a null button1 throws inside the overload, which then returns
    // WRAP_CONTENT.
    return calcDialogWidth (txtMessageBox, button1, button2, null);
  }
  
  
  /**
   * Each button is sized as its text plus two 'W' glyphs plus 16 dp. The widest is multiplied by
   * the button count, so the row fits buttons of equal width. The message can then only widen the
   * panel.
   */
  public static int calcDialogWidth (TextView txtMessageBox,
      Button button1, Button button2, Button button3) {

    int result = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    try {
      WindowManager wm = (WindowManager) txtMessageBox.getContext ( ).
          getSystemService (Context.WINDOW_SERVICE);

      DisplayMetrics dispMetrics = new DisplayMetrics ( );

      wm.getDefaultDisplay ( ).getMetrics (dispMetrics);
      
      int displayWidth = dispMetrics.widthPixels;
      if (displayWidth < 320) displayWidth = 320;
      
      TextPaint txtpnt1 = button1.getPaint ( );
      
      float wb1 = txtpnt1.measureText ("WW") +
          txtpnt1.measureText (button1.getText ( ).toString ( )) +
          TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 16,
              button1.getResources ( ).getDisplayMetrics ( )); //16dp padding
      
      float maxWidth = wb1;
      
      float nButtons = 1;
      
      if (button2 != null) {
        TextPaint txtpnt2 = button2.getPaint ( );
        
        float wb2 = txtpnt2.measureText ("WW") +
            txtpnt2.measureText (button2.getText ( ).toString ( )) +
            TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 16,
                button2.getResources ( ).getDisplayMetrics ( )); //16dp padding
        
        if (maxWidth < wb2) maxWidth = wb2;
        
        ++nButtons;
      }
      
      if (button3 != null) {
        TextPaint txtpnt3 = button3.getPaint ( );
        
        float wb3 = txtpnt3.measureText ("WW") +
            txtpnt3.measureText (button3.getText ( ).toString ( )) +
            TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 16,
                button3.getResources ( ).getDisplayMetrics ( )); //16dp padding
        
        if (maxWidth < wb3) maxWidth = wb3;
        
        ++nButtons;
      }
      
      // For example, with two buttons whose widest is 150 px, the row needs 300 px.
      float panelWidth = maxWidth * nButtons;
      
      TextPaint textPaint = txtMessageBox.getPaint ( );
      String strMessage = txtMessageBox.getText ( ).toString ( );

      float messageWidth = 0;
      
      // Here a single-line message takes the else branch, while the TextView-only overload tests >
      // 0.
      if (strMessage.split ("\n").length > 1) {
        float maxWidthLines = 0;
        
        for (String line : strMessage.split ("\n")) {
          float width = textPaint.measureText (line + "WWWW");
          if (width > maxWidthLines) maxWidthLines = width;
        }
        
        messageWidth = maxWidthLines;
        
      } else {
        float width = textPaint.measureText (strMessage + "WWWW");
        // A one-line message counts only if it is wider than the widest single button. Otherwise
        // messageWidth stays 0 and the button row decides.
        if (width > maxWidth) messageWidth = width;
      }
      
      if (messageWidth > panelWidth)
        panelWidth = messageWidth;
      
      float panelWidthPx = panelWidth;
      float minWidthDp = 32; //32dp
      float maxWidthDp = 512; //512dp

      float minWidth = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, minWidthDp,
          txtMessageBox.getResources ( ).getDisplayMetrics ( ));

      float maxWidth1 = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, maxWidthDp,
          txtMessageBox.getResources ( ).getDisplayMetrics ( ));

      if (panelWidthPx < minWidth) {
        panelWidthPx = minWidth;

      } else if (panelWidthPx > maxWidth1)
        panelWidthPx = maxWidth1;

      panelWidthPx += TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 4,
          txtMessageBox.getResources ( ).getDisplayMetrics ( ));
      
      if (panelWidthPx > displayWidth)
        panelWidthPx = displayWidth;

      // The result is rounded up, so the last fractional pixel of text is not clipped.
      result = (int) Math.ceil (panelWidthPx);
      
    } catch (Throwable e) {
      result = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    return result;
  }
  
  /**
   * The width is taken from the widest list item's text, then goes through the same 32..512 dp
   * clamp, 4 dp margin and screen-width cap. An empty adapter leaves the 32 dp minimum; a null
   * adapter throws and gives WRAP_CONTENT.
   */
  public static int calcDialogWidth (ListView lstBox) {
    int result = ViewGroup.LayoutParams.WRAP_CONTENT;
    
    try {
      WindowManager wm = (WindowManager) lstBox.getContext ( ).
          getSystemService (Context.WINDOW_SERVICE);

      DisplayMetrics dispMetrics = new DisplayMetrics ( );

      wm.getDefaultDisplay ( ).getMetrics (dispMetrics);
      
      int displayWidth = dispMetrics.widthPixels;
      if (displayWidth < 320) displayWidth = 320;
      
      float maxWidth = 0;
      
      for (int i=0; i<lstBox.getAdapter ( ).getCount ( ); ++i) {
        // With no recycled view, getView builds a new view for every item. The adapter must return
        // a TextView, or the cast throws and WRAP_CONTENT is returned.
        TextView txtItem = (TextView) lstBox.getAdapter ( ).
            getView (i, null, null);
        
        TextPaint textPaint = txtItem.getPaint ( );
        
        // The first item sets a floor of seven 'W' glyphs in that item's paint.
        if (i == 0)
          maxWidth = textPaint.measureText ("WWWWWWW");
        
        float width = 0;
        String[] lines =  txtItem.getText ( ).toString ( ).split ("\n");
        
        // An item of exactly two lines is measured line by line, and the wider line counts. Any
        // other item is measured as one string, newlines included.
        if (lines != null && lines.length == 2) {
          width = textPaint.measureText (lines[0] + "WW");
          if (width > maxWidth) maxWidth = width;

          width = textPaint.measureText (lines[1] + "WW");

        } else
          width = textPaint.measureText (txtItem.getText ( ).toString ( ) + "WW");
        
        if (width > maxWidth) maxWidth = width;
      }
      
      float maxWidthPx = maxWidth;
      float minWidthDp = 32; //32dp
      float maxWidthDp = 512; //512dp

      float minWidth = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, minWidthDp,
          lstBox.getResources ( ).getDisplayMetrics ( ));

      float maxWidth1 = TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, maxWidthDp,
          lstBox.getResources ( ).getDisplayMetrics ( ));

      if (maxWidthPx < minWidth) {
        maxWidthPx = minWidth;

      } else if (maxWidthPx > maxWidth1)
        maxWidthPx = maxWidth1;

      maxWidthPx += TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 4,
          lstBox.getResources ( ).getDisplayMetrics ( ));

      if (maxWidthPx > displayWidth)
        maxWidthPx = displayWidth;

      result = (int)(maxWidthPx);
      
    } catch (Throwable e) {
      result = ViewGroup.LayoutParams.WRAP_CONTENT;
    }
    
    return result;
  }
  
  
  //=== MESSAGES ====================================================================================
  
  public static void showMessage (Activity actv, String text) {
    showMessage (actv, text, true, false);
  }
  
  public static void showMessage (Activity actv, String text, boolean isLong) {
    showMessage (actv, text, isLong, false);
  }
  
  public static void showMessage (Activity actv, String text, boolean isLong,
      boolean isWarning) {
    
    showMessage (actv, text, isLong, isWarning, Gravity.CENTER);
  }

  /**
   * The shorter overloads default to a long, non-warning, centred toast.
   */
  public static void showMessage (Activity actv, String text, boolean isLong,
      boolean isWarning, int gravity) {

    try {
      // Index 0 is the normal text colour and index 1 the warning colour, chosen by isWarning.
      int[] colors = { actv.getColor (R.color.textcolor),
                       actv.getColor (R.color.warncolor)};
      
      // The toast uses the app's own layout instead of the system toast style. Its text view
      // R.id.txtToast receives the message.
      View layout = actv.getLayoutInflater ( ).
          inflate (R.layout.toast, actv.findViewById (R.id.layoutToast));
      
      TextView txtToast = layout.findViewById (R.id.txtToast);
      
      txtToast.setSingleLine (false);
      txtToast.setSingleLine (false);

      txtToast.setTextColor (!isWarning ? colors [0] : colors [1]);

      txtToast.setText (text);
      
      Toast toast = new Toast (actv);
      toast.setDuration (isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
      toast.setView (layout);
      // The gravity positions the toast with no x or y offset.
      toast.setGravity (gravity, 0, 0);
      
      toast.show ( );
      
    } catch (Throwable ignored) { }
  }


  //=== LOCALE ======================================================================================

  public static Locale getSystemLocale (Configuration config) {
    try {
      // The first entry in the configuration's list is the user's top-priority locale. Any failure
      // gives null, so callers must handle null.
      return config.getLocales ( ).get (0);

    } catch (Throwable e) {
      return null;
    }
  }

  public static void copyToClibboard (Context context, String text) {
    try {
      // The clip's label is the app name. Failures are swallowed, so nothing reports whether the
      // copy happened.
      ClipboardManager clipboard = (ClipboardManager) context.getSystemService (CLIPBOARD_SERVICE);
      ClipData clip = ClipData.newPlainText (context.getResources ( ).getString (
            R.string.strAppName), text);
      clipboard.setPrimaryClip (clip);

    } catch (Throwable ignored) { }
  }

  public static long getVersion (Activity actv) {
    // 127 is returned when the package lookup fails.
    long version = 127;

    try {
      PackageInfo pinfo = actv.getPackageManager ( ).getPackageInfo (actv.getPackageName ( ), 0);

      // On API 28 and later, or the P preview, the long version code replaces the deprecated
      // versionCode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || "P".equals (Build.VERSION.CODENAME))
        version = pinfo.getLongVersionCode ( );
      else
        version = pinfo.versionCode;

    } catch (Throwable ignored) { }

    return version;
  }


  //=== FORMATING ===================================================================================

  public static String postFormat (String value) {
    //0,5 -> 0.5
    String result = value.replaceAll (",", ".");

    int len = result.length ( );

    //max 100 chars or min 2 chars
    if (len < 2 || len > 100)
      return result;

    // "-Infinity" must be tested before "Infinity", because the plain test would also match the
    // negative text.
    if (result.contains ("-Infinity") || result.contains ("-#INF")) {
      result = "-\u221e";

      return result;
    }

    if (result.contains ("Infinity") || result.contains ("#INF")) {
      result = "\u221e";

      return result;
    }

    // NaN forms are returned unchanged, apart from the comma replacement already made.
    if (result.contains ("NaN") || result.contains ("#NAN") || result.contains ("#IND")) {
      return result;
    }

    int mode = -1; //1: exponent found, 0: decimal point found
    int ePos = -1;

    // The last 'e' or 'E' at index 1 or later marks the exponent. An 'e' at index 0 is not taken
    // as one.
    for (int i=len-1; i >= 0; --i) {
      if (result.charAt (i) == 'e' || result.charAt (i) == 'E') {
        if (i >= 1) {
          ePos = i;
          mode = 1;

          break;
        }
      }
    }

    // A decimal point is looked for only when there is no exponent, so "5e05" still takes the
    // exponent route.
    if (mode == -1) {
      for (int i=len-1; i >= 0; --i) {
        if (result.charAt (i) == '.') {
          mode = 0;

          break;
        }
      }
    }

    if (mode == -1)
      return result;

    //no exponent: drop trailing zeros and the decimal point
    if (mode == 0) {
      // Trailing zeros are skipped. If the decimal point is reached, it is dropped too. For
      // example, "12.3400" gives "12.34", and "5.000" reaches '.' at index 1, so ePos is 0 and the
      // result is "5".
      for (int i=len-1; i >= 0; --i) {
        if (result.charAt (i) == '0') {
          continue;

        } else if (result.charAt (i) == '.') {
          ePos = i - 1;

          break;

        } else {
          ePos = i;

          break;
        }
      }

      int endPos = ePos + 1;

      // When the point is the first character, as in ".000", endPos is 0 and the text is returned
      // unchanged.
      if (endPos > 0) {
        try {
          result = result.substring (0, endPos);

        } catch (Throwable ignored) { }
      }

      return result;
    }

    // Java's %e writes a sign and at least two exponent digits, such as "e+05". This block
    // rebuilds it in the shortest form, for example E5 or E-7.
    StringBuilder sbExpo = new StringBuilder ( );

    sbExpo.append ('E');

    String expo = result.substring (ePos);

    int expoLen = expo.length ( );

    if (expoLen == 3) {
      //e.g. e05 -> E5
      if (result.charAt (ePos + 1) == '0')
        sbExpo.append (result.charAt (ePos + 2));

    } else if (expoLen == 4 || expoLen == 5) {
      // A sign followed by a leading zero, as in "e+05" or "e-005", is shortened. A '+' sign is
      // dropped and a '-' sign kept. An exponent of all zeros, such as "e+00", appends nothing.
      if ((result.charAt (ePos + 1) == '+'  || result.charAt (ePos + 1) == '-') &&
          result.charAt (ePos + 2) == '0') {

        if (expoLen == 4) {
          //e.g. e-05 -> E-5, e+05 -> E5
          if (result.charAt (ePos + 3) != '0') {
            if (result.charAt (ePos + 1) == '-') {
              sbExpo.append ('-');
            }

            sbExpo.append (result.charAt (ePos + 3));
          }

        } else if (result.charAt (ePos + 3) == '0') {
          //e.g. e-005 -> E-5
          if (result.charAt (ePos + 4) != '0') {
            if (result.charAt (ePos + 1) == '-') {
              sbExpo.append ('-');
            }

            sbExpo.append (result.charAt (ePos + 4));
          }

        } else {
          //e.g. e-012 -> E-12
          if (result.charAt (ePos + 1) == '-') {
            sbExpo.append ('-');
          }

          sbExpo.append (result.charAt (ePos + 3));
          sbExpo.append (result.charAt (ePos + 4));
        }

      } else if (result.charAt (ePos + 1) == '0' && result.charAt (ePos + 2) == '0') {
        if (expoLen == 4) {
          //e.g. e003 -> E3
          if (result.charAt (ePos + 3) != '0')
            sbExpo.append (result.charAt (ePos + 3));

        } else {
          //e.g. e0012 -> E12
          sbExpo.append (result.charAt (ePos + 3));
          sbExpo.append (result.charAt (ePos + 4));
        }
      }
    }

    String strExpo = sbExpo.toString ( );

    //keep the original exponent if it could not be shortened
    if (strExpo.equals ("E")) {
      strExpo = result.substring (ePos);
    }

    // Trailing zeros of the mantissa are removed, and its point with them if only zeros followed
    // it. For example, "1.234500000000e+05" gives "1.2345" + "E5" = "1.2345E5".
    for (int i=ePos-1; i >= 0; --i) {
      if (result.charAt (i) == '0') {
        continue;

      } else if (result.charAt (i) == '.') {
        ePos = i - 1;

        break;

      } else {
        ePos = i;

        break;
      }
    }

    try {
      // If ePos ends at -1 because the mantissa is only "." or zeros, substring(0, 0) leaves just
      // the exponent.
      result = result.substring (0, ePos + 1) + strExpo;

    } catch (Throwable ignored) { }

    return result;
  }

  public static String autoFormat (double value) {
    return autoFormat (value, false);
  }

  /**
   * Magnitudes from limitFlo to limitExp, 1e-10..1e10 or 1e-6..1e6 when shorter, use fixed-point
   * notation. Zero gives "0", and everything else gives scientific notation. NaN fails every
   * comparison, so it lands in the scientific branch, and Formatter writes it as "NaN".
   */
  public static String autoFormat (double value, boolean shorter) {
    String result;

    double aValue = Math.abs (value);

    double limitFlo = shorter ? 1e-6 : 1e-10;
    double limitExp = shorter ? 1e6 : 1e10;

    String formatFloat = shorter ? FLOATFORMAT_SHORT : FLOATFORMAT;
    String formatExp = shorter ? EXPFORMAT_SHORT : EXPFORMAT;

    Formatter formatter = new Formatter ( );

    String sValue = "";

    if (aValue >= limitFlo && aValue <= limitExp) {
      // Locale.ROOT always writes '.' as the decimal point. Trailing zeros are kept here; for
      // example, 0.5 gives "0.50000000000000000000". Only roundFormat strips them, through
      // postFormat.
      formatter.format (Locale.ROOT, formatFloat, value);

      sValue = formatter.toString ( );

    } else if (aValue == 0){
      sValue = "0";

    } else {
      // An infinite value also takes this branch. Its "Infinity" text is then replaced with the ∞
      // sign below.
      formatter.format (Locale.ROOT, formatExp, value);

      sValue = formatter.toString ( );
    }

    formatter.close ( );

    result = sValue;

    //0,5 -> 0.5
    result = result.replaceAll (",", ".");

    int len = result.length ( );

    //max 100 chars or min 2 chars
    if (len < 2 || len > 100)
      return result;

    if (result.contains ("-Infinity") || result.contains ("-#INF")) {
      result = "-\u221e";

      return result;
    }

    if (result.contains ("Infinity") || result.contains ("#INF")) {
      result = "\u221e";

      return result;
    }

    if (result.contains ("NaN") || result.contains ("#NAN") || result.contains ("#IND")) {
      return result;
    }

    return result;
  }

  /**
   * precision matters only in the near-zero test below. roundFormat(value) passes 0, which
   * switches that test off.
   */
  public static String roundFormat (double value, double precision) {
    if (value == 0) return "0";

    String result = "";

    //integral values within int range are printed as integers
    if (Math.floor (Math.abs (value)) == value && value <= Integer.MAX_VALUE) {
      // A negative integral value fails the floor test, because the floored absolute value is
      // positive. So -3.0 is not printed here and goes through autoFormat instead. For example,
      // 42.0 gives "42".
      return String.format (Locale.ROOT, "%d", (int) value);
    }

    result = autoFormat (value);

    // With a precision above 1e-9, any magnitude below 1e-12 prints as "0".
    if (precision > 1e-9 && Math.abs (value) < 1e-12)
      return "0";

    // The 20-decimal fixed format makes nearly every result longer than six characters. The value
    // is then reformatted with 3, 4 or 5 decimals by magnitude band, or "%.3e" outside them. For
    // example, 3.14159 gives "3.142", and 0.005 falls in the 4-decimal band as "0.0050".
    if (result.length ( ) > 6) {
      double avalue = 0;

      if (value < 0) {
        avalue = Math.abs (value);

        if (avalue > 0.01 && avalue < 100) {
          result = String.format (Locale.ROOT, "%.3f", value);

        } else if (avalue > 0.001 && avalue < 1000) {
          result = String.format (Locale.ROOT, "%.4f", value);

        } else if (avalue > 0.0001 && avalue < 10000) {
          result = String.format (Locale.ROOT, "%.5f", value);

        } else
          result = String.format (Locale.ROOT, "%.3e", value);

      } else if (value > 0) {
        if (value > 0.01 && value < 100) {
          result = String.format (Locale.ROOT, "%.3f", value);

        } else if (value > 0.001 && value < 1000) {
          result = String.format (Locale.ROOT, "%.4f", value);

        } else if (value > 0.0001 && value < 10000) {
          result = String.format (Locale.ROOT, "%.5f", value);

        } else
          result = String.format (Locale.ROOT, "%.3e", value);
      }
    }

    result = result.replaceAll (",", ".");

    int len = result.length ( );

    int start = 0;

    int sep = -1;

    // If only zeros follow the decimal point, the point and the zeros are cut. For example,
    // 2.0000001 formats as "2.000" and becomes "2". Otherwise sep stays -1 and the text is kept.
    for (int i=len - 1; i >= 0; --i) {
      if (result.charAt (i) == '0')
        continue;

      if (result.charAt (i) == '.')
        sep = i;

      break;
    }

    try {
      if (sep > 0 && sep < len)
        result = result.substring (start, sep);

    } catch (Throwable e) {
      return result;
    }

    try {
      // postFormat removes any remaining trailing zeros and shortens the exponent. For example,
      // 1.5e-7 formats as "1.500e-07" and becomes "1.5E-7", and "0.0050" becomes "0.005".
      result = SigmaApp.postFormat (result);

    } catch (Throwable e) {
      return "";
    }

    return result;
  }

  /**
   * A precision of 0 leaves values with a magnitude below 1e-12 in scientific notation instead of
   * printing them as "0".
   */
  public static String roundFormat (double value) {
    return roundFormat (value, 0);
  }
}

//===================================================================================================
//===================================================================================================
//===================================================================================================
