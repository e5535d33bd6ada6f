/*
 * Implements a script editor view on top of EditText. It colours keywords, numbers, strings and
 * comments with foreground spans, and behind the text it draws a line-number margin, grid lines,
 * an active-line band, an error-line band and an optional custom cursor. It handles the Enter and
 * Delete keys by rewriting the text itself. Both constructors run resetData, which builds the
 * drawing objects, restores the highlight and theme choices from shared preferences and installs
 * the key, text-change and touch listeners. Colouring covers only the lines on screen, so it is
 * redone after scrolling, resizing, theme changes and typed separators. The drawing helpers share
 * m_Paint and the three Rect fields, which onDraw refills on every pass.
 */
package cc.sidi.SigmaScript;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Layout lines are treated as text lines throughout: line numbers, the error line and the
 * block-comment search all index layout lines. resetData turns on horizontal scrolling, so long
 * lines do not wrap into extra layout lines.
 */
public class ScriptEdit extends EditText
{
    /**
     * Number of rows in KEYWORD_CORE, which is also the longest keyword length it can hold.
     * isKeywordCore rejects longer words before indexing the table, so a longer keyword needs a
     * new row and a larger size here.
     */
    public static final int    KEYWORD_CORE_SIZE = 8;
    /**
     * Row count of KEYWORD_EXT, used the same way by isKeywordExt. If it exceeds the real row
     * count, a word of the extra length indexes past the table, and the lookup ends in the catch
     * and returns false.
     */
    public static final int    KEYWORD_EXT_SIZE = 10;
    /**
     * Row count of KEYWORD_LIB for isKeywordLib; 14 is the length of collectgarbage, the longest
     * entry.
     */
    public static final int    KEYWORD_LIB_SIZE = 14;

    // keywords grouped by length: row n holds the words of n + 1 characters
    public static final //
            String[][] KEYWORD_CORE =               { { "" }
            , { "if" , "do" , "or" }
            , { "for" , "nil" , "not" , "end" , "and" }
            , { "then" , "else" }
            , { "local" , "until" , "while" }
            , { "elseif" , "repeat" , "return" }
            , { "" }
            , { "function" }
            };

    /**
     * Library names, indexed by word length like KEYWORD_CORE. A row with no words of its length
     * keeps a single placeholder entry, so every later row stays at index length - 1.
     */
    public static final //
            String[][] KEYWORD_LIB =                { { "" }
            , { "os" , "io" }
            , { "" }
            , { "file" , "type" , "next" , "load" , "read" }
            , { "table" , "debug" , "pairs" , "pcall" , "print" , "error" , "write" }
            , { "string" , "unpack" , "xpcall" , "rawget" , "rawset" , "select" , "module" , "assert" , "dofile" , "ipairs" }
            , { "package" , "require" , "setfenv" , "getfenv" }
            , { "loadfile" , "tonumber" , "tostring" , "rawequal" }
            , { "coroutine" }
            , { "loadstring" }
            , { "" }
            , { "setmetatable" , "getmetatable" }
            , { "" }
            , { "collectgarbage" }
            };

    /**
     * Extra names, indexed the same way. highlightSyntax tests keywords only for words of two or
     * more characters and checks single characters as numbers alone, so the one-character first
     * row is matched only when isKeywordExt is given a single character directly.
     */
    public static final //
            String[][] KEYWORD_EXT=                 { { "q" , "h" , "c" }
            , { "pi" , "na" , "me" }
            , { "abs" , "cos" , "deg" , "exp" , "log" , "max" , "min" , "pow" , "rad" , "sin" , "tan" , "kbt" , "erf" , "cls" , "tic" , "toc" }
            , { "lwin" , "math" , "acos" , "asin" , "atan" , "ceil" , "cosh" , "fmod" , "huge" , "modf" , "sinh" , "sqrt" , "tanh" , "eps0" , "erfc" , "exp2" , "logb" , "cbrt" , "rint" }
            , { "stats" , "droid" , "lmath" , "atan2" , "floor" , "frexp" , "ldexp" , "hypot" , "trunc" , "round" , "isnan" , "isinf" , "gauss" , "asinh" , "acosh" , "atanh", "sleep" }
            , { "random" , "lgamma" , "tgamma" }
            , { "lorentz" }
            , { "isnormal" }
            , { "" }
            , { "randomseed" }
            };


    /**
     * Light-theme span colours. highlightSyntax picks the light or dark constant from getTheme
     * each time it creates a span, so existing text is recoloured only by a new highlighting pass.
     */
    private static final int THEMELIGHT_COLOR_KEYWORD_CORE = Color.rgb(20, 50, 240);
    private static final int THEMELIGHT_COLOR_KEYWORD_LIB  = Color.rgb(100, 60, 240);
    private static final int THEMELIGHT_COLOR_KEYWORD_EXT  = Color.rgb(60, 40, 210);
    private static final int THEMELIGHT_COLOR_COMMENT      = Color.rgb(100, 150, 80);
    private static final int THEMELIGHT_COLOR_STRING       = Color.rgb(180, 110, 170);
    private static final int THEMELIGHT_COLOR_NUMBER       = Color.rgb(70, 160, 170);
    /**
     * Colour that highlightSyntax gives to a string whose closing quote is missing on its line; it
     * is public, unlike the other span colours.
     */
    public  static final int THEMELIGHT_COLOR_ERROR        = Color.rgb(180, 0, 0);

    /**
     * Dark-theme counterparts of the light span colours, chosen whenever getTheme returns DARK.
     */
    private static final int THEMEDARK_COLOR_KEYWORD_CORE  = Color.rgb(170, 200, 255);
    private static final int THEMEDARK_COLOR_KEYWORD_LIB   = Color.rgb(190, 170, 255);
    private static final int THEMEDARK_COLOR_KEYWORD_EXT   = Color.rgb(140, 170, 255);
    private static final int THEMEDARK_COLOR_COMMENT       = Color.rgb(160, 200, 150);
    private static final int THEMEDARK_COLOR_STRING        = Color.rgb(230, 180, 220);
    private static final int THEMEDARK_COLOR_NUMBER        = Color.rgb(160, 230, 230);
    public  static final int THEMEDARK_COLOR_ERROR         = Color.rgb(255, 160, 160);

    /**
     * Light-theme colours for the margin band, the line numbers and the background bands that
     * onDraw paints under the cursor row and the error row.
     */
    private static final int THEMELIGHT_COLOR_MARGIN       = Color.rgb(212, 222, 232);
    private static final int THEMELIGHT_COLOR_LINENUM      = Color.rgb(92, 142, 182);
    private static final int THEMELIGHT_COLOR_LINENUMACTIVE = Color.rgb(12, 92, 152);
    private static final int THEMELIGHT_COLOR_LINENUMERROR  = Color.rgb(192, 56, 38);
    private static final int THEMELIGHT_COLOR_ACTIVELINE    = Color.rgb(208, 226, 242);
    private static final int THEMELIGHT_COLOR_ERRORLINE     = Color.rgb(240, 210, 210);

    /**
     * Dark-theme margin and band colours. All three line-number colours are equal here, so in the
     * dark theme the active row and the error row differ only by their band.
     */
    private static final int THEMEDARK_COLOR_MARGIN         = Color.rgb(82, 98, 106);
    private static final int THEMEDARK_COLOR_LINENUM        = Color.rgb(224, 233, 238);
    private static final int THEMEDARK_COLOR_LINENUMACTIVE  = Color.rgb(224, 233, 238);
    private static final int THEMEDARK_COLOR_LINENUMERROR   = Color.rgb(224, 233, 238);
    private static final int THEMEDARK_COLOR_ACTIVELINE     = Color.rgb(40, 80, 110);
    private static final int THEMEDARK_COLOR_ERRORLINE      = Color.rgb(120, 70, 70);

