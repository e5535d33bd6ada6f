/*
 * A single-line TextView that colors function names, constants and numbers in its own text.
 * reinitUI clears m_bInitialized and invalidates the view. The next onDraw then strips old color
 * spans, applies m_iColor and, if highlighting is on, runs highlightSyntax. highlightSyntax splits
 * the text at SigmaApp separators and checks each lowercased word against the length-indexed
 * keyword tables. The highlight switch is read from shared preferences when the view is
 * constructed.
 */
package cc.sidi.SigmaScript;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;

/** TextView extension.
 */
public class SigmaText extends TextView {

	/**
	 * Function names grouped by length: row n-1 holds the names of n characters, so a lookup scans
	 * only one row; "sin" (3 characters) is searched in row 2.
	 */
	public static final String[][] KEYWORD_FUNC = {
		{ "", },
		{ "ln", },
		{ "exp", "log", "sin", "cos", "tan", "abs", "erf" },
		{ "log2", "asin", "acos", "atan", "sinh", "cosh", "tanh",
		  "sqrt", "cbrt", "ceil", "rand", "sign", "fact" },
		{ "floor" }
	};
	/**
	 * The row count is also the longest name length, because the row index is length minus one.
	 */
	public static final int KEYWORD_FUNC_SIZE = KEYWORD_FUNC.length;
	/**
	 * Constant names use the same length bucketing: "pi" sits in row 1 and "eps0" in row 3.
	 */
	public static final String[][] KEYWORD_CONST = {
		{ "e", "q", "h", "c", "g", "f", "r", "\u03C0", "\u03A0" },
		{ "pi", "me", "mp", "kb", "na", "ri", "\u03b50", "\u03BC0" },
		{ "", },
		{ "eps0" }
	};
	public static final int KEYWORD_CONST_SIZE = KEYWORD_CONST.length;

	// Functions keywords.
	public static final int COLORDARK_KEYWORD_FUNC = Color.rgb(180, 190, 255);
	// Constants keywords.
	public static final int COLORDARK_KEYWORD_CONST = Color.rgb(230, 180, 220);
	// Highlighted numbers.
	public static final int COLORDARK_NUMBER = Color.rgb(160, 230, 230);

	// ForegroundColor array for keywords.
	private final ArrayList<ForegroundColorSpan> m_arrColorKeywordFunc = new ArrayList<>();
	private final ArrayList<ForegroundColorSpan> m_arrColorKeywordConst = new ArrayList<>();
	// ForegroundColor array for numbers.
	private final ArrayList<ForegroundColorSpan> m_arrColorNumber = new ArrayList<>();

	/**
	 * Decides whether onDraw runs highlightSyntax; resetData overwrites it from preferences.
	 */
	private boolean m_bHighlightSyntax = true;
	/**
	 * While false, the next onDraw rebuilds the spans and text color and then sets it back to
	 * true.
	 */
	private boolean m_bInitialized = false;
	/**
	 * Applied by setTextColor on the next draw.
	 */
	private int  m_iColor = Color.WHITE;

	//Constructor.
	public SigmaText(Context Ctx, AttributeSet Attrs) {
		super(Ctx, Attrs);
		// Loads the highlight preference and forces single-line mode; any failure is swallowed and
		// the defaults stay.
		resetData();
	}
	public void reinitUI(int iColor) {
		m_iColor = iColor;
		reinitUI();
	}

	public void reinitUI() {
		m_bInitialized = false;
		// The scheduled onDraw does the actual recoloring.
		this.invalidate();
	}

	public boolean getHighlightSyntax() { return m_bHighlightSyntax; }
	public void setHighlightSyntax(boolean bEnabled) { m_bHighlightSyntax = bEnabled; }

	public void resetData() {
		try {
			// Set highlight syntax from settings.
			SharedPreferences Settings = getContext().getSharedPreferences("Comet", Context.MODE_PRIVATE);
			setHighlightSyntax(Settings.getBoolean("CalculatorHighlightSyntax", true)); 
			setSingleLine();
		} catch (Throwable e) {} 
	}

	// Check if string is a function keyword.
	public static boolean isKeywordFunc(String word) {
		try {
			int l = word.length();
			// Lengths with no row return false before any array indexing.
			if (l < 1 || l > KEYWORD_FUNC_SIZE) { return false; }
			String[] KeywordsFunc = KEYWORD_FUNC[l-1];
			int iKeywordsFuncLength = KeywordsFunc.length;
			// A row with one entry is compared directly instead of looped.
			if (iKeywordsFuncLength <= 1) { return (word.equals(KeywordsFunc[0])); }
			for (int i=0; i < iKeywordsFuncLength; i++) {
				if (word.equals(KEYWORD_FUNC[l-1][i])) { return true; }
			}
		} catch (Throwable e) {}
		return false;
	}
	// Check if string is a const keyword.
	public static boolean isKeywordConst(String word) {
		try {
			int l = word.length();
			if (l < 1 || l > KEYWORD_CONST_SIZE) { return false; }
			String[] KeywordsConst = KEYWORD_CONST[l-1];
			int iKeywordsConstLength = KeywordsConst.length;
			if (iKeywordsConstLength <= 1) { return (word.equals(KeywordsConst[0])); }
			for (int i=0; i < iKeywordsConstLength; i++) {
				if (word.equals(KEYWORD_CONST[l-1][i])) { return true; }
			}
		} catch (Throwable e) {}
		return false;
	}

