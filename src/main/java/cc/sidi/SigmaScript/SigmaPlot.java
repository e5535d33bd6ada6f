/*
 * A custom Android View that keeps up to MAXCURVES plotted curves (sampled functions or named data
 * sets) and MAXLINES straight reference lines, picks rounded axis limits and grid counts, and
 * draws frame, grid, labels, curves, a tap marker and a toolbar column on the right. Adding or
 * re-sampling a curve goes through the private updateCurve or SigmaCurve.setData, then autoScale,
 * which runs the autoTick search and grid() to fill the label arrays, then invalidate(). Each
 * onDraw first calls updateDim to lay out the frame from text metrics; inToolbar reuses that
 * layout for hit tests. Curve slots 0..m_iCurveCount-1 stay packed, m_iCurveActive selects the
 * marker curve, and m_Paint is one shared paint that drawing saves and restores.
 */
package cc.sidi.SigmaScript;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view owns all curve, line and scale state. Callers add curves through the add and update
 * methods, which rescale and repaint on success, and feed taps through setMarkerPos and setTouched
 * before the next draw.
 */
public class SigmaPlot extends View {
    public static final float FONTSIZE_MIN = 8.0f;
    public static final float FONTSIZE_MAX = 48.0f;
    
    /**
     * Length of the curve slot array that resetCurves allocates. Slot i takes COLOR_CURVE[i], and
     * onDraw labels the swatches from a five-entry digit array, so the drawing code handles at
     * most five curves.
     */
    public static int MAXCURVES = 5;
    /**
     * Length of the line slot array. resetLines colours line i with COLOR_CURVE[i], so this count
     * cannot be larger than that six-entry table.
     */
    public static int MAXLINES = 5;

    /**
     * Indexed by slot number for both curves and lines: the first curve drawn is white, the second
     * golden, and so on. Removing a curve shifts the later curves down, so their colours change
     * with their slots.
     */
    public static final int[] COLOR_CURVE = {
        Color.rgb(255, 255, 255), // White
        Color.rgb(227, 209, 153), // Golden
        Color.rgb(209, 227, 153), // Light green
        Color.rgb(175, 218, 218), // Aqua marine
        Color.rgb(175, 175, 218), // Sky blue
        Color.rgb(218, 175, 218)  // Plum

    };

    // Toolbar items drawn on the right side of the plot
    private static final String TOOLBAR_PLOT[] =
        {"...", "\u21BA" /* Anticlockwise arrow */, "<>"};
        
    /**
     * Used as the owner of messages and, in onDraw, to reach the application's angle unit. Only
     * the (Context, Activity) constructor, setActivity and resetCurves(act) set it.
     */
    private Activity m_Activity = null;

    /**
     * Set only when allocating the curve or line slots throws. Nothing here clears it except
     * resetData.
     */
    private boolean m_bFatalError = false;

    /**
     * Number of live curves; live curves always fill slots 0..count-1 with no gaps, because
     * removeCurve copies later curves down.
     */
    private int          m_iCurveCount = 0;
    private SigmaCurve[] m_Curve = null;
    
    private int          m_iLineCount = 0;
    private SigmaLine[]  m_Line = null;

    private Paint   m_Paint = null;
    /**
     * Default x range, replaced by autoScale or updateScale once a curve exists; the y limits stay
     * at 0 until then.
     */
    private double  m_fXmin = SigmaCurve.SCALE_MIN;
    private double  m_fXmax = SigmaCurve.SCALE_MAX;
    private double  m_fYmin = 0.0;
    private double  m_fYmax = 0.0;

    // Marker position, hidden until the first tap
    private float m_fMarkerPosX = -1.0f;
    /**
     * Negative values mean hidden; isMarkerShown tests both coordinates.
     */
    private float m_fMarkerPosY = -1.0f;
    
    // Axis labels
    private String[] m_strLabelX = null;
    /**
     * Label arrays hold gridCount+1 strings built by grid(): index 0 is the minimum, the last
     * index the maximum, and the rest are the inner grid lines in between.
     */
    private String[] m_strLabelY = null;
    private String   m_strMainTitle = "";
    /**
     * Number of intervals on each axis, not number of lines: a count of 4 draws 3 inner grid lines
     * and 5 labels.
     */
    private int      m_iXGridCount = 1;
    private int      m_iYGridCount = 1;
    /**
     * Stored and returned only; nothing in the drawing or scaling code reads these deltas.
     */
    private double   m_fDeltaX = 0.0;
    private double   m_fDeltaY = 0.0;
    
    // Curve currently active
    private int m_iCurveActive = -1;

    /**
     * Scratch bounds for every getTextBounds call, so its contents are only valid right after a
     * measurement.
     */
    private Rect  m_Rect = null;
    
    // Font size
    private float m_fFontSize_Small = 12.0f;
    private float m_fFontSize_Medium = 16.0f;
    private float m_fFontSize_Big = 20.0f;

    /**
     * Text size used for labels, marker text and toolbar glyphs; updateDim derives the whole
     * layout from it.
     */
    private float m_fFontSize = 16.0f;
    
    // Screen touched
    private boolean m_bTouched = false;
    
    /**
     * Recomputed on each draw by updateDim; inToolbar reads whatever the last draw left here.
     */
    private PlotDim m_Dim = null;

    /**
     * When false, hint texts, the angle unit, success messages and several warnings are
     * suppressed; the "maximum curves" message in addData is shown regardless.
     */
    private boolean m_bVerbose = true;

    /*----------------------------------------------------------------------------*/
    private class PlotDim {
        public float width, height;             // Total width and height
        public float widtha, heighta;           // Width and height for drawing
        public float startx, starty;            // Start coordinate of plot on screen
        public float stopx, stopy;              // Stop coordinate of plot on screen
        public float textwidth, textheight;     // Size of a big text
        public float tooldim;                   // Dimension of tool bar
        public float margintx;                  // tickmark distance below x axis
        public float marginty;                  // label distance besides y axis
    }

    /*----------------------------------------------------------------------------*/
    public SigmaPlot() {
        super(null);
        // resetData runs before resetCurves so that the new paint gets the font size read from
        // resources rather than the field default.
        resetData();
        resetCurves(null);	//m_Activity = null
    }
    
    /*----------------------------------------------------------------------------*/
    public SigmaPlot(Context context) {
        super(context);
        resetData();
        resetCurves(null);  // m_Activity = null
    }
    
    /*----------------------------------------------------------------------------*/
    public SigmaPlot(Context context, Activity act) {
        super(context);
        // The activity is stored here and again inside resetCurves, which also hands it to each
        // SigmaCurve constructor.
        resetData();
        m_Activity = act;
        resetCurves(act);
    }
    
    /*----------------------------------------------------------------------------*/
    public SigmaPlot(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetData();
        resetCurves(null);  // m_Activity = null
    }

    /*----------------------------------------------------------------------------*/
    public boolean getVerbose() {
        return m_bVerbose;
    }

    /*----------------------------------------------------------------------------*/
    public void setVerbose(boolean flag) {
        m_bVerbose = flag;
    }