    /**
     * Text size in scaled pixels (sp). setFontSize keeps it within the range that ScriptWindow
     * defines, and line numbers are drawn 2 sp smaller.
     */
    private float     m_fFontSize = 14;
    /**
     * Zero-based layout line of the last reported error, or -1 for none. onDraw compares it with
     * row indexes, highlightErr moves the cursor there, and setContent resets it.
     */
    private int       m_iErrLine = -1;

    private boolean   m_bShowLinesNumber = true;
    private boolean   m_bShowGrid = true;
    /**
     * When false, the platform cursor is hidden and drawCursor paints its own line instead while
     * the view has focus.
     */
    private boolean   m_bShowCursor = true;
    /**
     * Cleared by reinitUI and onSizeChanged. The next onDraw sets it again and, once per clearing,
     * either runs highlightSyntax or strips all colour spans.
     */
    private boolean   m_bInitialized = false;
    /**
     * Set on every text change by the text watcher; setModified reflects it in the title colour of
     * the hosting window.
     */
    private boolean   m_bIsModified = false;

    private Rect      m_RectBounds = null;
    /**
     * Drawing rectangle of the view, scroll offset included, refreshed by onDraw on each pass.
     * drawCursor uses it for clamping when line numbers are off.
     */
    private Rect      m_RectDraw = null;
    /**
     * Bounds of the row being painted. onDraw refills it for each row and hands it to drawCursor
     * for the cursor's top and bottom.
     */
    private Rect      m_RectLine = null;
    /**
     * onDraw and setShowLinesNumber each copy the view's text paint into it before use. drawCursor
     * relies on the copy already made by onDraw in the same pass.
     */
    private Paint     m_Paint = null;
    private float     m_fTouchX = 0;
    /**
     * Last touch position in view coordinates. The touch listener, onTouchEvent and the double-tap
     * handler write it before the word under it is selected.
     */
    private float     m_fTouchY = 0;

    /**
     * Spans made by the latest highlighting pass, one list per category. Each pass removes every
     * ForegroundColorSpan from the text and then clears the lists, so the lists never hold spans
     * from more than one pass.
     */
    private final ArrayList<ForegroundColorSpan>  m_arrColorKeywordCore = new ArrayList<>();
    private final ArrayList<ForegroundColorSpan>  m_arrColorKeywordLib  = new ArrayList<>();
    private final ArrayList<ForegroundColorSpan>  m_arrColorKeywordExt  = new ArrayList<>();
    private final ArrayList<ForegroundColorSpan>  m_arrColorComment     = new ArrayList<>();
    private final ArrayList<ForegroundColorSpan>  m_arrColorString      = new ArrayList<>();
    private final ArrayList<ForegroundColorSpan>  m_arrColorNumber      = new ArrayList<>();
    private final ArrayList<ForegroundColorSpan>  m_arrColorError       = new ArrayList<>();

    /**
     * Built in a field initializer, which runs after the EditText constructor returns, so
     * getContext is already set. The touch listener feeds it every touch event.
     */
    final GestureDetector     m_GestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener()
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            try
            {
                // Records the tap position and selects the word under it. Returning false means
                // the detector does not report the double tap as handled on this handler's
                // account.
                setTouchXY(e.getX(), e.getY());
                handleLongClick(getTouchX(), getTouchY());
            }
            catch(Throwable e1)
            {
            }

