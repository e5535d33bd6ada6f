/*
 * A read-only, multi-line EditText that shows script output and colors error lines. setContent
 * replaces the whole text, and appendStr adds to it while keeping the text under a character cap;
 * when the new output is an error, appendStr writes it over the old error, which starts at the
 * first "\n! ". removeErrorMessage cuts that error tail off. Each edit calls reinitUI, which
 * clears m_bInitialized so the next onDraw recolors once, while scrolling recolors at once.
 * highlightSyntax colors only the visible lines that start with "! ", and resetData reads the
 * theme and highlighting choices from shared preferences.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.ArrayList;

public class ScriptOutput extends EditText
{
    /**
     * Size in sp; resetData applies it with setTextSize(float), which also uses sp.
     */
    private float m_fFontSize = 14; //in sp
	
	/**
	 * False means the next onDraw must redo the coloring; onDraw sets it back to true.
	 */
	private boolean m_bInitialized;
    /**
     * Spans added by the last highlightSyntax pass; each pass clears it along with every
     * ForegroundColorSpan in the text.
     */
    private final ArrayList<ForegroundColorSpan> m_arrColorError;
    /**
     * Character cap that appendStr enforces by truncating the new output or dropping the old text.
     */
    public static final int SCRIPT_MAXCHARS_OUT = 8 * 1024;
    public static final int SCRIPT_MAXLINES_OUT = 255;
    
    public ScriptOutput(Context context)
    {
    	super(context);
    	m_bInitialized = false;
        m_arrColorError = new ArrayList<ForegroundColorSpan>();
        // These defaults are set before resetData, so they stay in effect if resetData stops
        // early, since it swallows every Throwable.
        m_bHighlightSyntax = true;
    	m_iTheme = ScriptEdit.EDITORTHEME.DARK;
        resetData();
    }
    
    public ScriptOutput(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_bInitialized = false;
        m_arrColorError = new ArrayList<ForegroundColorSpan>();
        m_bHighlightSyntax = true;
    	m_iTheme = ScriptEdit.EDITORTHEME.DARK;
        resetData();
    }
    
    //theme currently used
    private ScriptEdit.EDITORTHEME m_iTheme;
    public ScriptEdit.EDITORTHEME getTheme()
    {
    	return m_iTheme;
    }
    /**
     * Defers recoloring to the next draw, when the layout matches the new text or size.
     */
    public void reinitUI()
    {   
    	m_bInitialized = false;
    	invalidate();
    }
    
    public void setTheme(ScriptEdit.EDITORTHEME theme)
    {
    	try
    	{
	    	m_iTheme = theme;
	        // The error color also depends on the theme, so the spans are rebuilt right after the
	        // colors change.
	        setBackgroundResource(m_iTheme == ScriptEdit.EDITORTHEME.LIGHT ? R.drawable.scriptedit_light : R.drawable.scriptedit_dark); 
	        setTextColor(m_iTheme == ScriptEdit.EDITORTHEME.LIGHT ? Color.BLACK : Color.LTGRAY);
	        if(getHighlightSyntax())
	        {
	        	highlightSyntax();
	        }
	        reinitUI();
    	}
    	catch(Throwable t)
    	{
    	}
    }
	
	private boolean m_bHighlightSyntax;
    public boolean getHighlightSyntax()
    {
        return m_bHighlightSyntax;
    }
    public void setHighlightSyntax(boolean bHighlight)
    {
    	try
    	{
    		m_bHighlightSyntax = bHighlight;
    		reinitUI();
    	}
    	catch(Throwable t)
    	{
    	}
    }
	
    /**
     * Makes the view non-editable: TYPE_NULL gives no input connection, and the soft keyboard is
     * hidden.
     */
    public void resetData()
    {    
        try
        {
            //load preference
            final SharedPreferences preferences = getContext().getSharedPreferences("Comet", android.content.Context.MODE_PRIVATE);
            setHighlightSyntax(preferences.getBoolean("ScriptHighlightSyntax", true));
            setTypeface(Typeface.MONOSPACE);
            setTextSize(m_fFontSize);
            setHorizontallyScrolling(true);
            setInputType(EditorInfo.TYPE_NULL);
            InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            setSingleLine(false);
            setHorizontallyScrolling(true);
            setLineSpacing (0, 1.1f); 
            setImeOptions(EditorInfo.IME_NULL);
            // The stored int is an enum ordinal with default 0; an out-of-range value throws here
            // and is swallowed, leaving the constructor's theme in place.
            setTheme(ScriptEdit.EDITORTHEME.values()[preferences.getInt("ScriptEditorTheme", 0)]);
        }
        catch(Throwable t)
        {
        }
    }
    
    public float getFontSize()
    {
    	return m_fFontSize;
    }
    public void setFontSize(float fontsize)
    {
    	// Sizes outside the allowed range are ignored, and the stored size is left as it was.
    	if(fontsize >= ScriptWindow.FONTSIZE_MIN && fontsize <= ScriptWindow.FONTSIZE_MAX)
    	{
	    	try
	    	{
	    		m_fFontSize = fontsize;
	    		setTextSize(TypedValue.COMPLEX_UNIT_SP, fontsize);
	    	}
	    	catch(Throwable t)
	    	{
	    	}
    	}
    }
    
    public void setContent(String prompt)
    {
        try
        {
            //set text
	        if(prompt.equals(""))
	        {
	            // An empty prompt clears the view only when it holds text, so no redraw is forced
	            // for nothing.
	            if(length() > 0)
	            {
	                getText().clear();
	                setSelection(0, 0);
	                reinitUI();
	            }
		        return;
	        }
	        int end = getText().length();
	        getText().replace(0, end, prompt);
	        end = getText().length();
	        // Puts the caret at the end so the latest output is in view.
	        setSelection(end, end);
	        reinitUI();
        }
        catch(Throwable t)
        {
        }
    }
    
    public void printStr(String sOut)
    {
        try
        {
        	// Empty output is skipped so no redraw is triggered.
        	if (sOut.equals("")) return;
        	appendStr(sOut);
        }
        catch (Throwable t)
        {
        }
    }
   
    public void appendStr(String sOut)
    {
        try
        {
	        String sText = getText().toString();
	        int iCurLen = sText.length();
	        int iCurPos = iCurLen;
	        //an error message replaces the previous one
	        if (ScriptService.isErrorOccurred(sOut))
	        {
	        	// The old error runs from its leading newline to the end of the text, so the
	        	// replace below deletes it as a whole.
	        	int iRes = sText.indexOf("\n! ");
	            if(iRes>=0)
	            {
	                iCurPos = iRes;
	            }
	        }
	        
	        //limit text
	        int iOutLen = sOut.length();
        	if(iOutLen >= SCRIPT_MAXCHARS_OUT)
        	{
	            // Oversized output keeps its first 8185 chars plus " ..." for a total of 8189, and
	            // that replaces all prior text.
	            sOut = sOut.substring(0,SCRIPT_MAXCHARS_OUT-7)+" ...";
	            getText().replace(0, iCurLen, sOut);
	            return;
        	}
	        // Here the old text is dropped when keeping it would pass the cap. Example: 8000 chars
	        // held plus 200 new, with 8000 >= 8192-2-200 = 7990, so only the 200 new chars remain.
	        // Both early returns skip the caret move and reinitUI.
	        if (iCurLen >= SCRIPT_MAXCHARS_OUT-2-iOutLen)
	        {
	            getText().replace(0, iCurLen, sOut);
                return;
	        }
	        
	        //set text
	        if (iCurPos < 0) iCurPos = iCurLen;
	        getText().replace(iCurPos, iCurLen, sOut);
	        // The caret goes just after the inserted output.
	        iCurPos += iOutLen;
	        setSelection(iCurPos, iCurPos);
	        reinitUI();
        }
        catch(Throwable t)
        {
        }
    }
    
    public void removeErrorMessage()
    {
        try
        {
            //get text
            String sText = getText().toString();
            int iCurLen = sText.length();
            int iCurPos = iCurLen;
        	// Only the first "\n! " counts, so everything from it to the end, newline included, is
        	// removed.
        	int iRes = sText.indexOf("\n! ");
            if(iRes>=0)
            {
                iCurPos = iRes;
                
                //set text
                getText().replace(iCurPos, iCurLen, "");
                setSelection(iCurPos, iCurPos);
                reinitUI();
            }
        }
        catch(Throwable t)
        {
        }
    }
    
   	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {   
    	// A new size shows a different set of lines, so coloring is redone on the next draw.
    	m_bInitialized = false;
        super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert)
    {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // Scrolling shows lines that were never colored, since coloring covers only the visible
        // range.
        if (getHighlightSyntax()) highlightSyntax(); 
    }
       
    /**
     * Finds the first and last visible lines from the scroll offset and view height, then colors
     * each whose trimmed text starts with "! " in full, using the theme's error color. Old spans
     * are removed over the whole text, so lines scrolled out of view lose their color.
     */
    public void highlightSyntax()
    {     
        try
        {
            //get syntax zone 
		    int iHeight = getHeight();
		    int iScrollY = getScrollY();
		    Layout layScript = getLayout();
		    if (layScript == null) return;
		    int iLineStart = layScript.getLineForVertical(iScrollY);
		    int iLineEnd = layScript.getLineForVertical(iScrollY+iHeight);
            // A range outside the current line count means the layout lags behind the text;
            // coloring is skipped instead of reading past the end.
            if(iLineStart>iLineEnd || iLineStart>=getLineCount() || iLineEnd>=getLineCount() || iLineStart<0 || iLineEnd<0) return;
		    
		    //clear old color spans
	        Spannable buff = getText();
	        ForegroundColorSpan fgcspans[] = buff.getSpans(0, buff.length(), ForegroundColorSpan.class);
	        for(ForegroundColorSpan span : fgcspans) buff.removeSpan(span);
		    m_arrColorError.clear();
		
		    //colorize syntax error
	    	for(int line = iLineStart; line<=iLineEnd; line++)
	    	{
	            int iCurPos = getLayout().getLineStart(line);
	            int iCurEnd = getLayout().getLineEnd(line);
	            CharSequence sequence = getText().subSequence(iCurPos, iCurEnd);
	            if(sequence != null)
	            {
		            String sText = ScriptService.trim(sequence.toString());
		            if (sText.equals("")) continue;
		            if (sText.length()<=1) continue;
	
		            if (sText.startsWith("! ")) //error message
		            {
		                m_arrColorError.add(new ForegroundColorSpan(getTheme() == ScriptEdit.EDITORTHEME.LIGHT ? ScriptEdit.THEMELIGHT_COLOR_ERROR : ScriptEdit.THEMEDARK_COLOR_ERROR));
		                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the line from
		                // taking the error color.
		                buff.setSpan(m_arrColorError.get(m_arrColorError.size()-1), iCurPos, iCurEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		            }
	            }
	    	}
        }
        catch(Throwable t)
        {
        }
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
    	// Coloring runs once per reinitUI or size change rather than on every frame.
    	if(!m_bInitialized)
    	{
    		m_bInitialized = true;
    		
	        try
	        {
	            if(getHighlightSyntax()) highlightSyntax(); 
	            else
	            {
	    	        // With highlighting off, leftover spans are stripped so no old error color
	    	        // remains.
	    	        Spannable buff = getText();
	    	        ForegroundColorSpan fgcspans[] = buff.getSpans(0, buff.length(), ForegroundColorSpan.class);
	    	        for(ForegroundColorSpan span : fgcspans) buff.removeSpan(span);
	    		    m_arrColorError.clear();
	            }
	        }
	        catch(Throwable t)
	        {
	        }
    	}
        super.onDraw(canvas);
    }
}