	// Highlight markup keywords in the text box.
	public void highlightSyntax() {

		try {

			String text = getText().toString();

			int l = text.length();
			// Empty text or text over 200 characters is drawn without highlighting, which bounds
			// the scan done on each pass.
			if (l < 1 || l > 200) { return; }
			String strTrimmed = ScriptService.trim(text);

			if (strTrimmed.equals("") || strTrimmed.length() <= 1) { return; }

			String word = "";
			// Spans go onto a copy, which setText applies in one step at the end.
			final SpannableString content = new SpannableString(getText());
			for (int i=0; i < l; i++) {
				if (SigmaApp.isSeparator(text.charAt(i))) { continue; }
				// j advances until it holds the inclusive index of the word's last character.
				int j = i;
				// Find the inclusive end of the word; a sign after an exponent stays in the number.
				while (j < l) {

					char c = text.charAt(j);
					if (SigmaApp.isSeparator(c)) {

						// When + or - is a separator, it stays inside the word if it sits between
						// a digit followed by e and a digit, so "1e-5" is one number: at j=2,
						// text[0]='1', text[1]='e' and text[3]='5'.
						if ((c == '+' || c == '-') && j > 1 && j < l-1) {
							char cDigitBefore = text.charAt(j-2);
							char cExp = text.charAt(j-1);
							if (cExp == 'E') { cExp = 'e'; }
							char cDigitAfter = text.charAt(j+1);
							if (cExp == 'e' && cDigitBefore >= '0' && cDigitBefore <= '9' && cDigitAfter >= '0' && cDigitAfter <= '9') { j++; continue; }
						}
						// Step back so that j points at the last word character, not at the
						// separator.
						j--;
						break;
					}
					if (j == l-1) { break; }
					j++;
				}

				if (j < i) { break; }

				// The ++j turns the inclusive end into the exclusive end that substring and
				// setSpan expect; lowercasing lets "SIN" match "sin".
				word = text.substring(i, ++j).toLowerCase(SigmaApp.LOCALET);

				// The checks run as function, then constant, then number, so each word gets at
				// most one color.
				if (isKeywordFunc(word)) {
					m_arrColorKeywordFunc.add(new ForegroundColorSpan(COLORDARK_KEYWORD_FUNC));
					content.setSpan(m_arrColorKeywordFunc.get(m_arrColorKeywordFunc.size() - 1), i, j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (isKeywordConst(word)) {
					m_arrColorKeywordConst.add(new ForegroundColorSpan(COLORDARK_KEYWORD_CONST));
					content.setSpan(m_arrColorKeywordConst.get(m_arrColorKeywordConst.size() - 1), i, j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				else if (SigmaApp.isNumber(word)) {
					m_arrColorNumber.add(new ForegroundColorSpan(COLORDARK_NUMBER));
					content.setSpan(m_arrColorNumber.get(m_arrColorNumber.size() - 1), i, j, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				// Stop when the word ended the text or only its closing separator remains.
				if (j >= l-1) { break; }
				// text[j] is the separator that ended the word, so the loop's i++ resumes just
				// past it.
				i = j;
			}

			setText(content);

		} catch (Throwable e) {}

	}

	// Draws the text and highlights all keywords.
	@Override
	protected void onDraw(Canvas Canvas) {
		if (m_bInitialized == false) {
			// The flag is set first so that the setText calls below, which request another draw,
			// don't repeat this work.
			m_bInitialized = true;
			try {
				final SpannableString content = new SpannableString(getText());
				ForegroundColorSpan[] spans = content.getSpans(0, content.length(), ForegroundColorSpan.class);
				// Removing the earlier spans keeps stale colors from lingering after the text
				// changes.
				for (ForegroundColorSpan span : spans) { content.removeSpan(span); }
				setText(content);
				m_arrColorKeywordFunc.clear();
				m_arrColorKeywordConst.clear();
				m_arrColorNumber.clear();
				setTextColor(m_iColor);
				if (getHighlightSyntax()) { highlightSyntax(); }
			} catch (Throwable e) {}
		}
		super.onDraw(Canvas);
	}

}