    /*----------------------------------------------------------------------------*/
    public boolean isFatalError() {
        return m_bFatalError;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setLabelX(String[] label) {
        m_strLabelX = label;
    }
    
    /*----------------------------------------------------------------------------*/
    public String[] getLabelX() {
        return m_strLabelX;
    }

    /*----------------------------------------------------------------------------*/
    public void setLabelY(String[] label) {
        m_strLabelY = label;
    }

    /*----------------------------------------------------------------------------*/
    public String[] getLabelY() {
        return m_strLabelY;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setTitle(String title) {
        m_strMainTitle = title;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setMainTitle(String title) {
        m_strMainTitle = title;
    }

    /*----------------------------------------------------------------------------*/
    public String getMainTitle() {
        return m_strMainTitle;
    }
    
    /*----------------------------------------------------------------------------*/
    public String getTitle() {
        return m_strMainTitle;
    }
    
    /*----------------------------------------------------------------------------*/
    public int getCurveActive() {
        // Normalises the stored index as a side effect: no curves gives -1, a single curve gives
        // 0, and an index at or past the count falls back to 0. For example, count 3 with active 4
        // returns 0. With two or more curves a negative index is returned unchanged.
        if (m_iCurveCount < 1) {
            m_iCurveActive = -1;
        } else if (m_iCurveCount == 1) {
            m_iCurveActive = 0;
        } else {
            if (m_iCurveActive >= m_iCurveCount) {
                m_iCurveActive = 0;
            }
        }
        return m_iCurveActive;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setCurveActive(int ind) {
        // No bounds check; the methods that use the index guard it with their own range tests, and
        // getCurveActive clamps it.
        m_iCurveActive = ind;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setCurveActive(String curve) {
        // Case-sensitive match, unlike getCurve(String) and the add methods, which ignore case.
        // When nothing matches, the active index stays as it was.
        if (m_iCurveCount < 1) return;
        for (int i = 0; i < m_iCurveCount; i++) {
            if (m_Curve[i].getFunction().equals(curve)) {
                m_iCurveActive = i;
                break;
            }
        }
    }

    /*----------------------------------------------------------------------------*/
    public int getCurveCount() {
        return m_iCurveCount;
    }
    
    /*----------------------------------------------------------------------------*/
    public int getFunctionPoints() {
        // Takes the point count of the first function curve in slot order and skips data curves;
        // when there is none, the SigmaCurve default is returned.
        int points = SigmaCurve.DEFPOINTS;
        if (m_iCurveCount < 1) {
            return points; // No curve found - return default
        }
        for (int i = 0; i < m_iCurveCount; i++) {
            if (m_Curve[i].isFunction()) {
                points = m_Curve[i].getPoints();
                break;
            }
        }
        return points;
    }
    
    /*----------------------------------------------------------------------------*/
    public double getFunctionXmin() {
        // Same first-function-curve rule as getFunctionPoints. The private updateCurve uses this
        // and getFunctionXmax as the fallback range when it is given an empty or inverted one.
        double xmin = SigmaCurve.SCALE_MIN;
        if (m_iCurveCount < 1) {
            return xmin; // No curve found - return default
        }
        for (int i = 0; i < m_iCurveCount; i++) {
            if (m_Curve[i].isFunction()) {
                xmin = m_Curve[i].getXmin();
                break;
            }
        }
        return xmin;
    }
    
    /*----------------------------------------------------------------------------*/
    public double getFunctionXmax() {
        double xmax = SigmaCurve.SCALE_MAX;
        if (m_iCurveCount < 1) {
            return xmax; // No curve found - return default
        }
        for (int i = 0; i < m_iCurveCount; i++) {
            if (m_Curve[i].isFunction()) {
                xmax = m_Curve[i].getXmax();
                break;
            }
        }
        return xmax;
    }
    
    /*----------------------------------------------------------------------------*/
    public int getXGridCount() {
        return m_iXGridCount;
    }

    /*----------------------------------------------------------------------------*/
    public void setXGridCount(int count) {
        m_iXGridCount = count;
    }
    
    /*----------------------------------------------------------------------------*/
    public int getYGridCount() {
        return m_iYGridCount;
    }

    /*----------------------------------------------------------------------------*/
    public void setYGridCount(int count) {
        m_iYGridCount = count;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setXmin(double x) {
        // Limit setters store values without checks or redraw; autoScale overwrites them on the
        // next curve change, and updateScale rounds them to tick steps.
        m_fXmin = x;
    }
    
    /*----------------------------------------------------------------------------*/
    public double getXmin() {
        return m_fXmin;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setXlimits(double xmin, double xmax) {
        m_fXmin = xmin;
        m_fXmax = xmax;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setXmax(double x) {
        m_fXmax = x;
    }
    
    /*----------------------------------------------------------------------------*/
    public double getXmax() {
        return m_fXmax;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setYmin(double y) {
        m_fYmin = y;
    }
    
    /*----------------------------------------------------------------------------*/
    public double getYmin() {
        return m_fYmin;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setYmax(double y) {
        m_fYmax = y;
    }
    
    /*----------------------------------------------------------------------------*/
    public double getYmax() {
        return m_fYmax;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setYlimits(double ymin, double ymax) {
        m_fYmin = ymin;
        m_fYmax = ymax;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setDeltaX(double dx) {
        m_fDeltaX = dx;
    }
    
    /*----------------------------------------------------------------------------*/
    public double getDeltaX() {
        return m_fDeltaX;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setDeltaY(double dy) {
        m_fDeltaY = dy;
    }

    /*----------------------------------------------------------------------------*/
    public double getDeltaY() {
        return m_fDeltaY;
    }

    /*----------------------------------------------------------------------------*/
    public void setTouched(boolean touch) {
        m_bTouched = touch;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean isTouched() {
        return m_bTouched;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean isMarkerShown() {
        // The marker counts as shown only when both coordinates are non-negative, so a tap at (0,
        // 0) still counts as shown.
        if ((m_fMarkerPosX < 0.0f) || (m_fMarkerPosY < 0.0f)) {
            return false;
        }
        
        return true;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setMarkerPos(float x, float y) {
        m_fMarkerPosX = x;
        m_fMarkerPosY = y;
    }
    
    /*----------------------------------------------------------------------------*/
    public SigmaCurve getCurve(int ind) {
        // Bounds are checked against MAXCURVES, not the live count, so an index between the count
        // and MAXCURVES-1 returns an unused slot object rather than null.
        if ((ind >= 0) && (ind < MAXCURVES)) {
            return m_Curve[ind];
        }
        return null;
    }
    
    /*----------------------------------------------------------------------------*/
    public SigmaCurve getCurve(String curvename) {
        // Name lookup ignores case and searches only the live slots; a count outside 1..MAXCURVES
        // returns null right away.
        if ((m_iCurveCount < 1) || (m_iCurveCount > MAXCURVES)) {
            return null;
        }
        
        for (int i = 0; i < m_iCurveCount; i++) {
            if (m_Curve[i].getFunction().equalsIgnoreCase(curvename)) {
                return m_Curve[i];
            }
        }
        
        return null;
    }

    /*----------------------------------------------------------------------------*/
    public int getLineCount() {
        return m_iLineCount;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setLineCount(int count) {
        // Only the counter changes; line slots keep their settings and onDraw decides per slot
        // through isEnabled.
        m_iLineCount = count;
    }

    /*----------------------------------------------------------------------------*/
    public SigmaLine getLine(int ind) {
        // Like getCurve(int), bounded by the slot array length, so unused slots are returned too.
        if ((ind >= 0) && (ind < MAXLINES)) {
            return m_Line[ind];
        }
        return null;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setActivity(Activity act) {
        m_Activity = act;
    }
    
    /*----------------------------------------------------------------------------*/
    public float getFontSizePx() {
        return m_fFontSize;
    }
    
    /*----------------------------------------------------------------------------*/
    public void setFontSizePx(float size) {
        // Values outside the small..big range are ignored without notice; with sizes of 12 and 20,
        // a request for 24 leaves the current size unchanged.
        if ((size >= m_fFontSize_Small) && (size <= m_fFontSize_Big)) {
            m_fFontSize = size;
        }
    }
    
    /*----------------------------------------------------------------------------*/
    public void setFontSizePx(int index) {
        // Index 1, 2 or 3 selects small, medium or big; any other index leaves the size as it is.
        // An int argument picks this overload, a float picks the pixel one.
        if (index == 1) {
            m_fFontSize = m_fFontSize_Small;
        } else if (index == 2) {
            m_fFontSize = m_fFontSize_Medium;
        } else if (index == 3) {
            m_fFontSize = m_fFontSize_Big;
        }
    }
    
    /*----------------------------------------------------------------------------*/
    public float getFontSizeSmall() {
        return m_fFontSize_Small;
    }
    
    /*----------------------------------------------------------------------------*/
    public float getFontSizeMedium() {
        return m_fFontSize_Medium;
    }

    /*----------------------------------------------------------------------------*/
    public float getFontSizeBig() {
        return m_fFontSize_Big;
    }
    
    /*----------------------------------------------------------------------------*/
    public void resetData() {
        // Get dimensions
        m_fFontSize_Small = getResources().getDimension(R.dimen.plotTextsize_Small);
        m_fFontSize_Medium = getResources().getDimension(R.dimen.plotTextsize_Medium);
        m_fFontSize_Big = getResources().getDimension(R.dimen.plotTextsize_Big);
        m_fFontSize = m_fFontSize_Medium;
        
        m_bFatalError = false;
        m_fXmin = SigmaCurve.SCALE_MIN;
        m_fXmax = SigmaCurve.SCALE_MAX;
        m_fYmin = 0.0;
        m_fYmax = 0.0;

        m_strLabelX = null;
        m_strLabelY = null;
        m_strMainTitle = "";

        // Only the counter is cleared; old curve data stays in the slots until the next add
        // overwrites them.
        m_iCurveCount = 0;
        m_iCurveActive = -1;

        m_iXGridCount = 1;
        m_iYGridCount = 1;
        m_fDeltaX = 0.0;
        m_fDeltaY = 0.0;
    }
    
    /*----------------------------------------------------------------------------*/
    public void resetCurves(Activity act) {
    	// The outer catch swallows any failure while building paint or layout objects. The inner
    	// catch reports insufficient memory and sets the fatal flag when slot allocation throws,
    	// leaving some slots possibly null.
    	try {
    		m_Activity = act;
    		m_Dim = new PlotDim();
    		m_Rect = new Rect();
    		m_Paint = new Paint();
    		m_Paint.setStyle(Paint.Style.FILL);
    		m_Paint.setAntiAlias(true);
    		// Paint text size comes from m_fFontSize, which resetData sets, so the constructors
    		// call resetData first.
    		m_Paint.setTextSize(m_fFontSize);

    		m_iCurveCount = 0;
    		try {
    			m_Curve = new SigmaCurve[MAXCURVES];
    			for (int i = 0; i < MAXCURVES; i++) {
    				if (act != null) {
    					m_Curve[i] = new SigmaCurve(act);
    				} else {
    					m_Curve[i] = new SigmaCurve();
    				}
    			}
    		} catch (Throwable e) {
    			SigmaApp.showMessage(act, getResources().getString(R.string.strInsufficientMemory), true, true);    			
    			m_bFatalError = true;
    		}
    	} catch (Throwable e) {
    	}
        // Line slots are rebuilt even when curve allocation failed.
        resetLines();
    }
    
    /*----------------------------------------------------------------------------*/
    public void resetLines() {
        m_iLineCount = 0;
        try {
            m_Line = new SigmaLine[MAXLINES];
            for (int i = 0; i < MAXLINES; i++) {
                // Every slot is created up front and coloured by index, so getLine never returns
                // null for a valid index; a fresh slot's enabled state comes from SigmaLine.
                m_Line[i] = new SigmaLine();
                m_Line[i].setColor(COLOR_CURVE[i]);
            }
        } catch (Throwable e) {
            m_bFatalError = true;
        }
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean addLine(SigmaLine.LINETYPE type, double pos, SigmaLine.LINESTYLE style, int size) {
        // Appends into the next free slot with no duplicate check and returns false once all
        // MAXLINES slots are in use.
        if (m_iLineCount < MAXLINES) {
            m_Line[m_iLineCount].set(type, pos, style, size);
            m_iLineCount++;
            return true;
        }
        return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean addCurve(String fct) {
        // Picks the x range and point count for a new curve: the active curve's if it is a
        // function; otherwise the first function curve's; otherwise the SigmaCurve defaults.
        // Example: an active data curve plus a function curve sampled over -5..5 gives the new
        // curve -5..5.
        try {
        	double xmin, xmax;
        	int points;
            if ((m_iCurveActive >= 0) && (m_iCurveActive < m_iCurveCount)) {
                if (m_Curve[m_iCurveActive].isFunction()) {
                    xmin = m_Curve[m_iCurveActive].getXmin();
                    xmax = m_Curve[m_iCurveActive].getXmax();
                    points = m_Curve[m_iCurveActive].getPoints();
                } else {
                	xmin = SigmaCurve.SCALE_MIN;
                	xmax = SigmaCurve.SCALE_MAX;
                	points = SigmaCurve.DEFPOINTS;
                	for (int i = 0; i < m_iCurveCount; i++) {
	                    if (m_Curve[i].isFunction()) {
	                    	xmin = m_Curve[i].getXmin();
	                    	xmax = m_Curve[i].getXmax();
	                    	points = m_Curve[i].getPoints();
	                        break;
	                    }
                	}
                }
            } else {
            	xmin = SigmaCurve.SCALE_MIN;
            	xmax = SigmaCurve.SCALE_MAX;
            	points = SigmaCurve.DEFPOINTS;
        	}
            // The private updateCurve decides whether this is a new curve, a re-sample of the
            // active one, or a refusal.
            return updateCurve(fct, xmin, xmax, points);
            
        } catch (Throwable e) {}
        return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean addCurve(String fct, double xmin, double xmax) {
        // Same selection as addCurve(String) but only for the point count; the caller's range is
        // used, and an empty or inverted range is replaced later in updateCurve.
        try {
        	int points;
            if ((m_iCurveActive >= 0) && (m_iCurveActive < m_iCurveCount)) {
                if (m_Curve[m_iCurveActive].isFunction()) {
                    points = m_Curve[m_iCurveActive].getPoints();
                } else {
                	points = SigmaCurve.DEFPOINTS;
                	for (int i = 0; i < m_iCurveCount; i++) {
	                    if (m_Curve[i].isFunction()) {
	                    	points = m_Curve[i].getPoints();
	                        break;
	                    }
                	}
                }
            } else {
            	points = SigmaCurve.DEFPOINTS;
        	}
            return updateCurve(fct, xmin, xmax, points);
            
        } catch (Throwable e) {}
        return false;
    }

    /*----------------------------------------------------------------------------*/
    public boolean addCurve(String fct, double xmin, double xmax, int points) {
        return updateCurve(fct, xmin, xmax, points);
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean updateCurve(double xmin, double xmax) {
        // Re-samples the active function curve over a new range, keeping its text and point count.
        // Returns false when there is no valid active curve, when it is a data curve, or when the
        // range is unchanged.
        if ((m_iCurveActive >= 0) && (m_iCurveActive < m_iCurveCount)) {
            if (m_Curve[m_iCurveActive].isFunction()) {
                String fct = m_Curve[m_iCurveActive].getFunction();
                int points = m_Curve[m_iCurveActive].getPoints();
                return updateCurve(fct, xmin, xmax, points);
            }
        }
        return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean updateCurveAll(double xmin, double xmax) {
    	// The private updateCurve refuses a name that belongs to a non-active curve, so each
    	// function curve is made active in turn and the original index is put back on both success
    	// and failure. Curves already at the requested range are skipped, and every successful
    	// update rescales and repaints.
    	try {
	        if ((m_iCurveCount < 1) || (m_iCurveCount > MAXCURVES)) {
	            return false;
	        }
	        int index = m_iCurveActive;
	        for (int i = 0; i < m_iCurveCount; i++) {
	            if (m_Curve[i].isFunction() && ((xmin != m_Curve[i].getXmin()) || (xmax != m_Curve[i].getXmax()))) {
	            	m_iCurveActive = i;
	                String fct = m_Curve[i].getFunction();
	                int points = m_Curve[i].getPoints();
	                if (!updateCurve(fct, xmin, xmax, points)) {
	                	m_iCurveActive = index;
	                	return false;
	            	}
	            }
	        }
	        m_iCurveActive = index;
	        return true;
    	} catch (Throwable e) {}
    	return false;
    }

    /*----------------------------------------------------------------------------*/
    public boolean updateCurve(String fct) {
    	try {
	        if ((m_iCurveActive >= 0) && (m_iCurveActive < m_iCurveCount)) {
	            if (m_Curve[m_iCurveActive].isFunction()) {
	            	int points = m_Curve[m_iCurveActive].getPoints();
	                // Uses the active curve's first and last sample x and its point count. A name
	                // the active curve already has re-samples it; a name no curve has is added as
	                // a new curve in the next slot; a name held by another curve returns false.
	                return updateCurve(fct, m_Curve[m_iCurveActive].getX(0), m_Curve[m_iCurveActive].getX(points - 1), points);
	            }
	        }
    	} catch (Throwable e) {}
        return false;
    }

    /*----------------------------------------------------------------------------*/
    public boolean updateCurve(int points) {
        if ((m_iCurveActive >= 0) && (m_iCurveActive < m_iCurveCount)) {
            if (m_Curve[m_iCurveActive].isFunction()) {
                String fct = m_Curve[m_iCurveActive].getFunction();
                // Keeps the active curve's first sample x and stored maximum x while changing the
                // point count; an unchanged count returns false.
                return updateCurve(fct, m_Curve[m_iCurveActive].getX(0), m_Curve[m_iCurveActive].getXmax(), points);
            }
        }
        return false;
    }

    /*----------------------------------------------------------------------------*/
    private boolean updateCurve(String fct, double xmin, double xmax, int points) {
    	// Rules: text length 1..100. A case-insensitive match must be the active curve and must be
    	// a function, and identical range and point count mean nothing to do, so false is
    	// returned. An unmatched name takes the next free slot, or fails with a message when all
    	// are taken.
    	if (fct == null) return false;
    	try {
	    	if (fct.equals("")) return false;
	    	if ((fct.length() < 1) || (fct.length() > 100)) return false;
	        int index = 0;
	        boolean olddef = false;
	
	        if (m_iCurveCount > 0) {
	            for (int i = 0; i < m_iCurveCount; i++) {
	                if (fct.equalsIgnoreCase(m_Curve[i].getFunction())) {
	                    olddef = true;
	                    if (i != m_iCurveActive) {
	                    	// Each function text may appear in only one slot, so a duplicate of
	                    	// another curve is refused rather than plotted twice.
	                    	return false;	// Function already plotted as another curve
	                	}
	                    index = i;
	                    // Nothing we have to do in this case
		                if ((xmin == m_Curve[index].getXmin()) &&
		                    (xmax == m_Curve[index].getXmax()) &&
		                    (points == m_Curve[index].getPoints())) {
		                    	return false;
		                }
	                    break;
	                }
	            }
	        }
	        if (!olddef) {
	            index = m_iCurveCount;
	            if (index >= MAXCURVES) {
	            	if (getVerbose()) {
	            		SigmaApp.showMessage(m_Activity, getContext().getString(R.string.strMaxCurves), true, true);
	            	}
	                return false;
	            }
	        } else {
	          // A data set whose name equals the text cannot be re-sampled as a function.
	          if (!m_Curve[index].isFunction()) return false;
	        }
	        
	        // An empty or inverted range, such as 5..5, is replaced by the first function curve's
	        // range, or the SigmaCurve defaults when there is none.
	        if (xmin >= xmax) {
	        	xmin = getFunctionXmin();
		    	xmax = getFunctionXmax();
	        }
	            
	        // Only a successful setFunction changes the count, colour, scale or view; on failure
	        // the slot may hold whatever setFunction left, but the count does not include it.
	        boolean res = m_Curve[index].setFunction(fct, xmin, xmax, points);
	        if (res) {
		        if (!olddef) {
		            m_iCurveCount++;
		            m_Curve[index].setColor(COLOR_CURVE[index]);
		        }
		        // Only the first curve ever added becomes active here; later additions leave the
		        // selection alone.
		        if (m_iCurveCount == 1) {
		            setCurveActive(index);
		        }
		        
		        autoScale();
		        invalidate();
		        
		        if (getVerbose()) {
			        // The success message appears only for new curves and only while the
			        // "PlotReplotCurve" preference is false.
			        SharedPreferences pref = getContext().getSharedPreferences("Comet", Context.MODE_PRIVATE);
			        if ((!olddef) && !pref.getBoolean("PlotReplotCurve", false)) {
			        	SigmaApp.showMessage(m_Activity, fct + " " + getContext().getString(R.string.strCurvePlotted), false);
			        }
		        }
	        }
	        return res;
    	} catch (Throwable e) {}
    	return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean isCurvePlotted(String fct) {
    	// Compares against each live curve's getFunction() value, the same value addData compares
    	// data names with, so data curves match too.
    	if (fct == null) return false;
    	try {
	    	if (fct.equals("")) return false;
	    	if ((fct.length() < 1) || (fct.length() > 100)) return false;
	        if (m_iCurveCount > 0) {
	            for (int i = 0; i < m_iCurveCount; i++) {
	                if (fct.equalsIgnoreCase(m_Curve[i].getFunction()))
	                    return true;
	            }
	        }
    	} catch (Throwable e) {}
        return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean addData(String name, String dataX, String dataY, String lineSize, String symbolSize) {
    	// All five strings must be non-empty. A name already in use returns true without replacing
    	// the existing curve. The maximum-curves message is shown even when verbose is off.
    	try {
	        if ((name == null) || (dataX == null) || (dataY == null) ||
	        	(lineSize == null) || (symbolSize == null)) return false;
	    	if (name.equals("") || dataX.equals("") || dataY.equals("") ||
	    		lineSize.equals("") || symbolSize.equals("")) return false;
	        if (m_iCurveCount > 0) {
	            for (int i = 0; i < m_iCurveCount; i++) {
	                if (name.equalsIgnoreCase(m_Curve[i].getFunction())) {
	                	if (getVerbose()) {
		                	SigmaApp.showMessage(m_Activity, getContext().getString(R.string.strDataCurveAlreadyPlotted), true);
	                	}
	                    return true;
	                }
	            }
	        }
	        if (m_iCurveCount >= MAXCURVES) {
            	SigmaApp.showMessage(m_Activity, getContext().getString(R.string.strMaxCurves), true, true);
	            return false;
	        }
	        
	        int index = m_iCurveCount;
	        // setData parses the strings; only on success does the new slot count, get its colour
	        // and, if it is the only curve, become active.
	        boolean res = m_Curve[index].setData(name, dataX, dataY, lineSize, symbolSize);
	        if (res) {
	            m_iCurveCount++;
	            m_Curve[index].setColor(COLOR_CURVE[index]);
	            
	            if (m_iCurveCount == 1) {
	                setCurveActive(index);
	            }
	            
	            autoScale();
	            invalidate();
	
	            if (getVerbose()) {
		            SharedPreferences pref = getContext().getSharedPreferences("Comet", Context.MODE_PRIVATE);
		            if (!pref.getBoolean("PlotReplotCurve", false)) {
		            	SigmaApp.showMessage(m_Activity, "'" + name + "' " + getContext().getString(R.string.strCurvePlotted), false);
		            }
		        }
	        }
	        return res;
    	} catch (Throwable e) {}
    	return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean addData(String name, String dataX, String dataY, int points) {
    	try {
	        if ((name == null) || (dataX == null) || (dataY == null)) return false;
	    	if (name.equals("") || dataX.equals("") || dataY.equals("")) return false;
	    	if ((points < SigmaCurve.MINPOINTS) || (points > SigmaCurve.MAXPOINTS)) return false;
	        if (m_iCurveCount > 0) {
	            for (int i = 0; i < m_iCurveCount; i++) {
	                if (name.equalsIgnoreCase(m_Curve[i].getFunction())) {
	                    return true;
	                }
	            }
	        }
	        if (m_iCurveCount >= MAXCURVES) {
            	SigmaApp.showMessage(m_Activity, getContext().getString(R.string.strMaxCurves), true, true);
	            return false;
	        }
	        
	        int index = m_iCurveCount;
	        boolean res = m_Curve[index].setData(name, dataX, dataY, points);
	        if (res) {
	            m_iCurveCount++;
	            m_Curve[index].setColor(COLOR_CURVE[index]);
	
	            autoScale();
	            invalidate();
	
	            if (getVerbose()) {
		            SharedPreferences pref = getContext().getSharedPreferences("Comet", Context.MODE_PRIVATE);
		            if (!pref.getBoolean("PlotReplotCurve", false)) {
		            	SigmaApp.showMessage(m_Activity, "'" + name + "' " + getContext().getString(R.string.strCurvePlotted), false);
		            }
		        }
	        }
	        return res;
    	} catch (Throwable e) {}
    	return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public void removeCurveAll() {
    	try {
	        for (int i = 0; i < MAXCURVES; i++) {
	            m_Curve[i].reset();
	        }
	        m_iCurveCount = 0;
	        m_iCurveActive = -1;
	    	invalidate();
    	} catch (Throwable e) {}
    }
    
    /*----------------------------------------------------------------------------*/
    public void removeCurve(String fct) {
    	// A string that parses as a non-negative integer is taken as a slot index before any name
    	// match is tried. "-1" parses but fails the test and goes on to the name search.
    	if (fct == null) return;
    	if (fct.equals("")) return;
    	
    	int ndata = -1;
    	try {
    		ndata = Integer.parseInt(fct);
    	} catch (Throwable e) {
    	}
    	if (ndata >= 0) {
    		removeCurve(ndata);
    		return;
    	}
    	
    	try {
	        if (m_iCurveCount > 0) {
	            for (int i = 0; i < m_iCurveCount; i++) {
	                if (fct.equalsIgnoreCase(m_Curve[i].getFunction())) {
	                	removeCurve(i);
	                	return;
	                }
	            }
	        }
    	} catch (Throwable e) {}
    }

    /*----------------------------------------------------------------------------*/
    public void removeCurve(int ndata) {
    	// Removes by index and keeps slots packed, without rescaling or repainting. Example: with
    	// 4 curves, removing 1 copies slot 2 into 1 and 3 into 2, resets 3 and leaves a count of
    	// 3. The active index is not adjusted; getCurveActive later clamps it.
    	if (ndata < 0) return;
    	if (ndata >= m_iCurveCount) return;
    	if (m_iCurveCount <= 0) return;
    	
    	try {
	    	// A lone curve needs no shifting; its slot is reset directly.
	    	if ((m_iCurveCount == 1) && (ndata == 0)) {
	            m_Curve[0].reset();
	    		m_iCurveCount--;
	    		return;
	    	}
	        if (ndata != (m_iCurveCount - 1)) {
	            for (; ndata < (m_iCurveCount - 1); ndata++) {
	                m_Curve[ndata].copy(m_Curve[ndata + 1]);
	            }
	            m_Curve[m_iCurveCount - 1].reset();
	        } else {
	            m_Curve[ndata].reset();
	        }
	        m_iCurveCount--;
    	} catch (Throwable e) {}
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean isFunctionPlotted(String function) {
        // Same matching as isCurvePlotted: case-insensitive, against every live curve's
        // getFunction() value.
        if (function == null) return false;
        if (function.equals("")) return false;
        if ((function.length() < 1) || (function.length() > 100)) return false;
        try {
            if (m_iCurveCount > 0) {
                for (int i = 0; i < m_iCurveCount; i++) {
                    if (function.equalsIgnoreCase(m_Curve[i].getFunction())) {
                    	return true;
                    }
                }
            }
        } catch (Throwable e) {}
        return false;
    }
    
    /*----------------------------------------------------------------------------*/
    public boolean isScaleValid() {
    	// Looks only at the lowest and highest y labels for "NAN" or "INF" in any case. Missing
    	// labels, a grid count below 1, or a label array too short for the count all count as
    	// valid.
    	boolean res = true;
    	if (m_strLabelY == null) return res;
    	if (m_iYGridCount < 1) return res;
    	try {
	    	String label = m_strLabelY[0].toUpperCase(SigmaApp.LOCALET);
	    	boolean firstValid = !label.contains("NAN") && !label.contains("INF");
	    	label = m_strLabelY[m_iYGridCount].toUpperCase(SigmaApp.LOCALET);
	    	res = firstValid && !label.contains("NAN") && !label.contains("INF");
    	} catch (Throwable e) {
    		res = true;
    	}
    	return res;
    }

    /*----------------------------------------------------------------------------*/
    private void updateDim() {
    	// Layout: text height comes from a sample number string; the toolbar width from "WWW",
    	// clamped to 32..256 px; the left label width from the widest y label. Example: text
    	// height 14 gives margintx 28, marginty 7, starty 28 and heighta = height - 84.
    	try {
	    	//-------------------------------------------
	    	//  Calculate plot frame dimensions update
	    	//-------------------------------------------
	        m_Dim.width = getWidth();
	        m_Dim.height = getHeight();
	        m_Paint.setTypeface(Typeface.DEFAULT_BOLD);
	        m_Paint.setTextSize(m_fFontSize);
	        m_Paint.getTextBounds("  99.99e99  ", 0, 12, m_Rect);

	        m_Dim.textwidth = m_Rect.width();
	        m_Dim.textheight = m_Rect.height();

	        //  Get toolbar width depending on font size
	        //  Take the worst case
			m_Paint.getTextBounds("WWW", 0, 3, m_Rect);
			float width = m_Rect.width();

			if (width < 32) {
				width = 32;
			} else if (width > 256) {
				width = 256;
	    	}
	
	    	m_Dim.margintx = 2 * m_Dim.textheight; // tickmark distance below x axis
	        m_Dim.marginty = 0.5f * m_Dim.textheight;   // label distance besides y axis
	
	        //  Calculate y label width depending on left side label text
			float minsize = 10.0f;
			float tmp = 10.0f;
			float ysize = 0.0f;
			if (m_strLabelY != null) {
				m_Paint.getTextBounds(m_strLabelY[0], 0, m_strLabelY[0].length(), m_Rect);
				ysize = m_Rect.width() + 4 * m_Dim.marginty;
				if (m_strLabelY.length > 1) {
					m_Paint.getTextBounds(m_strLabelY[m_strLabelY.length - 1], 0, m_strLabelY[m_strLabelY.length - 1].length(), m_Rect);
					tmp = m_Rect.width() + 4 * m_Dim.marginty;
					if (tmp > ysize) {
						ysize = tmp;
					}
				}
				if (ysize > 10.0f) {
					minsize = ysize;
				}
			}
			
	        //  Take the worst case too
			m_Paint.getTextBounds("99999.999e99999", 0, 15, m_Rect);
			tmp = m_Rect.width() + 4 * m_Dim.marginty;
			
			if (m_strLabelY != null) {
				m_Paint.setTextSize(m_fFontSize);
				m_Paint.getTextBounds(m_strLabelY[0], 0, m_strLabelY[0].length(), m_Rect);
				ysize = m_Rect.width() + 4 * m_Dim.marginty;
				if (m_strLabelY.length > 1) {
					for (int i = 1; i < m_strLabelY.length; i++) {
						m_Paint.getTextBounds(m_strLabelY[i], 0, m_strLabelY[i].length(), m_Rect);
				        m_Dim.textwidth = m_Rect.width() + 4 * m_Dim.marginty;
						if (m_Dim.textwidth > ysize) ysize = m_Dim.textwidth;
					}
				}
			}
			// Example: minsize 40 and cap 150 give 60 for a widest label of 60, and 150 for a
			// widest label of 200.
			float labelwidth = ysize < minsize ? minsize : (ysize > tmp ? tmp : ysize);

			m_Dim.tooldim = width;
			// The plot spans from the label column to the toolbar, so stopx equals width minus the
			// toolbar width, and the toolbar boxes sit just right of the frame.
			m_Dim.widtha = m_Dim.width - labelwidth - m_Dim.tooldim;
			// Two text heights are reserved above the frame for the marker readout, four below for
			// the x labels and the angle unit line.
			m_Dim.heighta = m_Dim.height - (2 * m_Dim.textheight + 4 * m_Dim.textheight);

			// Get offset in x and y direction
			m_Dim.startx = labelwidth;
			m_Dim.stopx = m_Dim.startx + m_Dim.widtha;
			m_Dim.starty = 2.0f * m_Dim.textheight;
			m_Dim.stopy = m_Dim.starty + m_Dim.heighta;
    	} catch (Throwable e) {}
    }
    
    /*----------------------------------------------------------------------------*/
    private float distanceFrom(float x, float y) {
        // Pixel distance from the current marker; used to pick the curve point nearest the tap.
        return (float) Math.sqrt((x - m_fMarkerPosX) * (x - m_fMarkerPosX) + (y - m_fMarkerPosY) * (y - m_fMarkerPosY));
    }
    
    /*----------------------------------------------------------------------------*/
    public int getToolbarDim() {
        // Returns the number of fixed toolbar items, not a pixel size.
        return TOOLBAR_PLOT.length;
    }
    
    /*----------------------------------------------------------------------------*/
    public int inToolbar() {
        // Hit-tests the marker against the toolbar column using the layout from the last
        // updateDim. Slots stack upward from stopy, each tooldim high; 0..2 are the fixed items
        // and 3+i is curve i. With tooldim 42 (40 after the inset) and stopy 500: y 470 gives 0, y
        // 430 gives 1, y 370 gives 3, which is curve 0.
        int tool = -1;

        float tooldim = m_Dim.tooldim - 2.0f; // Toolbar dimension

        if ((m_fMarkerPosX < (m_Dim.stopx + 1.0f)) || (m_fMarkerPosX > (m_Dim.stopx + 1.0f + tooldim))) {
            return tool;
        }
        
        int n = TOOLBAR_PLOT.length + getCurveCount();

        // Items are stacked upwards from the bottom of the plot
        float ystart = m_Dim.stopy;
        for (int i = 0; i < n; i++) {
            if ((m_fMarkerPosY >= (ystart - tooldim)) && (m_fMarkerPosY < ystart)) {
                tool = i;
                break;
            }
            ystart = ystart - tooldim;
        }
        
        return tool;
    }

    /*----------------------------------------------------------------------------*/
    @Override
    protected void onDraw(Canvas canvas) {
        // Layout is recomputed on every draw so it follows the view size, the font size and the
        // current y labels.
        super.onDraw(canvas);

        float x = 0, y = 0, ds = 0;
        double ymin = m_fYmin;
        String fct = "";

        float closestPX = 0, closestPY = 0;
        float distMin = 0;

        double closestX = 0, closestY = 0;
        int closestPoint = -1;
        boolean bangleOnly = false;
        boolean bline = false;
        
        //-------------------------------------------
        //  Update plot frame dimensions
        //-------------------------------------------
        updateDim();
        
        try {
        	// Save settings for writing later again
            float strokeSaved  = m_Paint.getStrokeWidth();
            float fontSizeSaved  = m_Paint.getTextSize();
            Paint.Style styleSaved  = m_Paint.getStyle();
            Typeface typeSaved  = m_Paint.getTypeface();
            int colorSaved = m_Paint.getColor();
            
            // Round joins and caps keep thick curve segments joined without gaps at sharp turns.
            m_Paint.setStrokeJoin(Paint.Join.ROUND);
            m_Paint.setStrokeCap(Paint.Cap.ROUND);
            m_Paint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.GRAY);

	        //-------------------------------------------
	        //  prepare screen
	        //-------------------------------------------
	        m_Paint.setTypeface(Typeface.DEFAULT_BOLD);
	        m_Paint.setTextSize(m_fFontSize);
	
	        int gridcolor   = getContext().getColor(R.color.plotGrid);
	        int coloractive = getContext().getColor(R.color.itemSelected);
	        
	        // State is captured again after the bold typeface and plot font size are set, so every
	        // restore below returns to this bold state rather than to the paint as it was on
	        // entry.
	        fontSizeSaved  = m_Paint.getTextSize();
	        styleSaved  = m_Paint.getStyle();
	        typeSaved  = m_Paint.getTypeface();
	        colorSaved = m_Paint.getColor();
	        strokeSaved = m_Paint.getStrokeWidth();
	        
	        canvas.drawColor(getContext().getColor(R.color.dialogBackground));
	
	        // Frame around screen
	        m_Paint.setColor(gridcolor);
	        m_Paint.setStyle(Paint.Style.STROKE);
	        m_Paint.setStrokeWidth(2.0f);
	        // Inset by 1 px so the 2 px stroke stays fully inside the view.
	        canvas.drawRect(1.0f, 1.0f, m_Dim.width - 1.0f, m_Dim.height - 1.0f, m_Paint);
	
	        m_Paint.setTextSize(fontSizeSaved);
	        m_Paint.setStyle(styleSaved);
	        m_Paint.setTypeface(typeSaved);
	        m_Paint.setColor(colorSaved);
	        m_Paint.setStrokeWidth(strokeSaved);
	
	        //-------------------------------------------
	        //  Hint text if no curve is plotted
	        //-------------------------------------------
	        if (m_iCurveCount < 1) {
	        	if (getVerbose()) {
		            // No curve entered for plotting
		            m_Paint.setTextSize(m_fFontSize_Medium);
		            m_Paint.setColor(Color.WHITE);
		            m_Paint.setTextAlign(Paint.Align.CENTER);
		            canvas.drawText(getContext().getString(R.string.strEmptyGraphOne), m_Dim.startx + m_Dim.widtha * 0.5f, m_Dim.starty + m_Dim.heighta * 0.5f, m_Paint);
		            canvas.drawText(getContext().getString(R.string.strEmptyGraphTwo), m_Dim.startx + m_Dim.widtha * 0.5f, m_Dim.starty + m_Dim.heighta * 0.5f + 2.0f * m_Dim.textheight, m_Paint);
		            canvas.drawText(getContext().getString(R.string.strEmptyGraphThree), m_Dim.startx + m_Dim.widtha * 0.5f, m_Dim.starty + m_Dim.heighta * 0.5f + 4.0f * m_Dim.textheight, m_Paint);
				}
	
	            m_Paint.setTextSize(fontSizeSaved);
		        m_Paint.setStyle(styleSaved);
		        m_Paint.setTypeface(typeSaved);
		        m_Paint.setColor(colorSaved);
		        m_Paint.setStrokeWidth(strokeSaved);
		        return;
	        }
	        
	        //-------------------------------------------
	        //  Get scale factor for transforming units
	        //-------------------------------------------
	        float fdx = m_Dim.widtha;
	        float fdy = m_Dim.heighta;
	        // Pixels per data unit on each axis. Example: widtha 400 over x -10..10 gives 20 px
	        // per unit.
	        float xs = fdx / (float)(m_fXmax - m_fXmin);
	        float ys = fdy / (float)(m_fYmax - m_fYmin);
	        float startx = m_Dim.startx;
	        float starty = m_Dim.starty;
	
	        //-------------------------------------------
	        //  Calculate marks for X and Y axis
	        //-------------------------------------------
	        boolean hasError = false;
	        // X labels: index 0 at the left edge, i+1 at each of the count-1 inner grid lines, and
	        // the last at the right edge, so the array must hold count+1 strings, as grid() builds
	        // it. Any label containing NAN or INF sets hasError.
	        if (m_iXGridCount >= 1) {
	            // Mark for x (horizontal)
	            x = m_Dim.widtha / m_iXGridCount;
	            float markx = m_Dim.startx + x;
	            m_Paint.setTextAlign(Paint.Align.CENTER);
	            
	            m_Paint.setColor(Color.WHITE);
	            canvas.drawText(m_strLabelX[0], m_Dim.startx, m_Dim.stopy + m_Dim.margintx, m_Paint);
	            
	            String str = m_strLabelX[0].toUpperCase(SigmaApp.LOCALET);
            	hasError = str.contains("NAN");
            	if (!hasError) {
            		hasError = str.contains("INF");
            	}
	
	            for (int i = 0; i < (m_iXGridCount - 1); i++) {	
	                m_Paint.setColor(gridcolor);
	                canvas.drawLine(markx, m_Dim.starty, markx, m_Dim.stopy, m_Paint);
	
	                m_Paint.setColor(Color.WHITE);
	                canvas.drawText(m_strLabelX[i + 1], markx, m_Dim.stopy + m_Dim.margintx, m_Paint);
	                
	                markx = markx + x;
	                if (!hasError) {
	                	str = m_strLabelX[i + 1].toUpperCase(SigmaApp.LOCALET);
	                	hasError = str.contains("NAN");
	                	if (!hasError) {
	                		hasError = str.contains("INF");
	                	}
	                }
	            }
	            
		        m_Paint.setColor(Color.WHITE);
		        canvas.drawText(m_strLabelX[m_iXGridCount], m_Dim.stopx, m_Dim.stopy + m_Dim.margintx, m_Paint);
	        
                if (!hasError) {
                	str = m_strLabelX[m_iXGridCount].toUpperCase(SigmaApp.LOCALET);
                	hasError = str.contains("NAN");
                	if (!hasError) {
                		hasError = str.contains("INF");
                	}
                }
	        }
	        
	        
	        // Y labels run top-down from the highest index. With a count of 4: [4] at the top,
	        // [3], [2], [1] at the inner lines, [0] at the bottom. Baselines are shifted down by
	        // marginty to sit roughly centred on each line.
	        if (m_iYGridCount >= 1) {
	            // Mark for y (vertical)
	            y = m_Dim.heighta / m_iYGridCount;
	            float marky = m_Dim.starty + y;
	            m_Paint.setTextAlign(Paint.Align.RIGHT);
	            
	            m_Paint.setColor(Color.WHITE);
	            canvas.drawText(m_strLabelY[m_iYGridCount], m_Dim.startx - m_Dim.marginty, m_Dim.starty + m_Dim.marginty, m_Paint);
	            
                if (!hasError) {
		            String str = m_strLabelY[m_iYGridCount].toUpperCase(SigmaApp.LOCALET);
                	hasError = str.contains("NAN");
                	if (!hasError) {
                		hasError = str.contains("INF");
                	}
                }
                
	            for (int i = 0; i < (m_iYGridCount - 1); i++) {	
	                m_Paint.setColor(gridcolor);
	                canvas.drawLine(m_Dim.startx, marky, m_Dim.stopx, marky, m_Paint);
	
	                m_Paint.setColor(Color.WHITE);
	                canvas.drawText(m_strLabelY[m_iYGridCount - i - 1], m_Dim.startx - m_Dim.marginty, m_Dim.marginty + marky, m_Paint);
	                
	                marky = marky + y;
	                if (!hasError) {
			            String str = m_strLabelY[m_iYGridCount - i - 1].toUpperCase(SigmaApp.LOCALET);
	                	hasError = str.contains("NAN");
	                	if (!hasError) {
	                		hasError = str.contains("INF");
	                	}
	                }
	            }
	            
		        m_Paint.setColor(Color.WHITE);
		        canvas.drawText(m_strLabelY[0], m_Dim.startx - m_Dim.marginty, m_Dim.stopy + m_Dim.marginty, m_Paint);
	        
                if (!hasError) {
		            String str = m_strLabelY[0].toUpperCase(SigmaApp.LOCALET);
                	hasError = str.contains("NAN");
                	if (!hasError) {
                		hasError = str.contains("INF");
                	}
                }
	        }
	
	
	        //-------------------------------------------
	        //  draw frame around
	        //-------------------------------------------
	        m_Paint.setStrokeWidth(2.0f);
	        m_Paint.setColor(Color.WHITE);
	
	        canvas.drawLine(m_Dim.startx, m_Dim.starty, m_Dim.startx, m_Dim.stopy, m_Paint);     // left
	        canvas.drawLine(m_Dim.stopx	, m_Dim.starty, m_Dim.stopx	, m_Dim.stopy, m_Paint);     // right
	        canvas.drawLine(m_Dim.startx, m_Dim.starty, m_Dim.stopx	, m_Dim.starty, m_Paint);    // top
	        canvas.drawLine(m_Dim.startx, m_Dim.stopy, m_Dim.stopx	, m_Dim.stopy, m_Paint);     // bottom

	        //-------------------------------------------
	        //  Draw vertical/horizontal lines in the graph (user defined)
	        //-------------------------------------------
	        if (m_iLineCount >= 1) {
	            double pos;
	            for (int i = 0; i < MAXLINES; i++) {
	                pos = getLine(i).getPos();
	                if (!getLine(i).isEnabled()) continue;
	                // Check if line is in interval of graph in x or y direction
                    if (getLine(i).getType() == SigmaLine.LINETYPE.HORIZONTAL) {
                        if ((pos < m_fYmin) || (pos > m_fYmax)) continue;
                    } else if (getLine(i).getType() == SigmaLine.LINETYPE.VERTICAL) {
                        if ((pos < m_fXmin) || (pos > m_fXmax)) continue;
                    }
                    
	                float linesize = getLine(i).getSize();
	                m_Paint.setStrokeWidth(linesize);
	                m_Paint.setColor(getLine(i).getColor());
	
                    if (getLine(i).getType() == SigmaLine.LINETYPE.HORIZONTAL) {
		                // Screen y grows downward, so the value is flipped. Example: y range
		                // 0..10, heighta 200, starty 28, pos 2.5: ys is 20, giving 200 - 50 + 28 =
		                // 178.
		                y = m_Dim.heighta - ((float)(pos - m_fYmin) * ys) + starty;
		                canvas.drawLine(m_Dim.startx	, y, m_Dim.startx + m_Dim.widtha, y, m_Paint);     // horizontal line
                    } else if (getLine(i).getType() == SigmaLine.LINETYPE.VERTICAL) {
		                x = startx + ((float)(pos - m_fXmin) * xs);
		                canvas.drawLine(x, m_Dim.starty, x, m_Dim.starty + m_Dim.heighta, m_Paint);     // vertical line
                    }
	            }
	        }
	        
	        // A NaN or infinite label means the scale is unusable: the error text replaces curves,
	        // marker and toolbar, and the paint is restored before returning.
	        if (hasError) {
	            m_Paint.setTextAlign(Paint.Align.CENTER);
	            m_Paint.setColor(Color.WHITE);
	            x = m_Dim.width * 0.5f;
	            canvas.drawText(getContext().getString(R.string.strCurveEvalErrorOne), x, m_Dim.starty + m_Dim.heighta * 0.5f + 0.0f * m_Dim.textheight, m_Paint);
	            if (getVerbose()) {
		            canvas.drawText(getContext().getString(R.string.strCurveEvalErrorTwo), x, m_Dim.starty + m_Dim.heighta * 0.5f + 1.5f * m_Dim.textheight, m_Paint);
		            canvas.drawText(getContext().getString(R.string.strCurveEvalErrorThree), x, m_Dim.starty + m_Dim.heighta * 0.5f + 3.0f * m_Dim.textheight, m_Paint);
	            	m_Paint.setColor(Color.rgb(255, 200, 180));
		            canvas.drawText(getContext().getString(R.string.strCurveEvalErrorFour), x, m_Dim.starty + m_Dim.heighta * 0.5f + 4.5f * m_Dim.textheight, m_Paint);
		            canvas.drawText(getContext().getString(R.string.strCurveEvalErrorFive), x, m_Dim.starty + m_Dim.heighta * 0.5f + 6.0f * m_Dim.textheight, m_Paint);
		            canvas.drawText(getContext().getString(R.string.strCurveEvalErrorSix), x, m_Dim.starty + m_Dim.heighta * 0.5f + 7.5f * m_Dim.textheight, m_Paint);
	            }
	            
	            m_Paint.setTextSize(fontSizeSaved);
		        m_Paint.setStyle(styleSaved);
		        m_Paint.setTypeface(typeSaved);
		        m_Paint.setColor(colorSaved);
		        m_Paint.setStrokeWidth(strokeSaved);
		        return;
	        }
	        
	        m_Paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);

	        //-------------------------------------------
	        //  Draw curves and get nearest point on curve
	        //-------------------------------------------
	        distMin = Math.min(m_Dim.widtha / 10, m_Dim.heighta / 10);
	        float curveLineSize = 6.0f;
	        for (int cind = 0; cind < m_iCurveCount; cind++) {
	        	curveLineSize = getCurve(cind).getLineSize();
	            m_Paint.setStrokeWidth(curveLineSize);
	            
	            int points = m_Curve[cind].getPoints();
	            double constValue = 0.0f;
	            boolean bConstant = false;	// Constant function, drawn as horizontal line
	            if (m_Curve[cind].isFunction()) {
	            	fct = m_Curve[cind].getFunction();
	            	// Function text that is a plain number is drawn as one horizontal line across
	            	// the plot instead of sampled points, so it never provides a marker point.
	            	bConstant = SigmaApp.isNumber(fct);
	            	if (bConstant) {
	            		constValue = SigmaApp.toNumber(fct);
	            	}
	            }
	    		// Once any function text contains sin(, cos( or tan(, the flag stays set for the
	    		// rest of the draw and the angle unit is shown. A data curve leaves fct as the
	    		// previous curve set it.
	    		if (!bangleOnly) {
	                fct = fct.toLowerCase(SigmaApp.LOCALET);
	                bangleOnly = fct.contains("sin(") || fct.contains("cos(") || fct.contains("tan(");
	            }
	            m_Paint.setColor(COLOR_CURVE[cind]);
	            m_Paint.setTextSize(m_fFontSize);
	
		        bline = m_Curve[cind].getLine();
		        boolean bsymbol = m_Curve[cind].getSymbol();
		        boolean bstart = false;
	            if (!bConstant) {
		            // Points left of xmin are skipped and the first point right of xmax ends the
		            // loop. A point with y outside the range clears bstart, so no segment is drawn
		            // across the gap.
		            for (int i = 0; i < points; i++) {
		                if (m_Curve[cind].getX(i) < m_fXmin) {
		                    continue;
		                }
		                if (m_Curve[cind].getX(i) > m_fXmax) break;

		                if ((m_Curve[cind].getY(i) < m_fYmin) || (m_Curve[cind].getY(i) > m_fYmax)) {
		                    bstart = false;
		                    continue;
		                }
		
		                // Height above the lower y limit in data units. Example: ymin -1, ys 100,
		                // y 0.5, fdy 200 gives ds 1.5 and ydot 200 - 150 = 50, before starty is
		                // added.
		                ds = (float)(m_Curve[cind].getY(i) - ymin);
		                float xdot = 0, ydot = 0;
		
		                if (m_Curve[cind].getX(i) < m_fXmin) continue;
                        if (m_Curve[cind].getX(i) > m_fXmax) break;
		
		                // Get coordinates for the point on curve
		                xdot = (float)(m_Curve[cind].getX(i) -  m_fXmin) * xs;
		                ydot = fdy - ds * ys;
		                // Points are clamped to the plot area before being shifted to screen
		                // coordinates.
		                if (xdot < 0) {
		                    xdot = 0;
		                } else if (xdot > fdx) {
		                	xdot = fdx;
		                }
		                if (ydot < 0) {
		                    ydot = 0;
		                } else if (ydot > fdy) {
		                	ydot = fdy;
		                }
		                
		                xdot = startx + xdot;
		                ydot = starty + ydot;
		                
		                // Mark nearest point
		                if ((cind == m_iCurveActive) && isMarkerShown()) {
		                    float dist = distanceFrom(xdot, ydot);
                            // First point found
		                    if ((closestPoint < 0) || (dist < distMin)) {
		                        closestPoint = i;
		                        closestPX = xdot;
		                        closestPY = ydot;
		                        closestX = m_Curve[cind].getX(i);
		                        closestY = m_Curve[cind].getY(i);
		                        distMin = dist;
		                    }
		                }
		                
                        // Lines join consecutive visible points inside one segment; the first
                        // point of a segment only sets the line start.
                        if (bline && bstart) {
                            canvas.drawLine(x, y, xdot, ydot, m_Paint);
                        }
		                if (bsymbol) {
	                        m_Paint.setStyle(Paint.Style.FILL);		// For mapping symbol
	                        // Symbols are filled circles 4 px wider in radius than the curve's
	                        // line size; the style is put back so later strokes are not filled.
	                        canvas.drawCircle(xdot, ydot, curveLineSize + 4.0f, m_Paint);
	                        m_Paint.setStyle(styleSaved);
		                }
		
		                // x and y are reused here as the previous point's screen coordinates; they
		                // were used for grid spacing before, but bstart is false for the first
		                // point, so those values are never used as a segment start.
		                x = xdot;    // Save starting coordinates for line draw
		                y = ydot;
		                bstart = true;
		            }
                } else {
                	ds = (float)(constValue - ymin);
	                ds = fdy - ds * ys + starty;
	                canvas.drawLine(m_Dim.startx	, ds, m_Dim.startx + m_Dim.widtha, ds, m_Paint);     // horizontal line
                }
	        }
	        
	        // The nearest point is drawn as a cross and circle in the selection colour, with its x
	        // and y printed above the frame. The axis spans are passed to roundFormat along with
	        // each value.
	        if (isMarkerShown() && (closestPoint >= 0)) {
                // Marker exists
	        	if ((closestPX >= m_Dim.startx) && (closestPX <= m_Dim.stopx) &&
	        		(closestPY >= m_Dim.starty) && (closestPY <= m_Dim.stopy)) {

	            	m_Paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.LTGRAY);
	            	// curveLineSize holds the last curve's line size here, not necessarily the
	            	// active curve's; the marker uses one pixel less when it is above 2.
	            	m_Paint.setStrokeWidth(curveLineSize > 2.0f ? curveLineSize - 1.0f : curveLineSize);

	                String str = "x = " + SigmaParser.roundFormat(closestX, m_fXmax - m_fXmin);
	                str = str + "   y = ";
	                str = str + SigmaParser.roundFormat(closestY, m_fYmax - m_fYmin);
	
	                m_Paint.setColor(coloractive);
	                m_Paint.setStyle(Paint.Style.FILL);        // Mark with active color
	                float size = 2 * curveLineSize + 6.0f;
	                canvas.drawLine(closestPX - size, closestPY, closestPX + size, closestPY, m_Paint);
	                canvas.drawLine(closestPX, closestPY - size, closestPX, closestPY + size, m_Paint);
                    canvas.drawCircle(closestPX, closestPY, curveLineSize + 4.0f, m_Paint);
	
	                m_Paint.setTextAlign(Paint.Align.LEFT);
	                // The readout text takes the active curve's colour so it matches the marked
	                // curve.
	                m_Paint.setColor(COLOR_CURVE[m_iCurveActive]);
		            m_Paint.setShadowLayer(0, 0, 0, Color.LTGRAY);

	                // Coordinates above the frame
	                canvas.drawText(str, m_Dim.startx, m_Dim.starty - m_Dim.textheight / 2.0f, m_Paint);
	        	}
	        }
	
	        //-------------------------------------------
	        //  Show angle unit if trigonometric functions are plotted
	        //-------------------------------------------
	        if (bangleOnly) {
	            m_Paint.setShadowLayer(0.0f, 0.0f, 0.0f, gridcolor);
	            m_Paint.setTextSize(m_fFontSize_Small);
	            m_Paint.setTextAlign(Paint.Align.CENTER);
	            m_Paint.setColor(gridcolor);
	            if (getVerbose()) {
	            	// The application's angle unit selects the text: 0 gives radian, anything else
	            	// degree.
	            	canvas.drawText(((SigmaApp)m_Activity.getApplication()).getAngleUnit() == 0
				            		? getResources().getString(R.string.strAngleRadian)
				            		: getResources().getString(R.string.strAngleDegree),
				            		m_Dim.startx + m_Dim.widtha * 0.5f, m_Dim.stopy + m_Dim.textheight + m_Dim.margintx + 4.0f, m_Paint);
	            }
	        }
	
	        m_Paint.setTextAlign(Paint.Align.CENTER);
	        m_Paint.setTextSize(m_fFontSize);
	        m_Paint.setTypeface(Typeface.DEFAULT);
	        m_Paint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.WHITE);
	
	        //-------------------------------------------
	        //  Toolbar
	        //-------------------------------------------
	        m_Paint.setStrokeWidth(1.0f);
	        float tooldim = m_Dim.tooldim - 2.0f;
	
	        // The highlight follows the toolbar hit test only while the screen is touched;
	        // otherwise no item is highlighted.
	        int mark = inToolbar();
	        if (!isTouched()) {
	            mark = -1;
	        }
	
	        // Draw toolbar items on the right side, starting at the bottom
	        int n = TOOLBAR_PLOT.length; 
	
			float ystart = m_Dim.stopy;
	        // The fixed items are outlined boxes with a centred glyph. The touched item is
	        // skipped, leaving its slot empty, and drawn filled at the end so it sits on top.
	        for (int i = 0; i < n; i++) {
	            if (i == mark) {
	                // Touched item is drawn later
	                ystart = ystart - tooldim;
	                continue;
	            }
	            
	            m_Paint.setStyle(Paint.Style.STROKE);
	            m_Paint.setColor(gridcolor);
	            canvas.drawRect(m_Dim.stopx + 1.0f, ystart - tooldim, m_Dim.stopx + tooldim, ystart, m_Paint);
	            
		        m_Paint.getTextBounds(TOOLBAR_PLOT[i], 0, TOOLBAR_PLOT[i].length(), m_Rect);
		        
	            m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
	            m_Paint.setColor(SigmaApp.MENUCOLOR);	// Bright symbol
	            // Baseline = slot centre + half the glyph height, which centres the glyph
	            // vertically in its box.
	            canvas.drawText(TOOLBAR_PLOT[i], m_Dim.stopx + 1.0f + tooldim / 2.0f, ystart - tooldim / 2.0f + m_Rect.height() / 2.0f, m_Paint);
	            
	            ystart = ystart - tooldim;
	        }
	        
	        // Digit labels for the curve swatches; their count limits how many swatches can be
	        // labelled.
	        String[] num = {"1", "2", "3", "4", "5"};

	        //  Completely draw list of curves
	        // (CURVE1..5)
	        if (m_iCurveCount > 0) {
	            // Curve swatches start above the three fixed items, at stopy - 3 * tooldim.
	            ystart = m_Dim.stopy - TOOLBAR_PLOT.length * tooldim;
	
	            for (int i = 0; i < m_iCurveCount; i++) {
	                // Curve symbol
	                if (i == (mark - TOOLBAR_PLOT.length)) {
	                    //	Touched curve symbol is drawn later
	                    ystart = ystart - tooldim;
	                    continue;
	                }
	                
	                m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
	                m_Paint.setColor(COLOR_CURVE[i]);
	                canvas.drawRect(m_Dim.stopx + 1.0f, ystart - tooldim, m_Dim.stopx + tooldim, ystart, m_Paint);
	
	                // Mark active curve with a frame in the active color
	                if (m_iCurveActive == i) {
	                    m_Paint.setStyle(Paint.Style.STROKE);
	                    m_Paint.setColor(coloractive);
	                    canvas.drawRect(m_Dim.stopx, ystart - tooldim, m_Dim.stopx + tooldim, ystart, m_Paint);
	                    
				        m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
				        m_Paint.setShadowLayer(1.0f, 1.0f, 1.0f, Color.LTGRAY);
				        m_Paint.getTextBounds(num[i], 0, num[i].length(), m_Rect);
				        canvas.drawText(num[i], m_Dim.stopx + 1.0f + tooldim / 2.0f, ystart - tooldim / 2.0f + m_Rect.height() / 2.0f, m_Paint);
	                    m_Paint.setShadowLayer(0.0f, 0.0f, 0.0f, Color.LTGRAY);
	                } else {
		                // Draw black number
				        m_Paint.getTextBounds(num[i], 0, num[i].length(), m_Rect);
			            m_Paint.setColor(Color.BLACK);
			            canvas.drawText(num[i], m_Dim.stopx + 1.0f + tooldim / 2.0f, ystart - tooldim / 2.0f + m_Rect.height() / 2.0f, m_Paint);
	                }
	                
	                ystart = ystart - tooldim;
	            }
	        }
	        
	        //  Draw the touched item
	        if (mark >= 0) {
	            if (mark < n) {
				       // Top of slot mark, the same slot inToolbar reported: stopy - (mark + 1) *
				       // tooldim. Example: tooldim 40, stopy 500, mark 1 gives a box from 420 to
				       // 460.
				       ystart = (m_Dim.stopy - mark * tooldim) - tooldim;
	
				       m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
				       m_Paint.setColor(coloractive);	// Bright symbol
				       canvas.drawRect(m_Dim.stopx + 1.0f, ystart, m_Dim.stopx + tooldim, ystart + tooldim, m_Paint);
	
					   m_Paint.getTextBounds(TOOLBAR_PLOT[mark], 0, TOOLBAR_PLOT[mark].length(), m_Rect);
	                   m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
	                   m_Paint.setColor(SigmaApp.MENUCOLOR);	                   
	                   canvas.drawText(TOOLBAR_PLOT[mark], m_Dim.stopx + 1.0f + tooldim / 2.0f, ystart + tooldim / 2.0f + m_Rect.height() / 2.0f, m_Paint);
	            } else {
	                // Draw the curve selected
	                int i = mark - n;
			        ystart = (m_Dim.stopy - mark * tooldim) - tooldim;
		
			        m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
			        m_Paint.setColor(coloractive);	// Bright symbol
			        canvas.drawRect(m_Dim.stopx + 1.0f, ystart, m_Dim.stopx + tooldim, ystart + tooldim, m_Paint);
				       
				    m_Paint.getTextBounds(num[i], 0, num[i].length(), m_Rect);
				    m_Paint.setStyle(Paint.Style.FILL_AND_STROKE);
		            if (m_iCurveActive == i) {
		            	m_Paint.setColor(Color.RED);	// Red curve active
		            } else {
		            	m_Paint.setColor(Color.BLACK);	// Black not active
		            }
		            canvas.drawText(num[i], m_Dim.stopx + 1.0f + tooldim / 2.0f, ystart + tooldim / 2.0f + m_Rect.height() / 2.0f, m_Paint);
	            }
	        }
	        
	        // Restore settings
	        m_Paint.setStrokeWidth(strokeSaved);
	        m_Paint.setTextSize(fontSizeSaved);
	        m_Paint.setStyle(styleSaved);
	        m_Paint.setTypeface(typeSaved);
	        m_Paint.setColor(colorSaved);
        } catch (Throwable e) {
            m_Paint.setShadowLayer(0, 0, 0, Color.WHITE);
	        m_Paint.setTextAlign(Paint.Align.CENTER);
	        m_Paint.setColor(Color.RED);
	        float fSaved = m_Paint.getTextSize();
	        m_Paint.setTextSize(m_fFontSize);
	        canvas.drawText(getContext().getString(R.string.strPlotUnknownError), m_Dim.startx + m_Dim.widtha * 0.5f, m_Dim.starty + m_Dim.heighta * 0.5f, m_Paint);
	        m_Paint.setTextSize(fSaved);
        }
    }
    
    /*----------------------------------------------------------------------------*/
    public void grid() {
    	// Builds count+1 labels per axis. Both ends are formatted from the exact limits; inner
    	// values come from adding the step repeatedly. Separate try blocks let the y labels be
    	// built even when the x labels fail.
    	try {
	        //  Absolute values for x axis
	        m_strLabelX = new String[m_iXGridCount + 1];
	        m_strLabelX[0] = SigmaApp.roundFormat(m_fXmin);
	
	        double x = (m_fXmax - m_fXmin) / m_iXGridCount;
	        double xpos = m_fXmin + x;
	        for (int i = 1; i < m_iXGridCount; i++) {
                double num = Math.abs(xpos);
                // Print tiny rounding residues as 0
                if ((num < 1.0E-12) && (num < ((m_fXmax - m_fXmin) * 0.01))) {
                    xpos = 0.0;
                }
	            m_strLabelX[i] = SigmaApp.roundFormat(xpos);
	            xpos = xpos + x;
	        }
	        m_strLabelX[m_iXGridCount] = SigmaApp.roundFormat(m_fXmax);
    	} catch (Throwable e) {}
        
    	try {
	        m_strLabelY = new String[m_iYGridCount + 1];
	        m_strLabelY[0] = SigmaApp.roundFormat(m_fYmin);
	
	        // Absolute values for y axis
	        double y = (m_fYmax - m_fYmin) / m_iYGridCount;
	        double ypos = m_fYmin + y;
	        for (int i = 1; i < m_iYGridCount; i++) {
	        	double num = Math.abs(ypos);
	        	if ((num < 1E-12) && (num < ((m_fYmax - m_fYmin) * 0.01))) {
	                ypos = 0.0;
                }
	        	m_strLabelY[i] = SigmaApp.roundFormat(ypos);
	        	ypos = ypos + y;
	        }
	        m_strLabelY[m_iYGridCount] = SigmaApp.roundFormat(m_fYmax);
    	} catch (Throwable e) {}
    }
    
    /*----------------------------------------------------------------------------*/
    private double modfloor(double x, double y) {
    	// Floor-based remainder, in [0, y) for positive y, unlike Java's %. Example:
    	// modfloor(-0.3, 0.25) = -0.3 - 0.25 * (-2) = 0.2, where % gives -0.05.
    	return x - (y * Math.floor(x / y));
    }
    
    
    /*----------------------------------------------------------------------------*/
    private double veps(double eps, double minv, double maxv, double step) {
    	// 1 if the labels include zero, otherwise 0
    	double result = 0;
    	double labmin = minv;
    	// The lower label counts as a step multiple only when its floor remainder is below eps;
    	// the bonus also needs the label range to include zero.
    	double offset = modfloor(minv, step);
    	if ((offset < eps) && (labmin <= 0) && (maxv >= 0))  {
    		result = 1;
    	}
    	return result;
    }
    
    /*----------------------------------------------------------------------------*/
    private double simplicity(double eps, int k, int i, int j, double minv, double maxv, double step) {
    	// k - number of step multipliers
    	// i - 1-based index of the step multiplier
    	// j - skip factor
    	double result = 0;
    	// Lower multiplier indices and smaller skip factors score higher. Example: k 6, i 1, j 1
    	// gives 1 - 0.2 - 1 = -0.2, plus 1 when the labels hit zero.
    	if (k > 1) {
    		result =  1 - (double)i / (double)(k - 1)
    			- j
    			+ veps(eps, minv, maxv, step);
    	}
    	else {
    		result = 1 - j + veps(eps, minv, maxv, step);
    	}
    	return result;
    }
    
    /*----------------------------------------------------------------------------*/
    private double weight(double[] q, double s, double cov, double d, double l) {
    	// Weighted score of simplicity, coverage, density and legibility
    	double result = 0;
    	// Called with weights {0.25, 0.2, 0.5, 0.05}, so density counts most and legibility,
    	// always passed as 1, adds a constant 0.05.
    	result = q[0]*s + q[1]*cov + q[2]*d + q[3]*l;
    	return result;
    }
    
    /*----------------------------------------------------------------------------*/
    private double density(int k, int m, double dmin, double dmax, double lmin, double lmax) {
    	double result = 0;
    	// Compares the label density with the target density; equal densities score 1, and any
    	// mismatch scores less. Example: 6 labels over 0..10 with data 1..9 and m 5: r1 0.5, r2
    	// 4/9 = 0.444, ratio 1.125, score 0.875.
    	double r1 = (k - 1) / (lmax - lmin);	// Density in arbitrary scale.
    	double r2 = (m - 1) / (Math.max(lmax, dmax) - Math.max(lmin, dmin));	// Density in data scale
    	result = 2 - Math.max((r1 / r2), (r2 / r1));
    	return result;
    }

    /*----------------------------------------------------------------------------*/
    private double[] autoTick(double dataMin, double dataMax) {
    	// Returns {lower label, upper label, step}. An empty or inverted range returns the input
    	// limits with step 0.
    	double[] result = new double[3];
    	result[0] = dataMin;
    	result[1] = dataMax;
    	result[2] = 0;

    	if (dataMax <= dataMin) return result;

    	// Start with integer limits if the data limits are integers
    	double lmax = (int)Math.ceil(dataMax);
        if (dataMax != lmax) lmax = dataMax;
    	double lmin = (int)Math.floor(dataMin);
    	if (dataMin != lmin) lmin = dataMin;
        
    	// Fallback step used when no candidate both scores and encloses the data.
    	double step = (lmax - lmin) / 5;	// Label step default value
    	result[2] = step;
    	
     	double qstep[] = {1, 5, 2, 2.5, 4, 3};	// Preferred step multipliers
    	double q[] = {0.25, 0.2, 0.5, 0.05};	// Weights of simplicity, coverage, density, legibility
    	double qn = -2.0;	// Best weight so far
    	double eps = 0.0000000001;
    	
    	boolean finished = false;
    	int k = 6;	// Number of step multipliers
    	int m = 5;	// Target number of labels
    	int mmax = 32;
    	// Search over skip factor j, multiplier index i, label count n1 and power of ten z. Each
    	// level prunes with an optimistic bound (simplicityMax, densitymax, coveragemax), so a
    	// branch that cannot beat the best weight qn stops. The first two prunes end the search or
    	// that label count; the inner ones skip to the next count.
    	for (int j = 1; !finished && (j < mmax); j++) {
    		for (int i = 0; !finished && (i < k); i++) {
    			double qi = qstep[i];
    			double sub = simplicityMax(k, i + 1, j);
                // If maximum weight of this sub tree is less than best weight, stop
    			if (weight(q, sub, 1, 1, 1) < qn) {
    				finished = true;
    				break;
    			}
    			for (int n1 = 2; !finished && (n1 < mmax); n1++) {
    				double densmax = densitymax(n1, m);
    				if (weight(q, sub, 1, densmax, 1) < qn) {
    					break;
    				}
    				// Step that would fit n1 + 1 labels across the data for this multiplier; its
    				// rounded-up log10 is the first power of ten worth trying.
    				double delta = (dataMax - dataMin) / (n1 + 1) / (j * qi);
    				for (int z = (int)Math.ceil(Math.log10(delta)); !finished && (z < mmax); z++) {
    					double dstep = j * qi * Math.pow(10.0, z);
    					double span = dstep * (n1 - 1);
    					double cov = coveragemax(dataMin, dataMax, span);
    					if (weight(q, sub, cov, densmax, 1) < qn) {
    						break;
    					}
    					// Range of label starts, counted in units of dstep / j, for which a span
    					// of n1 - 1 steps could still cover the data; CNTMAX limits the scan to 32
    					// starts.
    					int start = (int)Math.floor(dataMax / dstep - (n1 - 1)) * j;
    					int stop = (int)Math.ceil(dataMin / dstep) * j;

                        int cnt = 0;
                        final int CNTMAX = 32;  // Prevent endless loop
    					while (!finished && (start <= stop)) {
    						if (cnt++ >= CNTMAX) break;
    						double lab = start * dstep / j;
    						double labEnd = lab + span;
	    					double covLab = coverage(dataMin, dataMax, lab, labEnd);
	    					double sim = simplicity(eps, k, i + 1, j, lab, labEnd, dstep);
	    					// Example: data 0.3..9.7, multiplier 2 (i + 1 = 3), j 1, n1 6: dstep 2
	    					// and start 0 give labels 0..10. Coverage is 1 - 0.5 * 0.18 / 0.8836 =
	    					// 0.898, simplicity is 1 - 0.6 - 1 + 1 = 0.4, and density is 2 - 0.5 /
	    					// 0.4124 = 0.7875. The weight is 0.1 + 0.1796 + 0.3938 + 0.05 = 0.723.
	    					double w = weight(q, sim, covLab, density(n1, m, dataMin, dataMax, lab, labEnd), 1);
	    					// A candidate replaces the best only when it scores strictly higher
	    					// and its labels enclose the data on both sides.
	    					if ((w > qn) && (lab <= dataMin) && (labEnd >= dataMax)) {
	    						qn = w;
	    						step = dstep;
	    						lmin = lab;
	    						lmax = labEnd;
	    					}
	    					start++;
    					}
    				}
    			}
    		}
    	}
    	
		result[0] = lmin;
    	result[1] = lmax;
    	result[2] = step;
        return result;
    }
    
    /**
     * Runs after every successful add: scans all curve samples for their extent, rounds each axis
     * with autoTick, sets the grid counts from the chosen steps and rebuilds the labels.
     */
    public void autoScale() {
        // Prepare scale from data
    	if (m_iCurveCount < 1) return;

        double xmin, xmax, ymin, ymax;
        
        // Min and max start from the first sample of the active curve, or slot 0 when none is
        // active, so they start inside the data. Curves with fewer than 2 points are then skipped
        // in the scan.
        int n = Math.max(m_iCurveActive, 0);
        xmax = m_Curve[n].getX(0);
        ymin = m_Curve[n].getY(0);
        ymax = ymin;
        xmin = xmax;

        for (int j = 0; j < m_iCurveCount; j++) {
            n = m_Curve[j].getPoints();
            if (n < 2) continue;

            for (int i = 0; i < n; i++) {
                double x = m_Curve[j].getX(i);
                double y = m_Curve[j].getY(i);
                if (x < xmin) xmin = x;
                else if (x > xmax) xmax = x;
                if (y < ymin) ymin = y;
                else if (y > ymax) ymax = y;
            }
        }
        
        // A zero-width range is widened by 0.1 on each side; a lower limit of non-negative data
        // that becomes negative is clamped to 0. For example, constant x = 1 gives 0.9..1.1,
        // constant 0 gives 0..0.1 and constant -2 gives -2.1..-1.9.
        if (xmax <= xmin) {
        	xmin = xmin - 0.1;
        	if (xmin < 0 && xmax >= 0) xmin = 0.0f;
        	xmax = xmax + 0.1;
        }
        
        double[] opt_s = autoTick(xmin, xmax);
        m_fXmin = opt_s[0];
        m_fXmax = opt_s[1];
    	// Intervals = range / step, rounded. Example: 0..10 with step 2 gives 5 intervals.
    	m_iXGridCount = (int)Math.round((m_fXmax - m_fXmin) / opt_s[2]);
    	
        if (ymax <= ymin) {
        	ymin = ymin - 0.1;
        	if (ymin < 0 && ymax >= 0) ymin = 0.0f;
        	ymax = ymax + 0.1;
        }
        
        opt_s = autoTick(ymin, ymax);
        m_fYmin = opt_s[0];
        m_fYmax = opt_s[1];
    	m_iYGridCount = (int)Math.round((m_fYmax - m_fYmin) / opt_s[2]);
        
        grid();
    }
    
    /*----------------------------------------------------------------------------*/
    public void updateScale() {
    	// Update scale of the actual plot
    	if (m_iCurveCount < 1) return;
    	// Re-runs the tick search on the current limits, for example after setXlimits, without
    	// touching curve samples. Each axis gets rounded limits, a new grid count and new labels.
    	double opt_s[] = autoTick(m_fXmin, m_fXmax);
    	m_fXmin = opt_s[0];
    	m_fXmax = opt_s[1];
    	m_iXGridCount = (int)Math.round((m_fXmax - m_fXmin) / opt_s[2]);
    	opt_s = autoTick(m_fYmin, m_fYmax);
    	m_fYmin = opt_s[0];
    	m_fYmax = opt_s[1];
    	m_iYGridCount = (int)Math.round((m_fYmax - m_fYmin) / opt_s[2]);
        grid();
    }

    /*----------------------------------------------------------------------------*/
    private double coverage(double dataMin, double dataMax, double lmin, double lmax) {
    	double result = 0;
    	// 1 when labels match the data ends exactly. Overshoot is penalised quadratically relative
    	// to a tenth of the data range: labels 0..10 over data 0.3..9.7 give 0.898.
    	result = (1 - 0.5 * (((dataMax - lmax) * (dataMax - lmax) + (dataMin - lmin) * (dataMin-lmin)) / ((0.1 * (dataMax - dataMin)) * (0.1 * (dataMax - dataMin)))));
    	return result;
    }
    
    /*----------------------------------------------------------------------------*/
    private double coveragemax(double dataMin, double dataMax, double span) {
    	double result = 1;
    	if(span>(dataMax - dataMin)) {
    		// Best coverage a span of this length can reach, with the overhang split evenly.
    		// Example: data range 10, span 12: overhang 1 per side over a tenth of 10 squared
    		// gives 1 - 1 = 0.
    		result = 1 - ((span - (dataMax - dataMin))/2) * ((span - (dataMax - dataMin))/2) / ((0.1 *(dataMax - dataMin)) * (0.1 * (dataMax - dataMin)) );
    	}
    	return result;
    }
    
    /*----------------------------------------------------------------------------*/
    private double densitymax(int k, int m) {
    	double result = 1;
    	if(k>=m) {
	        // Best density for k labels against the target m: fewer labels than the target bound
	        // it at 1, more lower it. Example: k 9, m 5 gives 2 - 8/4 = 0.
	        result = 2 - (double)(k - 1) / (double)(m - 1);	// Density in arbitrary scale.
    	}
    	return result;
    }

    /*----------------------------------------------------------------------------*/
    private double simplicityMax(int k, int i, int j) {
    	double result = 1;
    	if(k>1) {
    		// Simplicity with the zero-label bonus at its most, 1, so this bound is never below the
    		// simplicity of any candidate with the same j and i.
    		result = 1 - ((double)i / (double)(k - 1)) - (j - 1);
    	}
    	else {
    		result = 1 - (j - 1);
    	} 
    	return result;
    }	
}