            return false;
        }
    });

    /**
     * Last character of the most recent text change. onTextChanged records it; afterTextChanged
     * consumes it and resets it to '\0', which means no colouring check is pending.
     */
    private char      m_cLastTyped = '\0';
    /**
     * Replaced in resetData by the stored preference, which defaults to true.
     */
    private boolean   m_bHighlightSyntax = true;
    /**
     * Replaced in resetData by the stored ordinal. With nothing stored, ordinal 0 selects LIGHT
     * rather than this DARK default.
     */
    private EDITORTHEME m_iTheme = EDITORTHEME.DARK;


    public float getTouchX()
    {
        return m_fTouchX;
    }

    public float getTouchY()
    {
        return m_fTouchY;
    }

    public void setTouchXY(float x, float y)
    {
        m_fTouchX = x;
        m_fTouchY = y;
    }


    /**
     * setTheme stores ordinal() and resetData reads values()[ordinal], so reordering or inserting
     * constants changes which theme a saved preference selects.
     */
    public enum EDITORTHEME
    {
        LIGHT,
        DARK,
    }

    public ScriptEdit(Context context)
    {
        super(context);

        resetData();
    }

    /**
     * Constructor used for layout inflation. resetData runs after the superclass has applied the
     * XML attributes, so the typeface, line spacing and IME options it sets replace any given in
     * the layout.
     */
    public ScriptEdit(Context context, AttributeSet as)
    {
        super(context,as);

        resetData();
    }

    public EDITORTHEME getTheme()
    {
        return m_iTheme;
    }

    /**
     * Clearing m_bInitialized before invalidate makes the coming onDraw reapply or strip the
     * colour spans; any exception is dropped.
     */
    public void reinitUI()
    {
        try
        {
            setCursorVisible(m_bShowCursor);
            m_bInitialized = false;
            invalidate();
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Switches the background drawable and text colour and recomputes the margin. When
     * highlighting is on, it recolours the visible text at once. reinitUI then forces one more
     * colouring pass on the next draw.
     */
    public void setTheme(EDITORTHEME t)
    {
        try
        {
            m_iTheme = t;

            SharedPreferences    sharedPrefs = getContext().getSharedPreferences("Comet", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs .edit();

            // Uses the same preferences file and key that resetData reads at start-up. commit
            // blocks until the write finishes, so the ordinal is saved before the view changes.
            editor.putInt("ScriptEditorTheme", getTheme().ordinal());
            editor.commit();

            setBackgroundResource(m_iTheme == EDITORTHEME.LIGHT ? R.drawable.scriptedit_light : R.drawable.scriptedit_dark);
            setTextColor(m_iTheme == EDITORTHEME.LIGHT ? Color.BLACK : Color.LTGRAY);

            // Re-runs the margin sizing with the unchanged flag, so the left padding is recomputed
            // after the appearance change.
            setShowLinesNumber(m_bShowLinesNumber);

            // Span colours are read from the theme when spans are created. Existing spans keep the
            // old theme's colours until this pass replaces them.
            if (getHighlightSyntax())
                highlightSyntax();

            reinitUI();
        }
        catch(Throwable e)
        {
        }
    }

    public boolean getHighlightSyntax()
    {
        return m_bHighlightSyntax;
    }

    public void setHighlightSyntax(boolean b)
    {
        setHighlightSyntax(b, true);
    }

    /**
     * With bSave false the choice lasts only for this view. Either way, reinitUI makes the next
     * draw apply or remove the colouring.
     */
    public void setHighlightSyntax(boolean b, boolean bSave)
    {
        try
        {
            m_bHighlightSyntax = b;

            if (bSave)
            {
                SharedPreferences    sharedPrefs = getContext().getSharedPreferences("Comet", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs .edit();

                editor.putBoolean("ScriptHighlightSyntax", m_bHighlightSyntax);
                editor.commit();
            }

            reinitUI();
        }
        catch(Throwable e)
        {
        }
    }

    public boolean isModified()
    {
        return m_bIsModified;
    }

    /**
     * Stores the flag and tints the title of the hosting ScriptWindow. If the context chain holds
     * no Activity, nothing is tinted. If the host is another Activity type, the cast throws and
     * the catch ignores it.
     */
    public void setModified(boolean bIsModified)
    {
        m_bIsModified = bIsModified;

        try
        {
            ScriptWindow aw = ((ScriptWindow)getActivity());

            if (aw != null)
            {
                if (m_bIsModified)
                    aw.updateTitleColor(aw.getColor(R.color.modified));
                else
                    aw.updateTitleColor(Color.WHITE);
            }
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Sizes the left padding that the line-number margin occupies. The paint is copied from the
     * text paint so the typeface matches, shrunk by 2 sp and measured on "99999", so numbers of up
     * to five digits fit. With the margin off, the left padding is set equal to the right padding.
     * The flag is stored before the try, so it changes even if measuring fails.
     */
    public void setShowLinesNumber(boolean b)
    {
        m_bShowLinesNumber = b;

        try
        {
            m_Paint.set(getPaint());
            m_Paint.setTextAlign(Paint.Align.RIGHT);

            // Example: at the default 14 sp the numbers use 12 sp, converted to pixels with the
            // display's density and font scale.
            float fScaledPxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, m_fFontSize - 2, getResources().getDisplayMetrics());
            m_Paint.setTextSize(fScaledPxSize);

            if (m_bShowLinesNumber)
            {
                m_Paint.getTextBounds("99999", 0, 5, m_RectBounds);
                setPadding(m_RectBounds.width(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
            }
            else
                setPadding(getPaddingRight(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        }
        catch(Throwable e)
        {
        }
    }

    public boolean getShowLinesNumber()
    {
        return m_bShowLinesNumber;
    }

    /**
     * Only stores the flag; grid lines appear or vanish at the next draw.
     */
    public void setShowGrid(boolean b)
    {
        m_bShowGrid = b;
    }

    public boolean getShowGrid()
    {
        return m_bShowGrid;
    }

    /**
     * Also switches the platform cursor. While that cursor is hidden, drawCursor paints a
     * replacement line whenever the view has focus.
     */
    public void setShowCursor(boolean b)
    {
        m_bShowCursor = b;

        setCursorVisible(b);
    }

    public boolean getShowCursor()
    {
        return m_bShowCursor;
    }

    /**
     * Only stores the value. Nothing is redrawn, and the cursor stays where it is until
     * highlightErr runs.
     */
    public void setErrLine(int i)
    {
        m_iErrLine = i;
    }

    public int getErrLine()
    {
        return m_iErrLine;
    }

    /**
     * Replaces the selection with strInput and copies the current line's leading blanks after
     * every newline in it, so a line break keeps the indentation. The text from the end of the
     * replaced range to the end of the document is re-appended, and the whole tail is swapped in
     * by one replace call. Any exception, for instance before the view has a layout, leaves the
     * text as it was.
     */
    public void insertText(String strInput, boolean isAutoIndent)
    {
        try
        {
            String      strText, strOld, strIndent;
            int         iStart, iEnd, iLenOfT, iLen1, iPos, iPosLast, iIndenCnt, iCursorPos;
            int         iLineIndex, iLineStart, iLineEnd;
            boolean     isEmptyLine, bInputCR;

            strText = strInput;

            iStart = getSelectionStart();
            iEnd = getSelectionEnd();

            strOld = getText().toString();
            iLenOfT = strOld.length();

            Layout l = getLayout();

            // The line is taken from the selection start. iLineEnd includes that line's trailing
            // newline, if it has one.
            iLineIndex = l.getLineForOffset(iStart);
            iLineStart = l.getLineStart(iLineIndex);
            iLineEnd   = l.getLineEnd(iLineIndex);

            // False for an empty line, such as the position after a final newline or an empty
            // document; in that case no indentation is copied.
            if (iLineIndex >= 0 && iLineStart >= 0 && iLineStart < iLineEnd)
            {
                String strLastLine = strOld.substring(iLineStart, iLineEnd);
                String strLastLine2 = strLastLine.trim();

                // A line made only of blanks counts as empty.
                isEmptyLine = strLastLine2.equals("") || strLastLine2.equals("\n");

                // Normal case: a line that holds text, or a selection end that is not at the line
                // start.
                if (!isEmptyLine || iEnd != iLineStart)
                {
                    // collect the leading indentation of the current line
                    strIndent = "";
                    iIndenCnt = 0;
                    // Scans from the line start towards the selection end and stops at the first
                    // non-blank character. After 37 blanks the scan stops, which caps the copied
                    // indentation. Example: "    x = 1" with the cursor at the end gives an
                    // indentation of four spaces.
                    for (iPos = iLineStart; iPos < iEnd; iPos++)
                    {
                        char ch = strLastLine.charAt(iPos - iLineStart);
                        if (ch != ' ' && ch != '\t')
                            break;

                        strIndent += ch;
                        iIndenCnt++;
                        if (iIndenCnt > 36)
                            break;
                    }

                    // skip the blanks following the cursor
                    if (iPos == iEnd)
                    {
                        // The cursor sits inside the leading blanks, so the replaced range is
                        // stretched to the first non-blank after it. Example: "    x" with the
                        // cursor at 2 copies two spaces and extends the range to 4. Enter then
                        // yields two spaces, a newline, two spaces and x, with the cursor before
                        // x.
                        for (int iPos2 = iEnd; iPos2 < iLineEnd; iPos2++)
                        {
                            char ch = strLastLine.charAt(iPos2 - iLineStart);
                            if (ch != ' ' && ch != '\t')
                            {
                                iEnd = iPos2;
                                break;
                            }
                        }
                    }
                }
                else
                {
                    // Blank line with the cursor at its start: the range grows to the end of the
                    // line, before its newline, so the line's blanks are replaced and no
                    // indentation is carried.
                    if (iLineEnd > 0 && strOld.charAt(iLineEnd - 1) == '\n')
                        iEnd = iLineEnd - 1;
                    else
                        iEnd = iLineEnd;

                    strIndent = "";
                }
            }
            else
            {
                strIndent = "";
                isEmptyLine = false;
            }

            // Auto-indent newline with no selection: the insertion moves to the end of the current
            // line. iLineEnd stays at the line's end, so that line's own newline falls inside the
            // replaced range and the input supplies the line breaks.
            if (isAutoIndent && strInput.charAt(0) == '\n' && iStart == iEnd)
            {
                if (iLineEnd > 0 && strOld.charAt(iLineEnd - 1) == '\n')
                    iStart = iLineEnd - 1;
                else
                    iStart = iLineEnd;

                // On an empty line the input's leading newline is dropped, so the inserted text
                // starts on that line itself.
                if (isEmptyLine)
                    strText = strInput.substring(1);

                // adjust the preceding indentation
                if (!strIndent.equals(""))
                    strText = strText.replace("\n", "\n" + strIndent);

                iLen1 = strText.length();
                bInputCR = true;
            }
            else
            {
                // Plain insertion: each newline in the input gets the copied indentation after it.
                // The tail is kept from the selection end, so the selection is replaced.
                if (strInput.contains("\n"))
                {
                    // adjust the preceding indentation
                    if (!strIndent.equals(""))
                        strText = strInput.replace("\n", "\n" + strIndent);

                    iLen1 = strText.length();
                    bInputCR = true;
                }
                else
                {
                    iLen1 = strInput.length();
                    bInputCR = false;
                }

                // From here on, iLineEnd marks where the kept tail starts, which is the selection
                // end, possibly stretched.
                iLineEnd = iEnd;
            }

            // drop the trailing blanks of the inserted text
            if (isAutoIndent && bInputCR)
            {
                // Example: input of a newline, end and a newline, with a four-space indentation,
                // gains four spaces after each newline. The four after the last newline are cut,
                // so the following text starts at column 0. Text made only of blanks is left
                // whole.
                iPosLast = iPos = iLen1 - 1;
                for (; iPos >= 0; iPos--)
                {
                    char ch = strText.charAt(iPos);
                    if (ch != ' ' && ch != '\t')
                        break;
                }
                if (iPos >= 0 && iPos < iPosLast)
                {
                    strText = strText.substring(0, iPos + 1);
                    iLen1 = strText.length();
                }
            }

            if (isAutoIndent)
            {
                // Cursor target inside the inserted text: two characters past the last '(' when
                // that sits beyond index 0, else two past the last '='. With neither character
                // present, the offset becomes 1. Without auto-indent, the cursor goes to the end
                // of the insertion.
                if ((iCursorPos = strText.lastIndexOf('(')) < 1)
                    iCursorPos = strText.lastIndexOf('=');
                if (isAutoIndent)
                    iCursorPos += 2;
                else
                    iCursorPos = iLen1;
            }
            else
                iCursorPos = iLen1;

            // Appending the tail lets one replace cover the inserted text and everything after it.
            // The replace takes the first iLen1 plus tail-length characters, which is the whole
            // string.
            strText += strOld.substring(iLineEnd, iLenOfT);

            getText().replace(iStart, iLenOfT, strText, 0, iLen1 + (iLenOfT - iLineEnd));
            // The cursor offset was computed relative to the inserted text, so it is shifted by
            // the absolute start of the change.
            iCursorPos += iStart;

            setSelection(iCursorPos, iCursorPos);
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Builds the drawing objects, restores the highlight and theme preferences, and sets a
     * monospace, non-wrapping font setup before installing the key and text-change listeners. If
     * any step throws, the four drawing objects are set to null. The margin sizing, bands and
     * cursor then fail inside their own catch blocks and are not drawn. The touch listener is
     * installed after the try, so it is present either way.
     */
    public void resetData()
    {
        try
        {
            m_RectBounds = new Rect();
            m_RectDraw = new Rect();
            m_RectLine = new Rect();
            m_Paint = new Paint();

            SharedPreferences sharedPrefs = getContext().getSharedPreferences("Comet", Context.MODE_PRIVATE);
            // Goes through the saving overload, so the value just read is written back; with
            // nothing stored, the default true is written.
            setHighlightSyntax(sharedPrefs.getBoolean("ScriptHighlightSyntax", true));

            setTypeface(Typeface.MONOSPACE);
            // Without wrapping, each text line is exactly one layout line, which is what the line
            // numbers and the error line are compared against.
            setHorizontallyScrolling(true);
            setLineSpacing(0f, 1.1f);
            setImeOptions(EditorInfo.IME_NULL);

            // Only ACTION_DOWN of Enter and Delete is consumed. Every other key event, including
            // the ACTION_UP of those two keys, returns false and reaches the default handling.
            setOnKeyListener(new OnKeyListener()
            {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event)
                {
                    try
                    {
                        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                        {
                            // Plain newline without auto-indent: the selection is replaced, and
                            // the current line's leading blanks follow the break.
                            insertText("\n", false);

                            return true;
                        }
                        else if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL)
                        {
                            int iStart = getSelectionStart(), iEnd = getSelectionEnd();

                            // With the cursor at offset 0 and no selection, the key is consumed
                            // and nothing is deleted.
                            if (iStart < 1 && iEnd == iStart)
                                return true;

                            // Text after the selection end, saved so the single-character delete
                            // can re-append it.
                            String strText = getText().toString().substring(iEnd);

                            if (iEnd != iStart)
                            {
                                // A selection is removed as a whole and the cursor placed at its
                                // start.
                                getText().replace(iStart, iEnd, "");

                                iStart = iEnd = iStart;
                                setSelection(iStart, iEnd);
                            }
                            else
                            {
                                // Deletes the character before the cursor by replacing everything
                                // from that character to the end with the saved tail. Example:
                                // "abc" with the cursor at 2 becomes "ac" with the cursor at 1.
                                getText().replace(iStart - 1, getText().toString().length(), strText);

                                iStart = iEnd = iStart - 1;
                                setSelection(iStart, iEnd);
                            }

                            return true;
                        }
                    }
                    catch(Throwable e)
                    {
                    }

                    return false;
                }
            });

            // watch text-change for syntax highlighting
            this.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void afterTextChanged(Editable ss)
                {
                    // Recolours only when the last character of the change is a separator as
                    // SigmaApp defines it, so colours update at word boundaries rather than on
                    // every keystroke.
                    if (getHighlightSyntax() && m_cLastTyped != '\0')
                    {
                        if (SigmaApp.isSeparator(m_cLastTyped))
                            highlightSyntax();
                        m_cLastTyped = '\0';
                    }

                    // Runs for every change, including setText and clear in setContent. A freshly
                    // loaded script therefore shows as modified unless setModified(false) follows.
                    setModified(true);
                }

                @Override
                public void onTextChanged(CharSequence ss, int start, int before, int count)
                {
                    if (!getHighlightSyntax())
                        return;

                    try
                    {
                        // For an insertion this is its last character. For a deletion (count 0) it
                        // is the character before the deleted range. At offset 0 the index is -1,
                        // so charAt throws and no check is scheduled.
                        m_cLastTyped = ss.toString().charAt(start + count - 1);
                    }
                    catch(Throwable e)
                    {
                        m_cLastTyped = '\0';
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence ss, int start, int before, int count)
                {

                }
            });

            // A stored ordinal outside the enum throws here and sends control to the catch below.
            setTheme(EDITORTHEME.values()[sharedPrefs.getInt("ScriptEditorTheme", 0)]);
        }
        catch(Throwable e)
        {
            m_RectBounds = null;
            m_RectDraw = null;
            m_RectLine = null;
            m_Paint = null;
        }

        // create the tap-listener
        setOnTouchListener(new OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                try
                {
                    // The detector's return value decides whether the event is consumed; when it
                    // is false, the view's own onTouchEvent still handles the event.
                    setTouchXY(event.getX(), event.getY());

                    // forward touch events to the gesture detector
                    return m_GestureDetector.onTouchEvent(event);
                }
                catch(Throwable e)
                {
                }

                return false;
            }
        });
    }

    /**
     * Moves the cursor to the start of the stored error line. With -1 nothing happens, and a line
     * beyond the layout throws and is ignored.
     */
    public void highlightErr()
    {
        try
        {
            if (m_iErrLine >= 0)
                setSelection(getLayout().getLineStart(m_iErrLine));
        }
        catch(Throwable e)
        {
        }
    }

    public float getFontSize()
    {
        return m_fFontSize;
    }

    /**
     * Sizes outside the ScriptWindow font range are ignored. The margin is re-measured afterwards
     * because the line numbers scale with the text size.
     */
    public void setFontSize(float f)
    {
        if (f < ScriptWindow.FONTSIZE_MIN || f > ScriptWindow.FONTSIZE_MAX)
            return;

        try
        {
            m_fFontSize = f;
            setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
            setShowLinesNumber(getShowLinesNumber());
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * An empty script clears the text only when there is some, so an already empty editor sees no
     * change event; any other script replaces the whole text. The error line is reset in both
     * cases, but a null script throws before that step.
     */
    public void setContent(String strScript)
    {
        try
        {
            if (strScript.equals(""))
            {
                if (length() > 0)
                    getText().clear();
            }
            else
                setText(strScript);

            m_iErrLine = -1;
        }
        catch(Throwable e)
        {
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // A new size changes which lines are visible, so the next draw must recompute the
        // colouring.
        m_bInitialized = false;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert)
    {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);

        // Spans exist only on the lines that were visible at the last pass, so each scroll step
        // re-runs highlightSyntax for the newly visible range.
        if (getHighlightSyntax())
            highlightSyntax();
    }

    ////////////////////////////////////////////
    // methods to get touched-text pos
    private int getLineAtCoordinateT(float y)
    {
        // Clamps y into the text area between the top and bottom padding, then adds the vertical
        // scroll to get a layout coordinate. Example: with 20 px top padding, scroll 100 and a
        // touch at y 50, the layout is asked for the line at 130.
        float f = Math.max(0, y - getTotalPaddingTop());
        y = Math.min(getHeight() - getTotalPaddingBottom() - 1, f);
        y += getScrollY();

        return getLayout().getLineForVertical((int)y);
    }

    private float convertToLocalHorizontalCoordinateT(float x)
    {
        // Applies the same clamping to x against the left and right padding and adds the
        // horizontal scroll, giving a position along the line in layout coordinates.
        float f = Math.max(0, x - getTotalPaddingLeft());
        x = Math.min(getWidth() - getTotalPaddingRight() - 1, f);
        x += getScrollX();

        return x;
    }

    private int getOffsetAtCoordinateT(int line, float x)
    {
        x = convertToLocalHorizontalCoordinateT(x);

        return getLayout().getOffsetForHorizontal(line, x);
    }

    /**
     * Returns the character offset under a point in view coordinates, or -1 while the view has no
     * layout.
     */
    public int getOffsetForPositionT(float x, float y)
    {
        if (getLayout() == null)
            return -1;

        final int iLine = getLineAtCoordinateT(y);
        return getOffsetAtCoordinateT(iLine, x);
    }

    /**
     * Walks the chain of base contexts through ContextWrappers, at most 13 steps, and returns the
     * first Activity. A context that is not a ContextWrapper, or a longer chain, gives null.
     */
    private Activity getActivity()
    {
        try
        {
            Context c = getContext();
            for (int i = 0; i <= 12; i++)
            {
                if (!(c instanceof ContextWrapper))
                    return null;
                if (c instanceof Activity)
                    return (Activity)c;

                c = ((ContextWrapper)c).getBaseContext();
            }
        }
        catch(Throwable e)
        {
        }

        return null;
    }
    ////////////////////////////////////////////

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        try
        {
            // Records the position of every event that reaches the view's own handling before the
            // default EditText behaviour runs. If that behaviour throws, the event is reported as
            // not handled.
            setTouchXY(event.getX(), event.getY());

            return super.onTouchEvent(event);
        }
        catch(Throwable e)
        {
        }

        return false;
    }

    /**
     * Called from the double-tap handler. When the view is not focused, it only places the cursor
     * at the touched offset. When focused, it selects the run of letters, digits and underscores
     * around the touched offset on that line. Example: on the line x = my_var + 1, touching the
     * blank before + steps back to r and selects my_var.
     */
    public void handleLongClick(float fTouchX, float fTouchY)
    {
        try
        {
            int iPos = getOffsetForPositionT(fTouchX, fTouchY);

            if (!isFocused())
            {
                setSelection(iPos, iPos);

                return;
            }

            // select the text around the event cursor
            int ix, iPosStart, iPosEnd, iPos2;

            // get pointed at text
            int ind = getLayout().getLineForOffset(iPos);

            if (ind < 0)
                return;

            // select single word
            final int start = getLayout().getLineStart(ind);
            final int end = getLayout().getLineEnd(ind);
            String s = null;

            CharSequence sequence = getText().subSequence(start, end);
            if (sequence == null)
                return;
            s = sequence.toString();

            int iLen = s.length();
            if (iLen > 0)
            {
                // step back to the nearest letter or digit
                iPos2 = iPos;
                // The check on start guards the index into s. If no letter or digit lies between
                // the line start and the touch, iPos2 stays at the touch.
                if (iPos >= start && !Character.isLetterOrDigit(s.charAt(iPos - start)))
                {
                    for (ix = iPos; ix >= start; ix--)
                    {
                        if (Character.isLetterOrDigit(s.charAt(ix - start)))
                        {
                            iPos2 = ix;
                            break;
                        }
                    }
                }

                // find the beginning of the word (the position before the line counts as a blank)
                iPosStart = iPos;
                if (iPos2 >= start)
                {
                    // The loop runs to one position before the line start, where a blank is
                    // assumed, so a word at column 0 still gets its start set.
                    for (ix = iPos2; ix >= start - 1; ix--)
                    {
                        char ch = ix - start >= 0 ? s.charAt(ix - start) : ' ';
                        if (!Character.isLetterOrDigit(ch) && '_' != ch)
                        {
                            iPosStart = ix + 1;
                            break;
                        }
                    }
                }

                // find the end of the word
                iPosEnd = iPos;
                // Past the last character of s a blank is assumed, so a word at the end of the
                // final line still gets its end set.
                for (ix = iPos2; ix <= end; ix++)
                {
                    char ch = ix - start < iLen ? s.charAt(ix - start) : ' ';
                    if (!Character.isLetterOrDigit(ch) && '_' != ch)
                    {
                        iPosEnd = ix;
                        break;
                    }
                }

                setSelection(iPosStart, iPosEnd);
            }
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Draws a vertical line from r.top to r.bottom at the horizontal position of the selection
     * end. This happens only while the view is focused, and only when the platform cursor is off
     * through m_bShowCursor or the input type is TYPE_NULL. The line is cursordark on the light
     * theme and cursorlight on the dark, with a 1 px shadow in the other colour. The shadow stays
     * on m_Paint for the rest of the onDraw pass.
     */
    private void drawCursor(Canvas canvas, int xLeft, int xRight, Rect r)
    {
        try
        {
            if (m_bShowCursor && !(getInputType() == InputType.TYPE_NULL))
                return;

            if (!isFocused())
                return;

            int iSelPos = getSelectionEnd();

            float x;
            Layout layout = getLayout();

            x = getPaddingLeft() + layout.getPrimaryHorizontal(iSelPos);

            // Clamps x to the left edge of the text area, so a cursor that is scrolled left stays
            // at the margin. Both limits add the horizontal scroll because the canvas passed to
            // onDraw is already shifted by it.
            if (m_bShowLinesNumber)
                x = x < m_RectBounds.left + getScrollX() ? m_RectBounds.left + getScrollX() : x;
            else
                x = x < m_RectDraw.left + getPaddingLeft() + getScrollX() ? m_RectDraw.left + getPaddingLeft() + getScrollX() : x;

            m_Paint.setColor(getContext().getColor(getTheme() == EDITORTHEME.LIGHT ? R.color.cursordark : R.color.cursorlight));

            float lineWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            // One density-independent pixel, converted to pixels and held between 1 and 5.
            lineWidth = lineWidth < 1 ? 1 : (lineWidth > 5 ? 5 : lineWidth);

            m_Paint.setStrokeWidth(lineWidth);
            m_Paint.setShadowLayer(1.0f, 1.0f, 1.0f, getContext().getColor(getTheme() == EDITORTHEME.LIGHT ? R.color.cursorlight : R.color.cursordark));

            canvas.drawLine(x, r.top, x, r.bottom, m_Paint);
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Looks the word up only in the row for its length, so a check costs at most one row of
     * comparisons. Words of length 0 or longer than KEYWORD_CORE_SIZE are rejected before
     * indexing, and a null word throws inside the try and yields false.
     */
    private static boolean isKeywordCore(String strWord)
    {
        int iLen;

        try
        {
            iLen = strWord.length();
            if (iLen < 1 || iLen > KEYWORD_CORE_SIZE)
                return false;

            String[] arrWords = KEYWORD_CORE[iLen - 1];
            int iCount = arrWords.length;

            // A one-entry row, a placeholder row included, is compared directly.
            if (iCount <= 1)
                return strWord.equals(arrWords[0]);

            for (int i = 0; i < iCount; i++)
            {
                if (strWord.equals(arrWords[i]))
                    return true;
            }
        }
        catch(Throwable e)
        {
        }

        return false;
    }

    /**
     * Same lookup as isKeywordCore, against KEYWORD_LIB and its size.
     */
    private static boolean isKeywordLib(String strWord)
    {
        int iLen;

        try
        {
            iLen = strWord.length();
            if (iLen < 1 || iLen > KEYWORD_LIB_SIZE)
                return false;

            String[] arrWords = KEYWORD_LIB[iLen - 1];
            int iCount = arrWords.length;

            if (iCount <= 1)
                return strWord.equals(arrWords[0]);

            for (int i = 0; i < iCount; i++)
            {
                if (strWord.equals(arrWords[i]))
                    return true;
            }
        }
        catch(Throwable e)
        {
        }

        return false;
    }

    /**
     * Same lookup as isKeywordCore, against KEYWORD_EXT and its size.
     */
    private static boolean isKeywordExt(String strWord)
    {
        int iLen;

        try
        {
            iLen = strWord.length();
            if (iLen < 1 || iLen > KEYWORD_EXT_SIZE)
                return false;

            String[] arrWords = KEYWORD_EXT[iLen - 1];
            int iCount = arrWords.length;

            if (iCount <= 1)
                return strWord.equals(arrWords[0]);

            for (int i = 0; i < iCount; i++)
            {
                if (strWord.equals(arrWords[i]))
                    return true;
            }
        }
        catch(Throwable e)
        {
        }

        return false;
    }

    /**
     * Removes every ForegroundColorSpan from the whole text, including any that did not come from
     * this class, then colours only the visible lines. For each line it first handles block
     * comments that open or close there and full-line comments. It then scans tokens: inline
     * comments, quoted strings, and words split at SigmaApp separators, which become core, library
     * or extra keyword, or number, in that order of preference. Spans are exclusive at both ends,
     * so text typed at a span's edge stays uncoloured until the next pass.
     */
    public void highlightSyntax()
    {
        try
        {
            Spannable ss;
            Object span;
            String strLine, strTrim, strWord;
            char ch;

            int iMax, iLast, iHeight = getHeight();
            int iLinePos, iLinePosMax, iYTop = getScrollY();
            int iPos, iEnd, iNext;
            int iLineStart, iLineEnd;
            boolean isFound;
            int iWordBeg, iWordEnd;

            Layout l = getLayout();
            if (l == null)
                return;

            // These are the lines at the top and bottom edges of the viewport; partly visible
            // lines are included. If either lookup falls outside the text, the method returns
            // before removing anything, so the old spans remain.
            iLinePos = l.getLineForVertical(iYTop);
            iLinePosMax = l.getLineForVertical(iYTop + iHeight);
            if (iLinePos <= iLinePosMax && iLinePos < getLineCount() && iLinePosMax < getLineCount() && iLinePos >= 0 && iLinePosMax >= 0)
                ;
            else
                return;

            ss = getText();

            Object[] objs = ss.getSpans(0, ss.length(), ForegroundColorSpan.class);

            for (Object obj: objs)
            {
                try
                {
                    ss.removeSpan(obj);
                }
                catch(Throwable e)
                {
                    // A failure to remove one span stops the removal loop and leaves the remaining
                    // spans in place.
                    break;
                }
            }

            // The lists are emptied only after their spans have left the text, since they hold
            // nothing but references.
            m_arrColorKeywordCore.clear();
            m_arrColorKeywordLib.clear();
            m_arrColorKeywordExt.clear();
            m_arrColorComment.clear();
            m_arrColorString.clear();
            m_arrColorNumber.clear();
            m_arrColorError.clear();

            // colorize the visible lines only
            for (int i = iLinePos; i <= iLinePosMax; i++)
            {
                iLineStart = getLayout().getLineStart(i);
                iLineEnd = getLayout().getLineEnd(i);
                CharSequence cs = getText().subSequence(iLineStart, iLineEnd);

                if (cs == null)
                    continue;

                strLine = cs.toString();
                strTrim = ScriptService.trim(strLine);

                // Lines whose trimmed text has fewer than two characters get no colour, so a lone
                // digit or one-letter name on its own line stays plain.
                if (strTrim.equals("") || strTrim.length() <= 1)        // skip empty lines
                    continue;

                // block comment opened on this line
                if (strTrim.startsWith("--[["))
                {
                    int iLine, iEnd2 = -1;
                    // The search for the closing line starts with this line, so a block opened and
                    // closed on the same line ends here. Only visible lines are searched. With no
                    // close found, or the close on the last visible line, the span runs to the end
                    // of the last visible line. When no close is found, i passes iLinePosMax and
                    // the pass ends.
                    for (iLine = i; iLine <= iLinePosMax; iLine++)
                    {
                        int iLineStart1 = getLayout().getLineStart(iLine);
                        iEnd2 = getLayout().getLineEnd(iLine);
                        CharSequence cs1 = getText().subSequence(iLineStart1, iEnd2);

                        String strTrim1 = ScriptService.trim(cs1.toString());
                        if (strTrim1.endsWith("]]"))
                            break;
                    }
                    if (iLine >= iLinePosMax)
                        iEnd2 = getLayout().getLineEnd(iLinePosMax);

                    if (iEnd2 > iLineStart)
                    {
                        m_arrColorComment.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_COMMENT : THEMEDARK_COLOR_COMMENT));
                        try { span = m_arrColorComment.get(m_arrColorComment.size() - 1); ss.setSpan(span, iLineStart, iEnd2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                        i = iLine;      // resume after the closing line
                    }

                    continue;
                }

                // block comment closed on this line
                if (strTrim.endsWith("]]"))
                {
                    // A line whose trimmed text ends with "]]" ends a block only when, walking up
                    // through the view and the text above it, the first line that ends with "]]"
                    // or starts with "--[[" opens a block that it does not close. Such a line
                    // gets no token colouring; when the block opened above the view, it is
                    // coloured from the top of the view to here. Any other line is coloured as code.
                    int iLine;
                    String strTrim1 = "";
                    // This upward scan is not limited to the view and may read every line back to
                    // the start of the text.
                    for (iLine = i - 1; iLine >= 0; iLine--)
                    {
                        int iLineStart1 = getLayout().getLineStart(iLine);
                        int iLineEnd1 = getLayout().getLineEnd(iLine);
                        CharSequence cs1 = getText().subSequence(iLineStart1, iLineEnd1);

                        strTrim1 = ScriptService.trim(cs1.toString());
                        if (strTrim1.endsWith("]]") || strTrim1.startsWith("--[["))
                            break;
                    }

                    // iLine is -1 when no marker line exists above, which makes isOpen false.
                    boolean isOpen = iLine >= 0 && strTrim1.startsWith("--[[") && !strTrim1.endsWith("]]");

                    // the opening line is above the top of the view
                    int iLineCmtBeg = iLine < iLinePos ? getLayout().getLineStart(iLinePos) : -1;
                    if (isOpen && iLineCmtBeg >= 0 && iLineEnd > iLineCmtBeg)
                    {
                        m_arrColorComment.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_COMMENT : THEMEDARK_COLOR_COMMENT));
                        try { span = m_arrColorComment.get(m_arrColorComment.size() - 1); ss.setSpan(span, iLineCmtBeg, iLineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                    }
                    // A closing line of an open block skips token colouring whether or not a span
                    // was added here. When the opener is inside the view, the opener branch above
                    // normally covered this line already and skipped past it.
                    if (isOpen)
                        continue;
                }

                // The whole line, newline included, gets one comment span. A line starting with
                // --[[ never gets here because the branch above catches it first.
                if (strTrim.startsWith("--"))    // skip comments
                {
                    m_arrColorComment.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_COMMENT : THEMEDARK_COLOR_COMMENT));
                    try { span = m_arrColorComment.get(m_arrColorComment.size() - 1); ss.setSpan(span, iLineStart, iLineEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};

                    continue;
                }

                // strLine keeps its trailing newline, so for every line except the last, iLast
                // indexes the newline.
                iMax = strLine.length();
                iLast = iMax - 1;

                iPos = 0;
                while (iPos < iMax)
                {
                    ch = strLine.charAt(iPos);

                    // single-line comment
                    if (iPos < iLast && ch == '-' && strLine.charAt(iPos + 1) == '-')
                    {
                        m_arrColorComment.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_COMMENT : THEMEDARK_COLOR_COMMENT));
                        try { span = m_arrColorComment.get(m_arrColorComment.size() - 1); ss.setSpan(span, iPos + iLineStart, iLineStart + iMax, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};

                        break;
                    }

                    // string
                    if ((ch == '\'' || ch == '"') && iPos < iLast)
                    {
                        iEnd = iPos + 1;
                        isFound = false;
                        while (iEnd < iMax)
                        {
                            if (strLine.charAt(iEnd) == ch)
                            {
                                isFound = true;
                                break;
                            }
                            if (iEnd == iLast)
                                break;
                            iEnd++;
                        }
                        if (isFound)
                        {
                            m_arrColorString.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_STRING : THEMEDARK_COLOR_STRING));
                            try { span = m_arrColorString.get(m_arrColorString.size() - 1); ss.setSpan(span, iPos + iLineStart, iLineStart + iEnd + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                            iPos = iEnd + 1;
                        }
                        else
                        {
                            // unterminated string
                            m_arrColorError.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_ERROR : THEMEDARK_COLOR_ERROR));
                            try { span = m_arrColorError.get(m_arrColorError.size() - 1); ss.setSpan(span, iPos + iLineStart, iLineStart + iMax, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                            // iEnd equals iLast here, so the scan continues at the line's last
                            // character.
                            iPos = iEnd;
                        }
                    }

                    // Separators are skipped one at a time; SigmaApp decides which characters
                    // count as separators.
                    if (SigmaApp.isSeparator(strLine.charAt(iPos)))
                    {
                        iPos++;
                        continue;
                    }

                    iWordBeg = iPos;
                    iWordEnd = -1;
                    iNext = iPos;
                    // Collects a word up to the next separator or the line's last character.
                    // iWordEnd is the word's last index and iNext is where scanning resumes.
                    for (iEnd = iPos; iEnd < iMax; iEnd++)
                    {
                        ch = strLine.charAt(iEnd);
                        if (SigmaApp.isSeparator(ch))
                        {
                            // dealing with floating-point numbers...
                            if ((ch == '+' || ch == '-') && iEnd > 1 && iEnd < iLast)
                            {
                                char chDigitBefore = strLine.charAt(iEnd - 2);
                                char chExp = strLine.charAt(iEnd - 1);
                                chExp = chExp == 'E' ? 'e' : chExp;
                                char chDigitAfter = strLine.charAt(iEnd + 1);

                                if (chExp == 'e' && chDigitBefore >= '0' && chDigitBefore <= '9' && chDigitAfter >= '0' && chDigitAfter <= '9')
                                    continue;
                            }
                            iNext = iEnd;
                            iWordEnd = iEnd - 1;
                            break;
                        }
                        // The last character of the line ends the word and is included in it.
                        if (iEnd == iLast)
                        {
                            iNext = iEnd + 1;
                            iWordEnd = iEnd;

                            break;
                        }
                    }

                    // Words of two or more characters are checked against the keyword tables
                    // first, then as numbers; the first match decides the colour.
                    if (iWordEnd > iWordBeg)
                    {
                        strWord = strLine.substring(iWordBeg, iWordEnd + 1);
                        // Lowercasing with SigmaApp's locale makes IF, If and if all match the
                        // core table.
                        strWord = strWord.toLowerCase(SigmaApp.LOCALET);

                        if (isKeywordCore(strWord))
                        {
                            m_arrColorKeywordCore.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_KEYWORD_CORE : THEMEDARK_COLOR_KEYWORD_CORE));
                            try { span = m_arrColorKeywordCore.get(m_arrColorKeywordCore.size() - 1); ss.setSpan(span, iWordBeg + iLineStart, iWordEnd + iLineStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                        }
                        else if (isKeywordLib(strWord))
                        {
                            m_arrColorKeywordLib.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_KEYWORD_LIB : THEMEDARK_COLOR_KEYWORD_LIB));
                            try { span = m_arrColorKeywordLib.get(m_arrColorKeywordLib.size() - 1); ss.setSpan(span, iWordBeg + iLineStart, iWordEnd + iLineStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                        }
                        else if (isKeywordExt(strWord))
                        {
                            m_arrColorKeywordExt.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_KEYWORD_EXT : THEMEDARK_COLOR_KEYWORD_EXT));
                            try { span = m_arrColorKeywordExt.get(m_arrColorKeywordExt.size() - 1); ss.setSpan(span, iWordBeg + iLineStart, iWordEnd + iLineStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                        }
                        else if (SigmaApp.isNumber(strWord))
                        {
                            m_arrColorNumber.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_NUMBER : THEMEDARK_COLOR_NUMBER));
                            try { span = m_arrColorNumber.get(m_arrColorNumber.size() - 1); ss.setSpan(span, iWordBeg + iLineStart, iWordEnd + iLineStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                        }

                        // When scanning would resume at or after the last character, which for
                        // most lines is the newline, the line is finished.
                        if (iNext >= iLast)
                            break;
                    }
                    else if (iWordEnd == iWordBeg)
                    {
                        // A single-character word is only tested as a number, so a one-letter name
                        // never gets a keyword colour.
                        strWord = strLine.substring(iWordBeg, iWordEnd + 1);
                        strWord = strWord.toLowerCase(SigmaApp.LOCALET);
                        if (SigmaApp.isNumber(strWord))
                        {
                            m_arrColorNumber.add(new ForegroundColorSpan(getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_NUMBER : THEMEDARK_COLOR_NUMBER));
                            try { span = m_arrColorNumber.get(m_arrColorNumber.size() - 1); ss.setSpan(span, iWordBeg + iLineStart, iWordEnd + iLineStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); } catch(Throwable e){};
                        }
                    }

                    iPos = iNext;
                }
            }
        }
        catch(Throwable e)
        {
        }
    }

    /**
     * Paints the margin band, row backgrounds, grid lines, line numbers and custom cursor. On the
     * first draw after m_bInitialized was cleared, it then applies or strips the colour spans.
     * Last, EditText draws the text on top. Because the colouring step runs before super.onDraw,
     * spans set there show in this same pass. Each stage has its own catch, so a failure in one
     * still lets the later ones run.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            int iColorLineNum = THEMELIGHT_COLOR_LINENUM;
            int iColorLineNumMargin = THEMELIGHT_COLOR_MARGIN;
            int iColorLineNumActive = THEMELIGHT_COLOR_LINENUMACTIVE;
            int iColorLineNumError = THEMELIGHT_COLOR_LINENUMERROR;
            int iColorLineGrid = Color.LTGRAY;

            if (getTheme() == EDITORTHEME.DARK)
            {
                iColorLineNumMargin = THEMEDARK_COLOR_MARGIN;
                iColorLineNum = THEMEDARK_COLOR_LINENUM;
                iColorLineNumActive = THEMEDARK_COLOR_LINENUMACTIVE;
                iColorLineNumError = THEMEDARK_COLOR_LINENUMERROR;
                iColorLineGrid = Color.DKGRAY;
            }

            // Rows beyond the text keep their numbers and grid lines, one line height apart.
            // Example: a 600 px view with 30 px lines and 3 lines of text paints 20 numbered rows.
            int iCurRows = getLineCount();
            int iFontHeight = getLineHeight();

            // fill the whole view height even when the text is shorter
            int iRows = getHeight() / iFontHeight;
            if (iCurRows > iRows)
                iRows = iCurRows;

            // The paint is reset from the text paint on each pass, which drops the shadow and
            // colours left by the previous pass.
            m_Paint.set(getPaint());
            m_Paint.setTextAlign(Paint.Align.RIGHT);

            float fScaledPxSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, m_fFontSize - 2, getResources().getDisplayMetrics());
            m_Paint.setTextSize(fScaledPxSize);

            int widthAdj, iBaselineY;

            iBaselineY = getLineBounds(0, m_RectBounds);

            // iLineStart is a line index: the layout line holding the selection start, which is
            // the row that gets the active band.
            int iLineStart = getLayout().getLineForOffset(getSelectionStart());

            // The margin band is the left padding minus 2 px wide and ends at the text edge fWinX.
            widthAdj = getPaddingLeft() - 2;
            Paint.Style prevStyle = m_Paint.getStyle();

            getDrawingRect(m_RectDraw);
            // Left and right limits of the row bands and grid lines. They start at the text edge
            // when the margin is shown, otherwise at the padded left of the drawing rectangle, and
            // end at the right padding.
            int iWinX1 = m_bShowLinesNumber ? (m_RectBounds.left + getScrollX()) : m_RectDraw.left + getPaddingLeft() + getScrollX();
            int iWinX2 = m_RectDraw.right - getPaddingRight();

            float fWinX = m_RectBounds.left + getScrollX();

            if (m_bShowLinesNumber)
            {
                float x = fWinX - widthAdj;
                // The band's left end is kept inside the drawing rectangle.
                x = x < m_RectDraw.left ? m_RectDraw.left : x;
                m_Paint.setStyle(Paint.Style.FILL);
                m_Paint.setColor(iColorLineNumMargin);
                canvas.drawRect(x, m_RectDraw.top + 2, fWinX, m_RectDraw.bottom - 2, m_Paint);

                m_Paint.setStyle(prevStyle);
            }

            float fCurWidth = m_Paint.getStrokeWidth();
            int iColorActiveLine = getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_ACTIVELINE : THEMEDARK_COLOR_ACTIVELINE;
            int iColorActiveLineError = getTheme() == EDITORTHEME.LIGHT ? THEMELIGHT_COLOR_ERRORLINE : THEMEDARK_COLOR_ERRORLINE;

            // Without grid and margin, only the active row is painted, in the error colour when it
            // is also the error line.
            if (!m_bShowGrid && !m_bShowLinesNumber)
            {
                getLineBounds(iLineStart, m_RectLine);
                if (m_iErrLine == iLineStart)
                {
                    m_Paint.setColor(iColorActiveLineError);
                    m_Paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(iWinX1, m_RectLine.top, iWinX2, m_RectLine.bottom, m_Paint);
                    m_Paint.setStyle(prevStyle);
                    m_Paint.setStrokeWidth(fCurWidth);
                    drawCursor(canvas, iWinX1, iWinX2, m_RectLine);

                }
                else
                {
                    m_Paint.setColor(iColorActiveLine);
                    m_Paint.setStyle(Paint.Style.FILL);
                    canvas.drawRect(iWinX1, m_RectLine.top, iWinX2, m_RectLine.bottom, m_Paint);
                    m_Paint.setStyle(prevStyle);
                    m_Paint.setStrokeWidth(fCurWidth);
                    drawCursor(canvas, iWinX1, iWinX2, m_RectLine);
                }
            }
            else
            {
                for (int iLine = 0; iLine < iRows; iLine++)
                {
                    // draw this line (with line-number)
                    int iLineY = iLine < iCurRows ? getLineBounds(iLine, m_RectLine) : iBaselineY;

                    // The error row takes precedence over the cursor row: it gets the error band
                    // and number colour. The cursor is drawn on it only when the cursor is on that
                    // row.
                    if (m_iErrLine == iLine)
                    {
                        m_Paint.setColor(iColorActiveLineError);
                        m_Paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(iWinX1, m_RectLine.top, iWinX2, m_RectLine.bottom, m_Paint);

                        m_Paint.setStyle(prevStyle);

                        if (iLineStart == iLine)
                            drawCursor(canvas, iWinX1, iWinX2, m_RectLine);

                        if (m_bShowLinesNumber)
                        {
                            m_Paint.setColor(iColorLineNumError);
                            // Numbers are one-based and end in a space, so with right alignment at
                            // fWinX the digits stop a space short of the text. They sit 1 px below
                            // the baseline, like the grid line.
                            canvas.drawText(String.format(SigmaApp.LOCALET, "%d ", iLine + 1), fWinX, iLineY + 1, m_Paint);
                        }

                        // Restores the stroke width that drawCursor changed; the cursor's shadow
                        // layer is not reset until the next pass.
                        m_Paint.setStrokeWidth(fCurWidth);
                    }
                    else if (iLineStart == iLine)
                    {
                        m_Paint.setColor(iColorActiveLine);
                        m_Paint.setStyle(Paint.Style.FILL);
                        canvas.drawRect(iWinX1, m_RectLine.top, iWinX2, m_RectLine.bottom, m_Paint);

                        m_Paint.setStyle(prevStyle);

                        drawCursor(canvas, iWinX1, iWinX2, m_RectLine);

                        if (m_bShowLinesNumber)
                        {
                            m_Paint.setColor(iColorLineNumActive);
                            canvas.drawText(String.format(SigmaApp.LOCALET, "%d ", iLine + 1), fWinX, iLineY + 1, m_Paint);
                        }
                        m_Paint.setStrokeWidth(fCurWidth);
                    }
                    else
                    {
                        if (m_bShowGrid)
                        {
                            // Grid lines are drawn only on plain rows, 1 px below the row's
                            // baseline.
                            float y = iLineY + 1;
                            m_Paint.setColor(iColorLineGrid);
                            canvas.drawLine(iWinX1, y, iWinX2, y, m_Paint);     // draw grid
                        }

                        if (m_bShowLinesNumber)
                        {
                            m_Paint.setColor(iColorLineNum);
                            canvas.drawText(String.format(SigmaApp.LOCALET, "%d ", iLine + 1), fWinX, iLineY + 1, m_Paint);
                        }
                    }

                    iBaselineY += iFontHeight;
                }
            }
        }
        catch(Throwable e)
        {
        }

        // With highlighting off, spans from earlier passes are removed here, so switching
        // highlighting off shows at the next draw without waiting for an edit.
        if (!m_bInitialized)
        {
            m_bInitialized = true;

            try
            {
                if (!getHighlightSyntax())
                {
                    Spannable ss;

                    ss = getText();

                    Object[] objs = ss.getSpans(0, ss.length(), ForegroundColorSpan.class);

                    for (Object obj: objs)
                    {
                        try
                        {
                            ss.removeSpan(obj);
                        }
                        catch(Throwable e)
                        {
                            break;
                        }
                    }

                    m_arrColorKeywordCore.clear();
                    m_arrColorKeywordLib.clear();
                    m_arrColorKeywordExt.clear();
                    m_arrColorComment.clear();
                    m_arrColorString.clear();
                    m_arrColorNumber.clear();
                    m_arrColorError.clear();
                }
                else
                    highlightSyntax();
            }
            catch(Throwable e)
            {
            }
        }

        try
        {
            // Drawn last, so the text lands on top of the bands and grid painted above.
            super.onDraw(canvas);
        }
        catch(Throwable e)
        {
        }
    }

}
