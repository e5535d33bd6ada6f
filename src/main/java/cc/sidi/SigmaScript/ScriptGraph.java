package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.sidi.SigmaScript.SigmaLine.LINETYPE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Plot window.
 */
public class ScriptGraph extends Activity {

	// View to draw a plot
	private SigmaPlot m_Plot = null;
	
	// List of curves to display in the check box list
	private ArrayList<CheckListItem> m_CheckList = null;
	
	// Adapter for m_CheckList
	private CheckListAdapter m_CheckListAdapter = null;
	
	// Gesture detection
	private float m_fPositionX = 0.0f;
	/**
	 * Last touch position, taken on press and release and passed to the plot as the marker
	 * position.
	 */
	private float m_fPositionY = 0.0f;
	
	// Pointer to the title bar menu button
	private Button m_btnMenu = null;
	
	// Pointer to the title bar title text area
	private SigmaText m_txtTitle = null;
	
	// Parent activity
	private String m_strParentActivity = "";

	// Pointer to the shown dialog
	private Dialog m_Dialog = null;
	
	// Data for menu list
	private List<String> m_listMenu = null;
	
	// Selected menu item
	private String m_strSelectedMenuItem = "";
	
	// Number keyboard 
	private Numpad m_NumpadGrid = null;
	
	// Input controls to set plotting ranges
	private EditNumber m_edtXmin = null;
	/**
	 * These fields point into the scale dialog only while it is open; each opening rebinds them.
	 */
	private EditNumber m_edtXmax = null;
	private EditNumber m_edtYmin = null;
	private EditNumber m_edtYmax = null;
	
	// Input control to curve data
	EditText m_edtDataFileContent = null;
	
	// Curve to edit
	private int m_iEditCurve = -1;
	
	// Current edit window shown
	private enum WINDOWSHOWN { NONE, UPDATE, DATAMOD, SCALE, PLOTOPT, PLOTLINE, HELP };

	/**
	 * Return window shown.
	 * 
	 * @return Window shown
	 */
	private WINDOWSHOWN getWindowShown() {
		return m_iWindowShown;	
	}
	
	/**
	 * Set current edit window shown.
	 * 
	 * @param iWindowShown The edit window shown
	 */
	private void setWindowShown(WINDOWSHOWN iWindowShown) {
		m_iWindowShown = iWindowShown;	
	}
	
	/**
	 * Saved by ordinal in saveState and read back by index in restoreState, so the order of the
	 * WINDOWSHOWN constants must not change.
	 */
	private WINDOWSHOWN m_iWindowShown = WINDOWSHOWN.NONE;

	/**
	 * Set to proper title color.
	 */
	private void updateTitle() {
		try {
			// m_txtTitle and m_Plot are null until createActivity has run; the empty catch leaves
			// the title unchanged in that case.
			int n = m_Plot.getCurveActive();
			boolean bIsFunction = (m_Plot.getCurveCount() > 0 && n >= 0) ? m_Plot.getCurve(n).isFunction() : false;
			
			// Syntax colouring is kept only for a function curve whose title already has it on;
			// otherwise the text is plain in the active curve's colour, or the first curve colour
			// when no curve is active.
			if (bIsFunction && m_txtTitle.getHighlightSyntax()) {
				m_txtTitle.highlightSyntax();
				m_txtTitle.setHighlightSyntax(true);
				m_txtTitle.reinitUI();
				
			} else {
				m_txtTitle.setHighlightSyntax(false);
				m_txtTitle.reinitUI(n >= 0 ? m_Plot.getCurve(n).getColor() : SigmaPlot.COLOR_CURVE[0]);
			}	
		} catch (Throwable e) {}
	}
	
	/**
	 * Set title bar text from string.
	 * 
	 * @param s Text to set
	 */
	public void setTitle(String s) {
		try {
			m_txtTitle.setText(s);
			updateTitle();
		} catch (Throwable e) {}
	}
	
	/**
	 * Set title bar text from resource.
	 * 
	 * @param r Resource text to set
	 */
	@Override
	public void setTitle(int r) {
		try {
			m_txtTitle.setText(r);
			updateTitle();
		} catch (Throwable e) {}
	}
	
	/**
	 * <b>Script call to add a plot to the graph</b>
	 * @param arrX Array X data pairs converted to string with SigmaParser.exportArray function
	 * @param arrY Array Y data pairs converted to string with SigmaParser.exportArray function
	 * @param points Size of the arrays
	 * @param strFunction Function string displayed in the graph
	 * @return True for successfully added to plot
	 */
	private boolean handlePlotAdd(String arrX, String arrY, String points, String strFunction) {
		// At most SigmaPlot.MAXCURVES curves; a full plot rejects the add before any argument is
		// read.
		if (m_Plot.getCurveCount() >= SigmaPlot.MAXCURVES) return false;
		
		if (!(arrX == null || arrY == null || points == null || strFunction == null)) {
			// An empty name becomes a numbered default, e.g. with two curves shown the new one is
			// named "Curve3"; when that name is already plotted, the first free CurveN.
			String s = (strFunction.equals("")) ? "Curve" + (m_Plot.getCurveCount() + 1) : strFunction;
			for (int i = 1; strFunction.equals("") && m_Plot.isCurvePlotted(s); i++) s = "Curve" + i;
			// points arrives as text and is converted here, while arrX and arrY stay strings for
			// addData to parse.
			int n = SigmaApp.toInteger(points);
			m_Plot.addData(s, arrX, arrY, n);
			return true;
		}

		return false;
	}
	
	/**
	 * <b>Script call to remove a plot from the graph</b>
	 * @param strFunction Function string displayed in the graph or function number in string
	 * @return True for curve removed
	 */
	private boolean handlePlotRem(String strFunction) {
		boolean bSuccessful = false;
		
		if (strFunction != null) {
			int n = -1;

			try { 
				// A numeric argument is a 1-based curve number, so "1" removes index 0. "0",
				// negative numbers and non-numeric text leave n below zero and fall through to
				// removal by name.
				n = Integer.parseInt(strFunction) - 1;
			} catch (Throwable e) {}
			
			if (n >= 0) {
				m_Plot.removeCurve(n);
				bSuccessful = true;
			} else if (!strFunction.equals("")) {
				m_Plot.removeCurve(strFunction);
				bSuccessful = true;
			} 
		}

		return bSuccessful;
	}
	
	/**
	 * <b>Script call to set graph properties</b>
	 * @param strProperty Graph property name
	 * @param strValue Graph property value
	 * @param strCurve Curve name the action to, may be empty
	 * @return True for successfully set to graph
	 */
	private boolean handlePlotSet(String strProperty, String strValue, String strCurve) {
		if (strProperty == null || strValue == null || strCurve == null) return false;
		
		int n = -1;

		// The curve selector is either a 1-based number or one of the default names Curve1 to
		// Curve5, both mapped to a zero-based index; any other text stays a curve name.
		try { 
			n = Integer.parseInt(strCurve) - 1;
		} catch (Throwable ex) {
			if (strCurve.equals("Curve1")) {
				n = 0;
			} else if (strCurve.equals("Curve2")) {
				n = 1;
			} else if (strCurve.equals("Curve3")) {
				n = 2;
			} else if (strCurve.equals("Curve4")) {
				n = 3;
			} else if (strCurve.equals("Curve5")) {
				n = 4;
			}
		}

		// Once an index is known the name is cleared so the lookups below use the index; an empty
		// name with no index selects the active curve.
		if (n >= 0) strCurve = "";
		SigmaCurve curve;
		
		// Only title, size and style change the plot; the axis, limit and maxpoints properties are
		// accepted and return true without any effect, and an unknown property returns false.
		if (strProperty.equals("title")) {
			m_Plot.setMainTitle(strValue);
		} else if (strProperty.equals("xlabel")) {
			
		} else if (strProperty.equals("ylabel")) {
			
		} else if (strProperty.equals("xscale")) {
			
		} else if (strProperty.equals("yscale")) {
			
		} else if (strProperty.equals("xlim")) {
			
		} else if (strProperty.equals("ylim")) {
			
		} else if (strProperty.equals("maxpoints")) {
			
		} else if (strProperty.equals("size")) {
			int nLineSize = SigmaApp.toInteger(strValue);
			
			if (strCurve.equals("")) {
				curve = m_Plot.getCurve((n < 0) ? m_Plot.getCurveActive() : n);
			} else {
				curve = m_Plot.getCurve(strCurve);
			}
			
			if (curve == null) return false;
			curve.setLineSize(nLineSize);
		} else if (strProperty.equals("style")) {
			// style takes one or two characters: '-' turns the line on and 'o' the symbols, e.g.
			// "-o" shows both and "o" shows symbols with no line. Other characters set nothing,
			// but at least one of the two must be present.
			if (strValue.length() != 1 && strValue.length() != 2) return false;
			
			if (strCurve.equals("")) {
				curve = m_Plot.getCurve((n < 0) ? m_Plot.getCurveActive() : n);
			} else {
				curve = m_Plot.getCurve(strCurve);
			}

			char c0 = strValue.charAt(0);
			// A one-character style leaves c1 as 'x', which sets neither flag.
			char c1 = (strValue.length() == 2) ? strValue.charAt(1) : 'x';
			if (!(c0 == '-' || c0 == 'o' || c1 == '-' || c1 == 'o') || curve == null) return false;
			
			curve.setLine((c0 == '-' || c1 == '-') ? true : false);
			curve.setSymbol((c0 == 'o' || c1 == 'o') ? true : false);
		} else {
			return false;
		}
		
		return true;
	}

	/**
	 * <b>Script call to save the plot as a JPEG file</b>
	 * @param strFileName The file name to save
	 * @return True for saved successfully
	 */
	private boolean handlePlotSave(String strFileName) {
		if (strFileName == null) return false;
		
		return exportBitmap(strFileName);
	}
	
	/**
	 * <b>Script call to update the active plot graph</b>
	 * @param strDummy Must be "Update"
	 * @return True if the plot was redrawn
	 */
	private boolean handlePlotUpdate(String strDummy) {
		// Only the exact text "Update" redraws; any other value returns false.
		if (!strDummy.equals("Update")) return false;
		
		// Redraw active graph
		m_Plot.invalidate();
		
		return true;
	}
	
	/**
	 * <b>Script call to exit the plot graph</b>
	 * @return False in case no graph was drawn
	 */
	private boolean handlePlotClose() {
		// finishThis ends the activity, so nothing else should run after this call; no graph is
		// drawn, hence false.
		finishThis(true); // After this statement, nothing else must be executed
		return false; // No graph was drawn
	}
	
	/**
	 * Reset the activity life cycle state
	 */
	private void resetActivityStatus() {
		SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
	    Editor editor = prefs.edit();
	    editor.putInt("ScriptGraphActivityStatus", 0);
	    editor.commit();
	}

	/**
	 * Set the activity life cycle state to created 
	 */
	private void setActivityCreated() {
		SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
	    Editor editor = prefs.edit();
		// The status int is a small bit field kept in preferences: 0x10 marks created, 0x01 marks
		// resumed, and 0 means destroyed. Only the low byte survives before the created bit is
		// added, so created and resumed together read 0x11.
		int nState = prefs.getInt("ScriptGraphActivityStatus", 0) & 0xff;
	    nState = nState | 0x10;
	    editor.putInt("ScriptGraphActivityStatus", nState);
	    editor.commit();
	}
	
	/**
	 * Return true if the activity life cycle state is created  
	 * @return True for life cycle state is created, else false for destroyed
	 */
	private boolean isActivityCreated() {
		SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
		int nState = prefs.getInt("ScriptGraphActivityStatus", 0);
		// Only the created nibble is tested, so 0x10 and 0x11 both count as created while 0x01
		// alone does not.
		int iCreated = nState & 0xf0;
		return iCreated == 0x10 ? true : false;
	}
	
	/**
	 * Return true if the activity life cycle state is destroyed
	 * @return True for life cycle state is destroyed
	 */
	private boolean isActivityDestroyed() {
		SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
		int nState = prefs.getInt("ScriptGraphActivityStatus", 0);
		return nState == 0 ? true : false;
	}
	
	/**
	 * Reset the activity life cycle state resumed flag
	 */
	private void resetActivityResumed() {
		SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
	    Editor editor = prefs.edit();
		// Masking with 0xf0 clears the resumed bit and keeps the created bit, e.g. 0x11 becomes
		// 0x10.
		int nState = prefs.getInt("ScriptGraphActivityStatus", 0) & 0xf0;
	    editor.putInt("ScriptGraphActivityStatus", nState);
	    editor.commit();
	}

	/**
	 * Set the activity life cycle state to resumed 
	 */
	private void setActivityResumed() {
		SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
	    Editor editor = prefs.edit();
		// Same mask as resetActivityResumed, then the resumed bit is set, so 0x10 becomes 0x11.
		int nState = prefs.getInt("ScriptGraphActivityStatus", 0) & 0xf0;
	    nState = nState | 1;
	    editor.putInt("ScriptGraphActivityStatus", nState);
	    editor.commit();
	}
	
	/**
	 * Create the activity
	 */
	private void createActivity() {
		try {
			// onCreate, onStart and onResume all call this; the created bit makes the view setup
			// run once until destroyActivity clears the status again.
			if (isActivityCreated()) return;
			
			// Remove title bar
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			
			// Create the plot view
			setContentView(R.layout.scriptplot);
			
			// Capture the plot view
			m_Plot = findViewById(R.id.viewPlot);
			m_Plot.setActivity(this);
			m_Plot.setVerbose(false);

			// Touch listener
		    m_Plot.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					int n = -1;
					
					// Only the first-pointer press and the final release are handled; every other
					// action returns false so the view does not consume it.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					
					case MotionEvent.ACTION_DOWN: // Press
						m_Plot.setTouched(true);
						m_fPositionX = event.getX();
						m_fPositionY = event.getY();
						m_Plot.setMarkerPos(m_fPositionX, m_fPositionY);
						
						// Update touch status
						n = m_Plot.inToolbar();
						
						// inToolbar returns a toolbar slot index, or a negative value outside the
						// toolbar; a press redraws only when it is on the toolbar.
						if (n >= 0) {
							m_Plot.invalidate();
						}
						
						return true;
						
					case MotionEvent.ACTION_UP: // Unpress
						// Update touch status
						n = m_Plot.inToolbar();
						// On release the slot is read first, then the touched flag is cleared and
						// the marker moves to the release point.
						m_Plot.setTouched(false);
						m_fPositionX = event.getX();
						m_fPositionY = event.getY();
						m_Plot.setMarkerPos(m_fPositionX, m_fPositionY);
						
						if (n >= 0) {
							switch(n) {
							
							case 0: // Menu
								m_Plot.invalidate();
								showMenu();
								break;
								
							case 1: // Update
								m_Plot.invalidate();
								showPlotUpdate();
								break;
								
							case 2: // Axis settings
								m_Plot.invalidate();
								showPlotScale();
								break;

							// Slots past the three fixed buttons select curves: the curve index is
							// the slot minus getToolbarDim(), so with a toolbar dimension of 3,
							// slot 4 activates curve 1.
							default: // Select from a curve
								n -= m_Plot.getToolbarDim();
								
								// Tapping the already active curve only redraws; doActivateCurve
								// runs only on a change.
								if (m_Plot.getCurveActive() != n) {
									m_Plot.setCurveActive(n);
									doActivateCurve();
								}	
								
								m_Plot.invalidate();
								break;
							}
						} else {
							m_Plot.invalidate();
						}
						
						return true;
					}
					
					return false;
				}
			});
			
			// Create the menu button
			m_btnMenu = findViewById(R.id.btnMenu);
			m_btnMenu.setBackgroundResource(R.drawable.titlebar);
			m_btnMenu.setTextColor(SigmaApp.MENUCOLOR);
			m_btnMenu.setText(R.string.strMenu);
			m_btnMenu.setTypeface(Typeface.DEFAULT_BOLD);
			m_btnMenu.setTextSize(16);
			m_btnMenu.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
			m_btnMenu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showMenu();
				}
			});

			// Create the menu list
			m_listMenu = new ArrayList<String>();
			m_listMenu.clear();
			m_listMenu.add(getResources().getString(R.string.strScale));
			m_listMenu.add(getResources().getString(R.string.strUpdate));
			m_listMenu.add(getResources().getString(R.string.strSettings));
			m_listMenu.add(getResources().getString(R.string.strPlotLines));
			m_listMenu.add(getResources().getString(R.string.strHelp));
			m_listMenu.add(getResources().getString(R.string.strExit));
			
			// Customize title bar text
			m_txtTitle = findViewById(R.id.txtTitleBar);
			m_txtTitle.setBackgroundResource(R.drawable.titlebar);
			m_txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_title, 0, 0, 0);
			m_txtTitle.setTextColor(Color.WHITE);
			m_txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
			m_txtTitle.setTextSize(16);
			m_txtTitle.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
			m_txtTitle.setHighlightSyntax(false);
			
			// Initialize check box list
			m_CheckList = new ArrayList<CheckListItem>();
			m_CheckListAdapter = new CheckListAdapter(this, m_CheckList);
			
			// The created bit is written only after every view is bound; a failure anywhere above
			// falls to the catch, which clears the status so the next lifecycle call runs the
			// whole setup again.
			setActivityCreated();
		} catch (Throwable e) {
			resetActivityStatus();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The status lives in preferences and outlives this instance; without this reset a value
		// left by an earlier instance would make createActivity return before building any views.
		resetActivityStatus();
		
		createActivity();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Create the activity after the sleep state
		createActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// The resumed bit is cleared here and set again only at the very end. restoreState runs
		// before the receiver is registered, so a command left in preferences is applied before
		// any live broadcast arrives.
		resetActivityResumed();

		// Create the activity after the sleep state
		createActivity();

		// Restore state
		restoreState();
		
		// Get the parent activity that call SigmaScript
		try {
			// The parent name is kept so finishThis can clear that activity's stored window state;
			// a missing key leaves it empty.
			SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
			m_strParentActivity = prefs.getString("ScriptGraph_ParentActivity", "");
			if (m_strParentActivity == null) m_strParentActivity = "";
		} catch (Throwable e) {}
			    
        // Receive message from ScriptService
        registerReceiver(m_BroadcastReceiver, m_IntentFromService, Context.RECEIVER_NOT_EXPORTED);
			    
		// Set the activity life cycle state to resumed
		setActivityResumed();
	}

	/**
	 * Reset the plot and service status 
	 */
	private void plotReset() {
		try {
			SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
			Editor editor = prefs.edit();
			
			// Reset status
			editor.remove("ScriptGraph_WindowShown");
			editor.remove("ScriptGraphActivityTitle");
			
			// These key arrays hold five entries and are indexed up to SigmaPlot.MAXCURVES, so
			// MAXCURVES must not exceed five; the key names must match those in saveState and
			// restoreState.
			String[] strPlotName = { "ScriptPlotName1", // Curve title
					"ScriptPlotName2", "ScriptPlotName3", "ScriptPlotName4", 
					"ScriptPlotName5" };

			String[] strPlotDataX = { "ScriptPlotData1X", // Curve data x
					"ScriptPlotData2X", "ScriptPlotData3X", "ScriptPlotData4X", 
					"ScriptPlotData5X" };
		
			String[] strPlotDataY = { "ScriptPlotData1Y", // Curve data y
					"ScriptPlotData2Y", "ScriptPlotData3Y", "ScriptPlotData4Y", 
					"ScriptPlotData5Y" };

			String[] strPlotPoints = { "ScriptPlotPoints1", // Curve points
					"ScriptPlotPoints2", "ScriptPlotPoints3", "ScriptPlotPoints4", 
					"ScriptPlotPoints5" };
			
			// Clear all curve data
			for (int i = 0; i < SigmaPlot.MAXCURVES; i++) {
				editor.remove(strPlotName[i]);
				editor.remove(strPlotDataX[i]);
				editor.remove(strPlotDataY[i]);
				editor.remove(strPlotPoints[i]);
			}

			// Clear all ScriptService commands
			editor.remove("ScriptService_PlotCreate");
			// Dropping the pending commands keeps a closed plot from replaying one on the next
			// resume.
			editor.remove("ScriptService_PlotAdd");
			editor.remove("ScriptService_PlotRem");
			editor.remove("ScriptService_PlotSet");
			editor.remove("ScriptService_PlotProp");
			editor.remove("ScriptService_PlotSave");
			editor.remove("ScriptService_PlotUpdate");
			editor.remove("ScriptService_PlotClose");
			
			// Clear all plot data
			editor.remove("ScriptFunctionXmin");
			// Per-curve style keys, plot line keys and the font size stay; only data, scale, title
			// and counts are removed.
			editor.remove("ScriptFunctionXmax");
			editor.remove("ScriptPlotTitle");
			editor.remove("ScriptPlotXmin");
			editor.remove("ScriptPlotXmax");
			editor.remove("ScriptPlotYmin");
			editor.remove("ScriptPlotYmax");
			editor.remove("ScriptPlotCurveActive");
			editor.remove("ScriptPlotCurveCount");
			
			// Commit preferences
			editor.commit();
		} catch (Throwable e) {}
	}
	
	/**
	 * Destroy the activity
	 * 
	 * @param bSave Set to true for save the state
	 */
	private void destroyActivity(boolean bSave) {
		// Unregistering has its own try: the receiver is registered only in onResume, and
		// unregistering one that is not registered throws, which must not stop the save below.
		try {
		    // Finish receive message from ScriptService
	        unregisterReceiver(m_BroadcastReceiver);
		} catch (Throwable e) {}
		
		try {
			// onPause, onStop and onDestroy all land here; the first call saves and writes status
			// 0, so the later calls return at this check and do not save again.
			if (isActivityDestroyed()) return;
			
			// Do the save
			if (bSave) saveState(); 
	
		    // Clearing the status also makes the next onStart or onResume rebuild the views
		    // through createActivity.
		    resetActivityStatus();
		} catch  (Throwable e) {
			resetActivityStatus();
		}
	}
	
	@Override
	public void onPause() {
		// Destroy the activity
		destroyActivity(true);

		// Call parent
		super.onPause();
	}

	@Override
	public void onStop() {
		// Destroy the activity
		destroyActivity(true);

		// Call parent
		super.onStop();
	}
	
	public void onDestroy() {		
		// Destroy the activity
		destroyActivity(true);

		// Call main parent
		super.onDestroy();
	}

	/**
	 * Show the main menu
	 */
	private void showMenu() {
		try {
			// Reset selected menu item
			m_strSelectedMenuItem = "";

			// Prepare and show dialog
			createDialog(false);			
			// createDialog(false) gives the translucent theme; a null dialog means creation failed
			// and the menu stays closed.
			if (m_Dialog == null) return;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.sigmamenu);
			m_Dialog.setCancelable(true);
			ListView listMenu = m_Dialog.findViewById(R.id.listMenu);
			MenuAdapter adapter = new MenuAdapter(this, R.layout.listrow_menu, m_listMenu);
			listMenu.setAdapter(adapter);
			listMenu.setScrollingCacheEnabled(false);
	        
			listMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	            	TextView txt = (TextView)view;	
            		// The row's text is stored and acted on only in onDismiss, once this dialog is
            		// gone.
            		m_strSelectedMenuItem = txt.getText().toString();
            		m_Dialog.dismiss();
            		m_Dialog = null;
	            }
	        });

			// Adjust items height to screen
			adapter.initStatus(m_listMenu.size());
			
			WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
			
			// Adjust dialog position and size
			lp.width = SigmaApp.calcDialogWidth(listMenu);
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(lp);
			m_Dialog.getWindow().setGravity(Gravity.END | Gravity.TOP);
			
			// Set cancel listener
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_Dialog != null) {
						m_Dialog.dismiss();
						m_Dialog = null;
					} 
					
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});
			
			// Set dismiss listener
			m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					m_Dialog = null;
					// m_Dialog is cleared first so the next show method is not blocked by this
					// dialog. Items are matched by displayed text against the string resources, so
					// menu labels must stay distinct; an empty selection means the menu was
					// cancelled.
					if (m_strSelectedMenuItem.equals("")) return;

					// Check if the menu scale item is selected
					if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strScale))) {
						showPlotScale();
						return;
					}
					
					// Check if the menu update item is selected
					if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strUpdate))) {
						showPlotUpdate();
						return;
					}
					
					// Check if the menu settings item is selected
					if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strSettings))) {
						showPlotopt();
						return;
					}
					
					// Check if the menu plot lines item is selected
					if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strPlotLines))) {
						showPlotLine();
						return;
					}

					// Check if the menu help item is selected
					if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strHelp))) {
						showHelp();
						return;
					}
						
					// Check if the menu exit item is selected
					if (m_strSelectedMenuItem.equals(getResources().getString(R.string.strExit))) {
						finishThis(true);
						return;
					}
				}
			});

			// Show dialog
			m_Dialog.show();			
			// Touch-outside cancel is enabled after show; cancelling leaves no selection, so
			// onDismiss opens nothing.
			m_Dialog.setCanceledOnTouchOutside(true);
			
		} catch (Throwable e) {
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}
		}
	}
	
	/**
	 * Show list of users functions
	 */
	public void showPlotUpdate() {
		try {		
			// No curves to show
			if (m_Plot.getCurveCount() < 1) return;

			// Check if already showing
			if (m_Dialog != null) {
				if (m_Dialog.isShowing()) return;
			}

			// Prepare and show dialog
			createDialog(true);
			if (m_Dialog == null) return;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.checklist);
			m_Dialog.setCancelable(true);
			
			// Modify layout text
			TextView txt = m_Dialog.findViewById(R.id.txtTitle);
			txt.setTextColor(Color.WHITE);
			txt.setTypeface(Typeface.DEFAULT_BOLD);
			txt.setShadowLayer(1.0f, 1.0f, 1.0f, Color.GRAY);
			txt.setText(R.string.strUpdateCurve);
			
			// Track refresh press
			m_iEditCurve = -1;
			
			// Refresh button listener
			final OnClickListener clickRefresh = new OnClickListener() {
                @Override
                public void onClick(View v) {
                	ButtonRefresh btn = (ButtonRefresh)v; // Save data and refresh data
                	// A row's refresh button records its curve and closes the list; the dismiss
                	// listener then opens the data editor for that curve. m_iEditCurve stays -1
                	// otherwise, so any other way of closing opens nothing.
                	m_iEditCurve = btn.getPos();

    				// Dismiss this dialog and goto refresh
    				m_Dialog.dismiss();
    				m_Dialog = null;
    				setWindowShown(WINDOWSHOWN.NONE);
                }
            };
            
            m_CheckListAdapter.setButtonClickListener(clickRefresh);

			// Prepare list of function to display
			m_CheckList.clear();
			
			// The list is rebuilt on every opening in curve order, so row i always matches curve
			// index i, which the button listeners rely on.
			for (int i = 0; i < m_Plot.getCurveCount(); i++) {
				m_CheckList.add(new CheckListItem(m_Plot.getCurve(i).getFunction(), false));
			}
			
			// Show the list of functions
			ListView listFunction = m_Dialog.findViewById(R.id.listCheck);
			listFunction.setAdapter(m_CheckListAdapter);
			
			// Initialize dialog buttons
			Button btnActivate = m_Dialog.findViewById(R.id.btnApply);
			btnActivate.setBackgroundResource(R.drawable.buttondlg);
			btnActivate.setSingleLine();
			btnActivate.setText(R.string.strActivate);
			btnActivate.setTextColor(Color.WHITE);

			Button btnRemove = m_Dialog.findViewById(R.id.btnCancel);
			btnRemove.setBackgroundResource(R.drawable.buttondlg);
			btnRemove.setSingleLine();
			btnRemove.setText(R.string.strRemove);
			btnRemove.setTextColor(Color.WHITE);
			
			// Adjust dialog status
			SigmaSize sigmaSize = new SigmaSize(this);
			sigmaSize.resizeButtons(btnActivate, btnRemove);
			
			// Set remove button listener
			btnRemove.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_Dialog.dismiss();
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);
	
					int nCurveCount = m_Plot.getCurveCount();
					int iCurveActive = m_Plot.getCurveActive();
					
					if (nCurveCount < 1) return;
					// The active curve's check state is read before any removal, since removing
					// curves shifts the indices.
					boolean bRemoveActive = m_CheckList.get(iCurveActive).isChecked();

					boolean bRemoved = false;
					
					for (int i = 0; i < nCurveCount; i++) {
						if (m_CheckList.get(i).isChecked()) {
							// Removal is by label, so earlier removals shifting the indices do not
							// change which curves go.
							m_Plot.removeCurve(m_CheckList.get(i).getLabel());
							bRemoved = true;
						}
					}

					// Adjust functions colors
					int nFound = m_Plot.getCurveCount();
					
					if (nFound > 0) {
						for (int i = 0; i < nFound; i++) {
							// Remaining curves are recoloured by position, e.g. after removing
							// curve 0 of three, the former curve 1 takes colour 0.
							m_Plot.getCurve(i).setColor(SigmaPlot.COLOR_CURVE[i]);
						}
					}
					
					if (bRemoved) {
						// The active curve falls back to index 0 when it was removed, when its
						// index is now past the end, or when only one curve is left.
						if (bRemoveActive || iCurveActive >= nFound || nFound == 1) m_Plot.setCurveActive(0);
						doActivateCurve();
					}
				}
			});
			
			// Set activate button listener
			btnActivate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_Dialog.dismiss();
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);
					
					// The first checked row becomes active and later checks are ignored; an
					// already active curve only closes the dialog.
					for (int i = 0; i < m_Plot.getCurveCount(); i++) {
						if (m_CheckList.get(i).isChecked()) {
							if (m_Plot.getCurveActive() != i) {
								m_Plot.setCurveActive(i);
								doActivateCurve();
								m_Plot.invalidate();
							}
							break;
						}
	               }
				}
			});
			
			// Adjust dialog position and size
			WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
			lp.width = sigmaSize.getDialogWidth();
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(lp);
			
			// Set cancel listener
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_Dialog != null) {
						m_Dialog.dismiss();
						m_Dialog = null;
					} 
					
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});
			
			// Set dismiss listener
			m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					// Runs for every way of closing; only a refresh press has set m_iEditCurve to
					// a curve index.
					m_Dialog = null;
					// Edit next curve
					if (m_iEditCurve >= 0) {
						setWindowShown(WINDOWSHOWN.NONE);
						showDataMod(m_iEditCurve);
					}
				}
			});

			// Show dialog
			setWindowShown(WINDOWSHOWN.UPDATE);
			m_Dialog.show();
			
		} catch (Throwable e) {
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}
	
    private void setSoftInputModeAdjust() {
    	// From API 30 on the resize mode is not set; that constant is deprecated there in favour
    	// of window insets.
    	try {
			// Resize window for the soft keyboard
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				m_Dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			} 
		} catch (Throwable e) {}
    }
    
	/**
	 * Show curve options
	 */
	public void showPlotopt() {
		try {		
			// No curves to show
			if (m_Plot.getCurveCount() < 1) return;
			
			// Check if already showing
			if (m_Dialog != null) {
				if (m_Dialog.isShowing()) return;
			}
			
			int iCurveActive = m_Plot.getCurveActive();
			// Validated once here; the apply listener keeps using this captured index.
			if (iCurveActive < 0 || iCurveActive >= m_Plot.getCurveCount()) return;
			
			// Prepare and show dialog
			createDialog(true);
			if (m_Dialog == null) return;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.plotopt);
			m_Dialog.setCancelable(true);
			
			// Modify layout text
			TextView txt = m_Dialog.findViewById(R.id.txtCurveStyle);
			txt.setLines(1);
			txt.setTextSize(14);
			txt.setTypeface(Typeface.DEFAULT_BOLD);
			txt.setTextColor(Color.LTGRAY);

			txt = m_Dialog.findViewById(R.id.txtLineSize);
			txt.setLines(1);
			txt.setTextSize(14);
			txt.setTypeface(Typeface.DEFAULT_BOLD);
			txt.setTextColor(Color.LTGRAY);

			txt = m_Dialog.findViewById(R.id.txtFontSize);
			txt.setLines(1);
			txt.setTextSize(14);
			txt.setTypeface(Typeface.DEFAULT_BOLD);
			txt.setTextColor(Color.LTGRAY);
			
			// Set default check box values
			CheckBox optLine = m_Dialog.findViewById(R.id.checkLine);
			optLine.setLines(1);
			optLine.setChecked(m_Plot.getCurve(iCurveActive).getLine());
			optLine.setTextSize(14);
			optLine.setTextColor(Color.LTGRAY);
			
			CheckBox optSymbol = m_Dialog.findViewById(R.id.checkSymbol);
			optSymbol.setLines(1);
			optSymbol.setChecked(m_Plot.getCurve(iCurveActive).getSymbol());
			optSymbol.setTextSize(14);
			optSymbol.setTextColor(Color.LTGRAY);
			
			// Set default radio button values
			RadioButton optLineSizeSmall = m_Dialog.findViewById(R.id.optLineSizeSmall);
			optLineSizeSmall.setLines(1);
			optLineSizeSmall.setTextSize(14);
			int nLineSize = m_Plot.getCurve(iCurveActive).getLineSize();
			// Line widths map to the radio buttons as 4 small, 6 medium and 8 big.
			optLineSizeSmall.setChecked(nLineSize == SigmaCurve.LINESIZE_SMALL ? true : false);
			optLineSizeSmall.setTextColor(Color.LTGRAY);
			
			RadioButton optLineSizeMedium = m_Dialog.findViewById(R.id.optLineSizeMedium);
			optLineSizeMedium.setLines(1);
			optLineSizeMedium.setTextSize(14);
			optLineSizeMedium.setChecked(m_Plot.getCurve(iCurveActive).getLineSize() == SigmaCurve.LINESIZE_MEDIUM ? true : false);
			optLineSizeMedium.setTextColor(Color.LTGRAY);

			RadioButton optLineSizeBig = m_Dialog.findViewById(R.id.optLineSizeBig);
			optLineSizeBig.setLines(1);
			optLineSizeBig.setTextSize(14);
			optLineSizeBig.setChecked(m_Plot.getCurve(iCurveActive).getLineSize() == SigmaCurve.LINESIZE_BIG ? true : false);
			optLineSizeBig.setTextColor(Color.LTGRAY);
			
			// A width other than 4, 6 or 8 is replaced by 6 on the curve right away, before apply,
			// so the dialog always opens with one size selected.
			if (!(optLineSizeSmall.isChecked() || optLineSizeMedium.isChecked() ||
									optLineSizeBig.isChecked())) {
				optLineSizeMedium.setChecked(true);
				m_Plot.getCurve(iCurveActive).setLineSize(SigmaCurve.LINESIZE_MEDIUM);
			}
			
			RadioButton optFontSizeSmall = m_Dialog.findViewById(R.id.optFontSizeSmall);
			optFontSizeSmall.setLines(1);
			optFontSizeSmall.setTextSize(14);
			optFontSizeSmall.setChecked(m_Plot.getFontSizePx() == m_Plot.getFontSizeSmall() ? true : false);
			optFontSizeSmall.setTextColor(Color.LTGRAY);
			
			RadioButton optFontSizeMedium = m_Dialog.findViewById(R.id.optFontSizeMedium);
			optFontSizeMedium.setLines(1);
			optFontSizeMedium.setTextSize(14);
			optFontSizeMedium.setChecked(m_Plot.getFontSizePx() == m_Plot.getFontSizeMedium() ? true : false);
			optFontSizeMedium.setTextColor(Color.LTGRAY);

			RadioButton optFontSizeBig = m_Dialog.findViewById(R.id.optFontSizeBig);
			optFontSizeBig.setLines(1);
			optFontSizeBig.setTextSize(14);
			optFontSizeBig.setChecked(m_Plot.getFontSizePx() == m_Plot.getFontSizeBig() ? true : false);
			optFontSizeBig.setTextColor(Color.LTGRAY);
			
			// Likewise a font size matching none of the three presets is set to medium on the plot
			// immediately.
			if (!(optFontSizeSmall.isChecked() || optFontSizeMedium.isChecked() ||
									optFontSizeBig.isChecked())) {
				optFontSizeMedium.setChecked(true);
				m_Plot.setFontSizePx(m_Plot.getFontSizeMedium());
			}
			
			// Set default buttons values
			Button btnApply = m_Dialog.findViewById(R.id.btnApply);
			Button btnCancel = m_Dialog.findViewById(R.id.btnCancel);
			
			btnApply.setBackgroundResource(R.drawable.buttondlg);
			btnApply.setLines(1);
			btnApply.setTextColor(Color.WHITE);
			btnCancel.setBackgroundResource(R.drawable.buttondlg);
			btnCancel.setLines(1);
			btnCancel.setTextColor(Color.WHITE);
			
			// Adjust dialog status
			SigmaSize sigmaSize = new SigmaSize(this);
			sigmaSize.resizeButtons(btnApply, btnCancel);
			
			// Set apply button listener
			btnApply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The dialog may already be gone when a queued click arrives; the window state
					// is still reset.
					if (m_Dialog == null) {
						setWindowShown(WINDOWSHOWN.NONE);
						return;
					} 
					
					try {
						boolean bUpdate = false;
						boolean bValStored;
						boolean bVal;
						
						// Update curve style
						bValStored = m_Plot.getCurve(iCurveActive).getSymbol();
						CheckBox optSymbol = m_Dialog.findViewById(R.id.checkSymbol);
						bVal = optSymbol.isChecked();
						
						if (bVal != bValStored) {
							m_Plot.getCurve(iCurveActive).setSymbol(bVal);
							bUpdate = true;
						}
						
						bValStored = m_Plot.getCurve(iCurveActive).getLine();
						CheckBox optLine = m_Dialog.findViewById(R.id.checkLine);
						bVal = optLine.isChecked();
						
						// A curve must show a line or symbols; clearing both turns the line back
						// on.
						if (!(bVal ||optSymbol.isChecked())) {
							optLine.setChecked(true);
							m_Plot.getCurve(iCurveActive).setLine(true);
							bUpdate = true;
						} else if (bVal != bValStored) {
							m_Plot.getCurve(iCurveActive).setLine(bVal);
							bUpdate = true;
						}

						// Find if line type changed
						RadioButton optLineSizeSmall = m_Dialog.findViewById(R.id.optLineSizeSmall);
						RadioButton optLineSizeMedium = m_Dialog.findViewById(R.id.optLineSizeMedium);
						RadioButton optLineSizeBig = m_Dialog.findViewById(R.id.optLineSizeBig);
						
						int nLineSizeStored = m_Plot.getCurve(iCurveActive).getLineSize();
						
						if (optLineSizeSmall.isChecked()) {
							if (nLineSizeStored != SigmaCurve.LINESIZE_SMALL) { 
								m_Plot.getCurve(iCurveActive).setLineSize(SigmaCurve.LINESIZE_SMALL);
								bUpdate = true;
							}
						} else if (optLineSizeMedium.isChecked()) {
							if (nLineSizeStored != SigmaCurve.LINESIZE_MEDIUM) {
								m_Plot.getCurve(iCurveActive).setLineSize(SigmaCurve.LINESIZE_MEDIUM);
								bUpdate = true;
							}
						} else if (optLineSizeBig.isChecked()) {
							if (nLineSizeStored != SigmaCurve.LINESIZE_BIG) {
								m_Plot.getCurve(iCurveActive).setLineSize(SigmaCurve.LINESIZE_BIG);
								bUpdate = true;
							}
						}
						
						// Find if font size changed
						RadioButton optFontSizeSmall = m_Dialog.findViewById(R.id.optFontSizeSmall);
						RadioButton optFontSizeMedium = m_Dialog.findViewById(R.id.optFontSizeMedium);
						RadioButton optFontSizeBig = m_Dialog.findViewById(R.id.optFontSizeBig);
						
						float fFontSizePxStored = m_Plot.getFontSizePx();
						
						if (optFontSizeSmall.isChecked()) {
							if (fFontSizePxStored != m_Plot.getFontSizeSmall()) { 
								m_Plot.setFontSizePx(m_Plot.getFontSizeSmall());
								bUpdate = true;
							}
						} else if (optFontSizeMedium.isChecked()) {
							if (fFontSizePxStored != m_Plot.getFontSizeMedium()) {
								m_Plot.setFontSizePx(m_Plot.getFontSizeMedium());
								bUpdate = true;
							}
						} else if (optFontSizeBig.isChecked()) {
							if (fFontSizePxStored != m_Plot.getFontSizeBig()) {
								m_Plot.setFontSizePx(m_Plot.getFontSizeBig());
								bUpdate = true;
							}
						}
						
						// Dismiss this dialog and goto refresh plot window
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
						
						// Invalidate only if changed settings
						if (bUpdate) m_Plot.invalidate();
					} catch (Throwable e) {
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
				}
			});
			
			// Set cancel button listener 
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_Dialog.dismiss();
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Adjust dialog position and size
			WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(lp);

			// Set cancel listener
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_Dialog != null) {
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Set dismiss listener
			m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});
			
			// Set dialog soft input mode
			setSoftInputModeAdjust();
			
			// Show dialog
			setWindowShown(WINDOWSHOWN.PLOTOPT);
			m_Dialog.show();
			
		} catch (Throwable e) {
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	/**
	 * Show lines options
	 */
	public void showPlotLine() {
		try {
			// No curves to show
			if (m_Plot.getCurveCount() < 1) return;
			
			// Check if already showing
			if (m_Dialog != null) {
				if (m_Dialog.isShowing()) return;
			}
			
			// Prepare and show dialog
			createDialog(true);
			if (m_Dialog == null) return;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.plotline);
			m_Dialog.setCancelable(true);
			
			// Modify layout text
			TextView txtLineTitle = m_Dialog.findViewById(R.id.txtLineTitle);
			txtLineTitle.setLines(1);
			txtLineTitle.setTextSize(14);
			txtLineTitle.setTypeface(Typeface.DEFAULT_BOLD);
			txtLineTitle.setTextColor(Color.LTGRAY);
			
			TextView txtPlotLineType = m_Dialog.findViewById(R.id.txtPlotLineType);
			txtPlotLineType.setLines(1);
			txtPlotLineType.setTextSize(14);
			txtPlotLineType.setTypeface(Typeface.DEFAULT_BOLD);
			txtPlotLineType.setTextColor(Color.LTGRAY);
			
			TextView txtLinePos = m_Dialog.findViewById(R.id.txtLinePos);
			txtLinePos.setLines(1);
			txtLinePos.setTextSize(14);
			txtLinePos.setTypeface(Typeface.DEFAULT_BOLD);
			txtLinePos.setTextColor(Color.LTGRAY);
			
			TextView txtPlotLineSize = m_Dialog.findViewById(R.id.txtPlotLineSize);
			txtPlotLineSize.setLines(1);
			txtPlotLineSize.setTextSize(14);
			txtPlotLineSize.setTypeface(Typeface.DEFAULT_BOLD);
			txtPlotLineSize.setTextColor(Color.LTGRAY);

			// Set default radio button values
			final RadioButton optLineVert = m_Dialog.findViewById(R.id.optLineVert);
			optLineVert.setLines(1);
			optLineVert.setTextSize(14);
			optLineVert.setChecked(m_Plot.getLine(0).getType() == LINETYPE.VERTICAL ? true : false);
			optLineVert.setTextColor(Color.LTGRAY);
			
			final RadioButton optLineHorz = m_Dialog.findViewById(R.id.optLineHorz);
			optLineHorz.setLines(1);
			optLineHorz.setTextSize(14);
			optLineHorz.setChecked(m_Plot.getLine(0).getType() == LINETYPE.HORIZONTAL ? true : false);
			optLineHorz.setTextColor(Color.LTGRAY);
			
			CheckBox optLine = m_Dialog.findViewById(R.id.checkLine);
			optLine.setLines(1);
			optLine.setChecked(m_Plot.getLine(0).isEnabled());
			optLine.setTextSize(14);
			optLine.setTextColor(Color.LTGRAY);
			
			final RadioButton optPlotLineSizeSmall = m_Dialog.findViewById(R.id.optPlotLineSizeSmall);
			optPlotLineSizeSmall.setLines(1);
			optPlotLineSizeSmall.setTextSize(14);
			int nPlotSize = m_Plot.getLine(0).getSize();
			optPlotLineSizeSmall.setChecked(nPlotSize == SigmaCurve.LINESIZE_SMALL ? true : false);
			optPlotLineSizeSmall.setTextColor(Color.LTGRAY);
			
			final RadioButton optPlotLineSizeMedium = m_Dialog.findViewById(R.id.optPlotLineSizeMedium);
			optPlotLineSizeMedium.setLines(1);
			optPlotLineSizeMedium.setTextSize(14);
			nPlotSize = m_Plot.getLine(0).getSize();
			optPlotLineSizeMedium.setChecked(nPlotSize == SigmaCurve.LINESIZE_MEDIUM ? true : false);
			optPlotLineSizeMedium.setTextColor(Color.LTGRAY);

			final EditNumber numLinePos = m_Dialog.findViewById(R.id.edtLinePos);
			numLinePos.setBackgroundResource(R.drawable.inputstylesmall);
			numLinePos.setTextColor(Color.WHITE);
			numLinePos.setTypeface(Typeface.DEFAULT_BOLD);
			numLinePos.setTextSize(16);			
	        numLinePos.setText(SigmaParser.roundFormat(m_Plot.getLine(0).getPos()));
			numLinePos.setSelection(numLinePos.getText().length(), numLinePos.getText().length());
			numLinePos.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			
	        // Radio buttons
			final RadioButton optLineNumber[] = new RadioButton[4];
			int[]optLineId = { R.id.optLineNumber1, 
								R.id.optLineNumber2, 
								R.id.optLineNumber3, 
								R.id.optLineNumber4 };
			
			for (int i = 0; i < optLineId.length; i++) {
					optLineNumber[i] = m_Dialog.findViewById(optLineId[i]);
					optLineNumber[i].setLines(1);
					optLineNumber[i].setTextSize(14);
					optLineNumber[i].setTextColor(Color.LTGRAY);
					optLineNumber[i].setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								// This inner i shadows the loop variable outside; it finds the
								// checked number button and loads that line.
								for (int i = 0; i < optLineNumber.length; i++) {
									if (optLineNumber[i].isChecked()) {
										optLineVert.setChecked(m_Plot.getLine(i).getType() == LINETYPE.VERTICAL ? true : false);
										optLineHorz.setChecked(m_Plot.getLine(i).getType() == LINETYPE.HORIZONTAL ? true : false);
										optLine.setChecked(m_Plot.getLine(i).isEnabled());
										optPlotLineSizeSmall.setChecked(m_Plot.getLine(i).getSize() == SigmaCurve.LINESIZE_SMALL ? true : false);
										optPlotLineSizeMedium.setChecked(m_Plot.getLine(i).getSize() == SigmaCurve.LINESIZE_MEDIUM ? true : false);
										numLinePos.setText(SigmaParser.roundFormat(m_Plot.getLine(i).getPos()));
										numLinePos.setSelection(numLinePos.getText().length(), numLinePos.getText().length());
										break;
									}
								}
							} catch (Throwable e) {}
						}
					});
			 }
	
			optLineNumber[0].setChecked(true);
			
			// Set default buttons values
			Button btnApply = m_Dialog.findViewById(R.id.btnApply);
			Button btnCancel = m_Dialog.findViewById(R.id.btnClose);
			
			btnApply.setBackgroundResource(R.drawable.buttondlg);
			btnApply.setLines(1);
			btnApply.setTextColor(Color.WHITE);
			btnCancel.setBackgroundResource(R.drawable.buttondlg);
			btnCancel.setLines(1);
			btnCancel.setTextColor(Color.WHITE);
			
			// Adjust dialog status
			SigmaSize sigmaSize = new SigmaSize(this);
			sigmaSize.resizeButtons(btnApply, btnCancel);
			
			// Set apply button listener
			btnApply.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (m_Dialog == null) {
						setWindowShown(WINDOWSHOWN.NONE);
						return;
					} 
					
					try {
						boolean bUpdate = false;
						
						// Update the selected plot line, the dialog stays open
						for (int i = 0; i < optLineNumber.length; i++) {
							if (optLineNumber[i].isChecked()) {
								m_Plot.getLine(i).setType(optLineVert.isChecked() ? LINETYPE.VERTICAL : LINETYPE.HORIZONTAL);
								// These lines have two widths only: 4 when small is checked, 6
								// otherwise. Apply writes only the selected line and leaves the
								// dialog open.
								m_Plot.getLine(i).setSize(optPlotLineSizeSmall.isChecked() ? SigmaCurve.LINESIZE_SMALL : SigmaCurve.LINESIZE_MEDIUM);
								// The position text goes through SigmaApp.toNumber; if that
								// throws, the catch closes the dialog.
								m_Plot.getLine(i).setPos(SigmaApp.toNumber(numLinePos.getText().toString()));
								m_Plot.getLine(i).setEnabled(optLine.isChecked());
								bUpdate = true;
								break;
							}
						}
						
						// The count is the number of enabled lines, as restoreState counts them
						int iLinesVisible = 0;
						for (int i = 0; i < optLineNumber.length; i++) {
							if (m_Plot.getLine(i).isEnabled()) iLinesVisible++;
						}
						m_Plot.setLineCount(iLinesVisible);
						
						// Invalidate only if changed settings
						if (bUpdate) m_Plot.invalidate();
					} catch (Throwable e) {
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
				}
			});
			
			// Set cancel button listener 
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					m_Dialog.dismiss();
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Adjust dialog position and size
			WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(lp);

			// Set cancel listener
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_Dialog != null) {
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Set dismiss listener
			m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});
			
			// Set dialog soft input mode
			setSoftInputModeAdjust();
			
			// Show dialog
			setWindowShown(WINDOWSHOWN.PLOTLINE);
			m_Dialog.show();
			
		} catch (Throwable e) {
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	/**
	 * Show edit data dialog window
	 * 
	 * @param iCurve Curve number to edit
	 */
	public void showDataMod(int iCurve) {
		try {
			// iCurve may come from preferences after a restart, so it is checked against the
			// current curve count.
			if (iCurve < 0 || iCurve >= m_Plot.getCurveCount()) return;
			SigmaCurve c = m_Plot.getCurve(iCurve);
			if (c == null) return;
			
			// Check if already showing
			if (m_Dialog != null) {
				if (m_Dialog.isShowing()) return;
			}

			// Prepare and show dialog
			createDialog(true);
			if (m_Dialog == null) return;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.datamod);
			m_Dialog.setCancelable(true);
			
			// Function name
			TextView txtName = m_Dialog.findViewById(R.id.txtDataName);
			txtName.setText(c.getFunction());
			
			// File data content
			m_edtDataFileContent = m_Dialog.findViewById(R.id.edtDataContent);
			m_edtDataFileContent.setBackgroundResource(R.drawable.inputstylesmall);
			m_edtDataFileContent.setTextColor(Color.WHITE);
			m_edtDataFileContent.setTextSize(14);
			m_edtDataFileContent.setTypeface(Typeface.MONOSPACE);
			m_edtDataFileContent.setHorizontallyScrolling(true);
			m_edtDataFileContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			m_edtDataFileContent.setSingleLine(false);
	        m_edtDataFileContent.setText(c.getData());
			m_edtDataFileContent.setSelection(m_edtDataFileContent.getText().length(),
					m_edtDataFileContent.getText().length());

			// Set default buttons values
			Button btnUpdate = m_Dialog.findViewById(R.id.btnUpdate);
			btnUpdate.setBackgroundResource(R.drawable.buttondlg);
			btnUpdate.setLines(1);
			btnUpdate.setTextColor(Color.WHITE);

			Button btnCancel = m_Dialog.findViewById(R.id.btnCancel);
			btnCancel.setBackgroundResource(R.drawable.buttondlg);
			btnCancel.setLines(1);
			btnCancel.setTextColor(Color.WHITE);

			// Adjust dialog status
			SigmaSize sigmaSize = new SigmaSize(this);
			sigmaSize.resizeButtons(btnUpdate, btnCancel);

			// Set refresh button listener
			btnUpdate.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (m_Dialog == null) return;

					try {
						// Refresh plot data
						String strData = m_edtDataFileContent.getText().toString();
						// The edited text replaces the curve data, then the whole plot is rescaled
						// to fit it.
						c.updateData(strData);
						
						// Auto-scale
						m_Plot.autoScale();
						
						// Dismiss this dialog and goto refresh plot window
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
						// With a single curve the title and scale are refreshed through
						// doActivateCurve as well; with several the plot is redrawn.
						if (m_Plot.getCurveCount() == 1) doActivateCurve();
						else m_Plot.invalidate();
					} catch (Throwable e) {
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
				}
			});

			// Set cancel button listener
			btnCancel.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The soft keyboard is hidden before dismissing so it does not stay open over
					// the plot.
					removeKeyboard(m_edtDataFileContent);
					m_Dialog.dismiss();
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Adjust dialog position and size
			WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(lp);
			m_Dialog.getWindow().setGravity(Gravity.CENTER);

			// Set cancel listener
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_Dialog != null) {
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Set dismiss listener
			m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					m_Dialog = null;
		        	
		        	// Save curve number in case on orientation change
		        	// to reopen the correct Data Mod dialog window
		        	SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
		    	    Editor editor = prefs.edit();
		    	    
		    	    // The buttons and cancel set the state to NONE, which removes the stored
		    	    // number. A dismissal that leaves DATAMOD in place, as when the activity is
		    	    // torn down with the dialog open, keeps the number so showWindow can reopen
		    	    // the same curve.
		    	    if (getWindowShown() == WINDOWSHOWN.DATAMOD) {
		    	    	editor.putInt("ScriptDataModCurve", iCurve);
		    	    } else {
		    	    	editor.remove("ScriptDataModCurve");
		    	    }
		    	    
		    	    editor.commit();
				}
			});

			// Set dialog soft input mode
			setSoftInputModeAdjust();
			
			// Show dialog
			setWindowShown(WINDOWSHOWN.DATAMOD);
			m_Dialog.show();
			
		} catch (Throwable e) {
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	/**
	 * Show plot scale dialog
	 */
	public void showPlotScale() {
		try {
			// No curves to show
			if (m_Plot.getCurveCount() < 1) return;

			// Check if already showing
			if (m_Dialog != null) {
				if (m_Dialog.isShowing()) return;
			}
			
			// Active curve not set
			int iCurveActive = m_Plot.getCurveActive();
			if (iCurveActive < 0 || iCurveActive >= m_Plot.getCurveCount()) return;

			// Prepare and show dialog
			createDialog(true);
			if (m_Dialog == null) return;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.plotscale);
			m_Dialog.setCancelable(true);
			
			// Initialize edit fields
			m_edtXmin = m_Dialog.findViewById(R.id.edtFunctionXmin);
			m_edtXmax = m_Dialog.findViewById(R.id.edtFunctionXmax);
			m_edtYmin = m_Dialog.findViewById(R.id.edtFunctionYmin);
			m_edtYmax = m_Dialog.findViewById(R.id.edtFunctionYmax);

			m_edtXmin.setBackgroundResource(R.drawable.inputstyle);
			m_edtXmax.setBackgroundResource(R.drawable.inputstyle);
			m_edtYmin.setBackgroundResource(R.drawable.inputstyle);
			m_edtYmax.setBackgroundResource(R.drawable.inputstyle);
			m_edtXmin.setTextColor(Color.WHITE);
			m_edtXmax.setTextColor(Color.WHITE);
			m_edtYmin.setTextColor(Color.WHITE);
			m_edtYmax.setTextColor(Color.WHITE);
			m_edtXmin.setTypeface(Typeface.DEFAULT_BOLD);
			m_edtXmin.setTextSize(16);
			m_edtXmax.setTypeface(Typeface.DEFAULT_BOLD);
			m_edtXmax.setTextSize(16);
			m_edtYmin.setTypeface(Typeface.DEFAULT_BOLD);
			m_edtYmin.setTextSize(16);
			m_edtYmax.setTypeface(Typeface.DEFAULT_BOLD);
			m_edtYmax.setTextSize(16);

			// Set current values
			if (m_Plot.getXmin() < m_Plot.getXmax()) {
				m_edtXmin.setText(SigmaParser.roundFormat(m_Plot.getXmin()));
				m_edtXmax.setText(SigmaParser.roundFormat(m_Plot.getXmax()));
			}
			
			if (m_Plot.getYmin() < m_Plot.getYmax()) {
				m_edtYmin.setText(SigmaParser.roundFormat(m_Plot.getYmin()));
				m_edtYmax.setText(SigmaParser.roundFormat(m_Plot.getYmax()));
			}

			m_edtXmin.setSelection(m_edtXmin.getText().length(), m_edtXmin.getText().length());

			// Setup keypad
			m_NumpadGrid = m_Dialog.findViewById(R.id.grdNumpad);
			// All four range fields are registered with the on-screen number pad.
			m_NumpadGrid.addEdit(m_edtXmin);
			m_NumpadGrid.addEdit(m_edtXmax);
			m_NumpadGrid.addEdit(m_edtYmin);
			m_NumpadGrid.addEdit(m_edtYmax);
			
			// Set settings according to display size
			m_NumpadGrid.updateSize();
			m_NumpadGrid.setBackgroundResource(R.drawable.transparent);

			// Determine if this is a continuous function
			boolean bIsFunction = m_Plot.getCurve(iCurveActive).isFunction();
			
			// Remove recalculate check box in case the curve is not a function
			final CheckBox check;
				
			// Only function curves can be recomputed over a new x range, so the check box is
			// removed from the layout for data curves. checkRecalculate in the apply listener is
			// then null and is read only when bIsFunction is set.
			if (bIsFunction == false) {
				LinearLayout layoutPlotScale = m_Dialog.findViewById(R.id.layoutPlotScale);
				layoutPlotScale.removeView(m_Dialog.findViewById(R.id.checkRecalculate));
			} else {
				check = m_Dialog.findViewById(R.id.checkRecalculate);
				check.setTextColor(Color.LTGRAY);
				check.setTextSize(14);
				// Checked by default when the current scale is not valid.
				check.setChecked(!m_Plot.isScaleValid());
			}

			// Set default buttons values
			Button btnApply = m_Dialog.findViewById(R.id.btnApply);
			Button btnAutoScale = m_Dialog.findViewById(R.id.btnAutoScale);
			btnApply.setBackgroundResource(R.drawable.buttondlg);
			btnApply.setSingleLine();
			btnApply.setTextColor(Color.WHITE);
			btnAutoScale.setBackgroundResource(R.drawable.buttondlg);
			btnAutoScale.setSingleLine();
			btnAutoScale.setTextColor(Color.WHITE);

			// Adjust dialog status
			SigmaSize sigmaSize = new SigmaSize(this);
			sigmaSize.resizeButtons(btnApply, btnAutoScale);

			// Apply button listener
			btnApply.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (m_Dialog == null) {
						setWindowShown(WINDOWSHOWN.NONE);
						return;
					}
					
					try {
						boolean bYScalePending = false;
						boolean bUpdate = false;
						
						// Get checked state for recalculate
						CheckBox checkRecalculate = m_Dialog.findViewById(R.id.checkRecalculate);
						// An unchecked box is checked again when the scale has become invalid
						// since the dialog opened.
						if (bIsFunction) if (checkRecalculate.isChecked() == false) {
							checkRecalculate.setChecked(!m_Plot.isScaleValid());
						}
						
						// Get current x range
						double xmin = m_Plot.getXmin();
						double xmax = m_Plot.getXmax();
						
						// Get current y range
						double ymin = m_Plot.getYmin();
						double ymax = m_Plot.getYmax();
						
						// Validate input
						String strXmin = "";
						try { strXmin = m_edtXmin.getText().toString(); } 
						catch(Throwable e) {
							SigmaApp.showMessage(ScriptGraph.this, 
								getResources().getString(R.string.strInvalidXrangeMin), 
								true, true); 
							return; 
						}
						
						String strXmax = "";
						try { strXmax = m_edtXmax.getText().toString(); } 
						catch(Throwable e) {
							SigmaApp.showMessage(ScriptGraph.this, 
								getResources().getString(R.string.strInvalidXrangeMax), 
								true, true); 
							return; 
						}
						
						// Both x fields must hold numbers; an empty or invalid field aborts apply
						// with a message and leaves the dialog open.
						if (strXmin.equals("") || !SigmaApp.isNumber(strXmin)) {
							SigmaApp.showMessage(ScriptGraph.this, 
								getResources().getString(R.string.strInvalidXrangeMin), 
								true, true); 
							return;
						}
						
						if (strXmax.equals("") || !SigmaApp.isNumber(strXmax)) {
							SigmaApp.showMessage(ScriptGraph.this, 
								getResources().getString(R.string.strInvalidXrangeMax), 
								true, true); 
							return;
						}
						
						// Validate range
						double dmin_new = 0.0d;
						double dmax_new = 0.0d;
						
						if (!strXmin.equals("") && !strXmax.equals("")) {
							// Update x range
							try {
								if (!SigmaApp.isNumber(strXmin)) {
									SigmaApp.showMessage(ScriptGraph.this, 
										getResources().getString(R.string.strInvalidXrangeMin), 
										true, true); 
									return;
								}
								
								dmin_new = SigmaApp.toNumber(strXmin);

								if (!SigmaApp.isNumber(strXmax)) {
									SigmaApp.showMessage(ScriptGraph.this, 
										getResources().getString(R.string.strInvalidXrangeMax), 
										true, true); 
									return;
								}
								
								dmax_new = SigmaApp.toNumber(strXmax);
								
								// A reversed or empty x range is refused only when it differs from
								// the current one, e.g. 5 to 1 is refused but an unchanged range
								// passes.
								if ((dmin_new != xmin) || (dmax_new != xmax)) {
									if (dmin_new >= dmax_new) {
										SigmaApp.showMessage(ScriptGraph.this, 
											getResources().getString(R.string.strInvalidRange), 
											true, true); 
										return;
									}	
								}
								
							} catch (Throwable ex) {
								SigmaApp.showMessage(ScriptGraph.this, 
									getResources().getString(R.string.strInvalidXrange), 
									true, true); 
								return;
							}
						}
						
						// Set x range
						if (bIsFunction) {
							// Update range for function
							try {
								// Without recalculation only the axis limits move. With it,
								// updateCurveAll recomputes the function curves over the new x
								// range, and if that fails the dialog closes with nothing redrawn.
								if (!checkRecalculate.isChecked()) {
									if ((dmin_new != xmin) || (dmax_new != xmax)) {
										// Set xmin and xmax values
										m_Plot.setXmin(dmin_new);
										m_Plot.setXmax(dmax_new);
										bUpdate = true;
									}
									
									bYScalePending = false;  
								} else {
									// Refresh functions
									if (!m_Plot.updateCurveAll(dmin_new, dmax_new)) {
										m_Dialog.dismiss();
										m_Dialog = null;
										setWindowShown(WINDOWSHOWN.NONE);
										return;
									}
									
									bUpdate = true;
									// After recalculation the y fields are not read, and the plot
									// is redrawn even if nothing else changed.
									bYScalePending = true;
								}
								
							} catch (Throwable ex) {
								SigmaApp.showMessage(ScriptGraph.this, 
										getResources().getString(R.string.strInvalidScale), 
										true, true);
								m_Dialog.dismiss();
								m_Dialog = null;
								setWindowShown(WINDOWSHOWN.NONE);
								return;
							}
							
						} else if ((dmin_new != xmin) || (dmax_new != xmax)) {
							try {
								m_Plot.setXmin(dmin_new);
								m_Plot.setXmax(dmax_new);
								bUpdate = true;
								
							} catch (Throwable ex) {
								SigmaApp.showMessage(ScriptGraph.this, 
										getResources().getString(R.string.strInvalidScale), 
										true, true);
								m_Dialog.dismiss();
								m_Dialog = null;
								setWindowShown(WINDOWSHOWN.NONE);
								return;
							}
						}
							
						// Set y range
						if (!bYScalePending) {
							// Validate input
							String strYmin = "";
							try { strYmin = m_edtYmin.getText().toString(); } 
							catch(Throwable e) {
								SigmaApp.showMessage(ScriptGraph.this, 
									getResources().getString(R.string.strInvalidYrangeMin), 
									true, true); 
								return; 
							}
							
							String strYmax = "";
							try { strYmax = m_edtYmax.getText().toString(); } 
							catch(Throwable e) {
								SigmaApp.showMessage(ScriptGraph.this, 
									getResources().getString(R.string.strInvalidYrangeMax), 
									true, true); 
								return; 
							}
							
							// Reset new range
							dmin_new = 0.0d;
							dmax_new = 0.0d;
							
							// Unlike x, empty y fields are allowed; they leave both values at 0,
							// which the check below discards.
							if (!strYmin.equals("") && !strYmax.equals("")) {
								// Update y range
								try {
									if (!SigmaApp.isNumber(strYmin)) {
										SigmaApp.showMessage(ScriptGraph.this, 
											getResources().getString(R.string.strInvalidYrangeMin), 
											true, true); 
										return;
									}
				
									dmin_new = SigmaApp.toNumber(strYmin);
				
									if (!SigmaApp.isNumber(strYmax)) {
										SigmaApp.showMessage(ScriptGraph.this, 
											getResources().getString(R.string.strInvalidYrangeMax), 
											true, true); 
										return;
									}
				
									dmax_new = SigmaApp.toNumber(strYmax);
									
								} catch (Throwable ex) {
									SigmaApp.showMessage(ScriptGraph.this, 
											getResources().getString(R.string.strInvalidYrange), 
											true, true);
									return;
								}
							}
							
							// Set ymin and ymax values only if changed and valid
							if (((dmin_new != ymin) || (dmax_new != ymax)) && dmin_new < dmax_new) {
								m_Plot.setYmin(dmin_new);
								m_Plot.setYmax(dmax_new);
								bUpdate = true;
							}
						}	
					
						// Dismiss this dialog and goto refresh plot window
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					
						// Invalidate only if changed settings; new limits need new labels
						if (bUpdate) m_Plot.grid();
						if (bUpdate || bYScalePending) m_Plot.invalidate();
						
					} catch (Throwable e) {
						if (m_Dialog != null) {
							m_Dialog.dismiss();
							m_Dialog = null;
						}
						
						setWindowShown(WINDOWSHOWN.NONE);
					}
				}
			});
			
			// Auto-scale button listener
			btnAutoScale.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// Refresh plot window
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
						// Autoscale runs after the dialog is closed, then the plot redraws.
						m_Plot.autoScale();
						m_Plot.invalidate();
					} catch (Throwable e) {
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
				}
			});

			// Adjust dialog position and size
			WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
			lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
			lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes(lp);

			// Set cancel listener
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_Dialog != null) {
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Set dismiss listener
			m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					m_Dialog = null;
				}
			});
			
			// Set dialog soft input mode
			setSoftInputModeAdjust();
						
			// Show dialog
			setWindowShown(WINDOWSHOWN.SCALE);
			m_Dialog.show();
			
		} catch (Throwable e) {
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same menu as the title bar button.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenu();
			return true;
		}
		
		// Back closes the plot and clears its stored data through finishThis(true); if that
		// throws, the key falls through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
        	try {
        		finishThis(true);
        		return true;
        	} catch (Throwable e) {}
		}
		
		return super.onKeyUp(keyCode, event);
	}
		
	/**
	 * Create a dialog
	 * 
	 * @param bDialog True to create a dialog
	 */
	private void createDialog(boolean bDialog) {
		try {
			// At most one dialog exists: an open one is dismissed before the next is built. true
			// selects the app dialog theme, false a translucent theme without a title bar, as used
			// by the menu and help.
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}	
			
			m_Dialog = new Dialog(ScriptGraph.this, bDialog ? R.style.dialogTheme : android.R.style.Theme_Translucent_NoTitleBar); 
		} catch (Throwable e) {
			// A null m_Dialog after this call means creation failed; every caller checks for it.
			m_Dialog = null; 
		}
	}
	
	/**
	 * Save plot state
	 */
	public void saveState() {
		try {
			// Get preferences
			SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
		    // The window state is stored by ordinal, so the WINDOWSHOWN order must stay fixed.
		    Editor editor = prefs.edit();
			
			// Save current window shown
			editor.putInt("ScriptGraph_WindowShown", getWindowShown().ordinal());
						
			// Save window title
			String strTitle = m_txtTitle.getText().toString();
			editor.putString("ScriptGraphActivityTitle", strTitle);
			
			// Curve data
			String[] strPlotName = { "ScriptPlotName1", // Curve title
									"ScriptPlotName2", "ScriptPlotName3", "ScriptPlotName4", 
									"ScriptPlotName5" };

			String[] strPlotDataX = { "ScriptPlotData1X", // Curve data x
									"ScriptPlotData2X", "ScriptPlotData3X", "ScriptPlotData4X", 
									"ScriptPlotData5X" };
			
			String[] strPlotDataY = { "ScriptPlotData1Y", // Curve data y
									"ScriptPlotData2Y", "ScriptPlotData3Y", "ScriptPlotData4Y", 
									"ScriptPlotData5Y" };
	
			String[] strPlotPoints = { "ScriptPlotPoints1", // Curve points
									"ScriptPlotPoints2", "ScriptPlotPoints3", "ScriptPlotPoints4", 
									"ScriptPlotPoints5" };

			String[] strPlotLines = { "ScriptPlotLine1", // Curve show lines
									"ScriptPlotLine2", "ScriptPlotLine3", "ScriptPlotLine4", 
									"ScriptPlotLine5" };
	
			String[] strPlotSymbols = { "ScriptPlotSymbol1", // Curve show symbols
									"ScriptPlotSymbol2", "ScriptPlotSymbol3", "ScriptPlotSymbol4", 
									"ScriptPlotSymbol5" };

			String[] strPlotLineSize = { "ScriptPlotLineSize1", // Curve line size
									"ScriptPlotLineSize2", "ScriptPlotLineSize3", "ScriptPlotLineSize4", 
									"ScriptPlotLineSize5" };
		
			// Clear all curve save
			for (int i = 0; i < SigmaPlot.MAXCURVES; i++) {
				// Every slot is first reset to empty data and default style, so a slot freed by a
				// removed curve does not reload old points.
				editor.putString(strPlotDataX[i], "");
				editor.putString(strPlotDataY[i], "");
				editor.putInt(strPlotPoints[i], 0);
				editor.putBoolean(strPlotLines[i], true);
				editor.putBoolean(strPlotSymbols[i], false);
				editor.putInt(strPlotLineSize[i], SigmaCurve.LINESIZE_MEDIUM);
			}
			
			// Save lines data
			String[] strPlotLineTypeVH = { "ScriptPlotLineTypeVH1", // Vertical line type 
									"ScriptPlotLineTypeVH2", "ScriptPlotLineTypeVH3", "ScriptPlotPointsTypeVH4" };
			
			String[] strPlotLinePosVH = { "ScriptPlotLinePosVH1", // Vertical line position 
									"ScriptPlotLinePosVH2", "ScriptPlotLinePosVH3", "ScriptPlotLinePosVH4" };
			
			String[] strPlotLineEnabledVH = { "ScriptPlotLineEnabledVH1", // Vertical line enabled 
									"ScriptPlotLineEnabledVH2", "ScriptPlotLineEnabledVH3", "ScriptPlotLineEnabledVH4" };

			String[] strPlotLineSizeVH = { "ScriptPlotLineSizeVH1", // Vertical line size 
									"ScriptPlotLineSizeVH2", "ScriptPlotLineSizeVH3", "ScriptPlotLineSizeVH4" };

			// Save line data
			for (int i = 0; i < 4; i++) {
				// Lines are stored as 0 for vertical and 1 for horizontal; restoreState reads any
				// value other than 0 as horizontal. The four key arrays match the four lines read
				// through getLine.
				editor.putInt(strPlotLineTypeVH[i], m_Plot.getLine(i).getType() == LINETYPE.VERTICAL ? 0 : 1);
				((SigmaApp)getApplication()).putDouble(editor, strPlotLinePosVH[i], m_Plot.getLine(i).getPos());
				editor.putBoolean(strPlotLineEnabledVH[i], m_Plot.getLine(i).isEnabled());
				editor.putInt(strPlotLineSizeVH[i], m_Plot.getLine(i).getSize());
			}
			
			int nFound = m_Plot.getCurveCount();
			
			if (nFound > 0) {
				// Loop for each curve
				for (int i = 0; i < m_Plot.getCurveCount(); i++) {
					// Save this curve data
					SigmaCurve c = m_Plot.getCurve(i);
					int n = c.getPoints();

					// Validate data
					if (c.getFunction().equals("") || n < SigmaCurve.MINPOINTS || n > SigmaCurve.MAXPOINTS) break;
					
					// Convert data for save
					String strDataX = "";
					String strDataY = "";
					
					// Points are joined with ';' using Double.toString, e.g. (0,1) and (0.5,2)
					// give X "0.0;0.5" and Y "1.0;2.0".
					for (int j = 0; j < n; j++) {
						strDataX += Double.toString(c.getX(j));
						strDataY += Double.toString(c.getY(j));
						
						if (j < n - 1) {
							strDataX += ";";
							strDataY += ";";
						}
					}
					
					// Save this curve to the preferences
					editor.putString(strPlotDataX[i], strDataX);
					editor.putString(strPlotDataY[i], strDataY);
					editor.putString(strPlotName[i], c.getFunction());
					editor.putInt(strPlotPoints[i], c.getPoints());
					editor.putBoolean(strPlotLines[i], c.getLine());
					editor.putBoolean(strPlotSymbols[i], c.getSymbol());
					editor.putInt(strPlotLineSize[i], c.getLineSize());
				}
			} 
			
			// Save function scale range
			((SigmaApp)getApplication()).putDouble(editor, "ScriptFunctionXmin", SigmaCurve.SCALE_MIN);
			((SigmaApp)getApplication()).putDouble(editor, "ScriptFunctionXmax", SigmaCurve.SCALE_MAX);
			
			// Save plot data
			editor.putFloat("ScriptPlotFontSize", m_Plot.getFontSizePx());
			editor.putString("ScriptPlotTitle", m_Plot.getMainTitle());
			((SigmaApp)getApplication()).putDouble(editor, "ScriptPlotXmin", m_Plot.getXmin());
			((SigmaApp)getApplication()).putDouble(editor, "ScriptPlotXmax", m_Plot.getXmax());
			((SigmaApp)getApplication()).putDouble(editor, "ScriptPlotYmin", m_Plot.getYmin());
			((SigmaApp)getApplication()).putDouble(editor, "ScriptPlotYmax", m_Plot.getYmax());
			editor.putInt("ScriptPlotCurveActive", m_Plot.getCurveActive());
			editor.putInt("ScriptPlotCurveCount", m_Plot.getCurveCount());
						
			editor.commit();
		} catch (Throwable e) {}
	}
	
	/**
	 * Load plot state
	 * @return True for plot loaded
	 */
	private boolean restoreState() {
		try {		
			// Get preferences
			SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
		    // A stored ordinal outside WINDOWSHOWN throws here, and the catch then skips the whole
		    // restore.
		    Editor editor = prefs.edit();

		    // Restore current window shown
		    setWindowShown(WINDOWSHOWN.values()[prefs.getInt("ScriptGraph_WindowShown", 0)]);
		    
		    // Reset plot
			m_Plot.resetData();
			// The plot is emptied first so curves read from preferences are not added to ones
			// already in the view.
			m_Plot.resetCurves(this);
			// The plot title, from plot.new or saved, also when no curve is saved yet
			m_Plot.setMainTitle(prefs.getString("ScriptPlotTitle", ""));
			
			// Number of saved curves
			int nFound = prefs.getInt("ScriptPlotCurveCount", 0);
			
			// Curve data
			String[] strPlotName = { "ScriptPlotName1", // Curve title
									"ScriptPlotName2", "ScriptPlotName3", "ScriptPlotName4", 
									"ScriptPlotName5" };

			String[] strPlotDataX = { "ScriptPlotData1X", // Curve data x
									"ScriptPlotData2X", "ScriptPlotData3X", "ScriptPlotData4X", 
									"ScriptPlotData5X" };
			
			String[] strPlotDataY = { "ScriptPlotData1Y", // Curve data y
									"ScriptPlotData2Y", "ScriptPlotData3Y", "ScriptPlotData4Y", 
									"ScriptPlotData5Y" };
	
			String[] strPlotPoints = { "ScriptPlotPoints1", // Curve points
									"ScriptPlotPoints2", "ScriptPlotPoints3", "ScriptPlotPoints4", 
									"ScriptPlotPoints5" };
 
			String[] strPlotLines = { "ScriptPlotLine1", // Curve show lines
									"ScriptPlotLine2", "ScriptPlotLine3", "ScriptPlotLine4", 
									"ScriptPlotLine5" };
	
			String[] strPlotSymbols = { "ScriptPlotSymbol1", // Curve show symbols
									"ScriptPlotSymbol2", "ScriptPlotSymbol3", "ScriptPlotSymbol4", 
									"ScriptPlotSymbol5" };

			String[] strPlotLineSize = { "ScriptPlotLineSize1", // Curve line size
									"ScriptPlotLineSize2", "ScriptPlotLineSize3", "ScriptPlotLineSize4", 
									"ScriptPlotLineSize5" };
		
			// Lines data
			String[] strPlotLineTypeVH = { "ScriptPlotLineTypeVH1", // Vertical line type 
									"ScriptPlotLineTypeVH2", "ScriptPlotLineTypeVH3", "ScriptPlotPointsTypeVH4" };
			
			String[] strPlotLinePosVH = { "ScriptPlotLinePosVH1", // Vertical line position 
					"ScriptPlotLinePosVH2", "ScriptPlotLinePosVH3", "ScriptPlotLinePosVH4" };
			
			String[] strPlotLineEnabledVH = { "ScriptPlotLineEnabledVH1", // Vertical line enabled 
									"ScriptPlotLineEnabledVH2", "ScriptPlotLineEnabledVH3", "ScriptPlotLineEnabledVH4" };

			String[] strPlotLineSizeVH = { "ScriptPlotLineSizeVH1", // Vertical line size 
									"ScriptPlotLineSizeVH2", "ScriptPlotLineSizeVH3", "ScriptPlotLineSizeVH4" };

			// Load line data
			int iLinesVisible = 0;
			
			for (int i = 0; i < 4; i++) {
				// Missing keys give a vertical line at position 0, disabled, with width 4.
				m_Plot.getLine(i).setType(prefs.getInt(strPlotLineTypeVH[i], 0) == 0 ? LINETYPE.VERTICAL : LINETYPE.HORIZONTAL);
	           	m_Plot.getLine(i).setPos(((SigmaApp)getApplication()).getDouble(prefs, strPlotLinePosVH[i], 0.0));
	           	boolean bLineActive = prefs.getBoolean(strPlotLineEnabledVH[i], false);
	           	m_Plot.getLine(i).setEnabled(bLineActive);
	           	if (bLineActive) iLinesVisible++;
	           	m_Plot.getLine(i).setSize(prefs.getInt(strPlotLineSizeVH[i], SigmaCurve.LINESIZE_SMALL));
			}
	    	
	    	m_Plot.setLineCount(iLinesVisible);
			
			boolean bPlotUpdateRange = false;
			boolean bPlotAutoscale = false;
			
			// A stored count outside 1 to MAXCURVES is treated as no saved curves, and the plot is
			// autoscaled.
			if (nFound > 0 && nFound <= SigmaPlot.MAXCURVES) {
				double dXmin = ((SigmaApp)getApplication()).getDouble(prefs, "ScriptPlotXmin", 0.0d);
				double dXmax = ((SigmaApp)getApplication()).getDouble(prefs, "ScriptPlotXmax", 0.0d);
				double dYmin = ((SigmaApp)getApplication()).getDouble(prefs, "ScriptPlotYmin", 0.0d);
				double dYmax = ((SigmaApp)getApplication()).getDouble(prefs, "ScriptPlotYmax", 0.0d);
				
				// Loop for each curve
				for (int i = 0; i < nFound; i++) {
					String strDataX = prefs.getString(strPlotDataX[i], "");
					String strDataY = prefs.getString(strPlotDataY[i], "");
					String strFunction = prefs.getString(strPlotName[i], "");
					
					// Slots are filled from index 0 without gaps, so the first empty or rejected
					// slot ends loading, and getCurve(i) refers to the curve just added.
					if (strFunction.equals("") && strDataX.equals("") && strDataY.equals("")) break;
					int n = prefs.getInt(strPlotPoints[i], 0);
					
					if (m_Plot.addData(strFunction, strDataX, strDataY, n)) {
						SigmaCurve c = m_Plot.getCurve(i);
						c.setLine(prefs.getBoolean(strPlotLines[i], true));
						c.setSymbol(prefs.getBoolean(strPlotSymbols[i], false));
						c.setLineSize(prefs.getInt(strPlotLineSize[i], SigmaCurve.LINESIZE_SMALL));
					} else {
						break;
					}
				}

				// Saved limits are used only when both ranges are non-empty; otherwise, e.g. with
				// the 0.0 defaults, the plot autoscales.
				if (dXmin < dXmax && dYmin < dYmax) {
					// Set scale
					m_Plot.setXmin(dXmin);
					m_Plot.setXmax(dXmax);
					m_Plot.setYmin(dYmin);
					m_Plot.setYmax(dYmax);
					m_Plot.grid();
				} else {
					// Set pending scale updates if bad data stored
					bPlotUpdateRange = true;
					bPlotAutoscale = true;
				}
				
				m_Plot.setCurveActive(prefs.getInt("ScriptPlotCurveActive", 0));
				
				// A negative stored index is raised to 0.
				if (m_Plot.getCurveActive() < 0) m_Plot.setCurveActive(0);
			} else {
				// No stored curves, set pending scale updates
				bPlotUpdateRange = true;
				bPlotAutoscale = true;
			}
			
			// Add curve command
			boolean bDone = false;
			
			// Check for add plot
			String strAction = prefs.getString("ScriptService_PlotAdd", "");
			
			// Each command branch below runs only when no earlier branch has handled one, in the
			// order add, remove, set, save, update, close.
			if (strAction.equals("Add")) {
				// Add to graph
				if (m_Plot.getCurveCount() < SigmaPlot.MAXCURVES) {
					String arrX = prefs.getString("ScriptService_PlotAdd_arrX", "");
					String arrY = prefs.getString("ScriptService_PlotAdd_arrY", "");
					String strPoints = prefs.getString("ScriptService_PlotAdd_Points", "0");
					String strFunction = prefs.getString("ScriptService_CurveName", "");
					handlePlotAdd(arrX, arrY, strPoints, strFunction);
				}
				
				bDone = true;
			}
			
			// Remove plot command
			if (!bDone) {
				strAction = prefs.getString("ScriptService_PlotRem", "");
				
				if (!strAction.equals("")) {
					// Remove from graph
					handlePlotRem(strAction);
					bDone = true;
				}
			}

			// Set plot property command
			if (!bDone) {
				String strProperty = prefs.getString("ScriptService_PlotSet", "");
				String strValue = prefs.getString("ScriptService_PlotProp", "");
				String strCurve = prefs.getString("ScriptService_CurveName", "");
				handlePlotSet(strProperty, strValue, strCurve);
				bDone = !strProperty.equals("");
			}

			// Save plot to disk
			if (!bDone) {
				String strFile = prefs.getString("ScriptService_PlotSave", "");
				
				if (!strFile.equals("")) {
					handlePlotSave(strFile);
					bDone = true;
				}
			}
			
			// Update plot
			if (!bDone) {
				String strUpdate = prefs.getString("ScriptService_PlotUpdate", "");
				
				if (!strUpdate.equals("")) {
					handlePlotUpdate(strUpdate);
					bDone = true;
				}
			}
			
			// Close Plot
			if (!bDone) {
				strAction = prefs.getString("ScriptService_PlotClose", "");
				
				if (strAction.equals("Close")) {
					// Close plot from graph
					handlePlotClose();
					bDone = true;
				}
			}
			
			// Clear store
			editor.remove("ScriptService_PlotCreate");
			// The command keys are removed after this single pass so the same command is not
			// replayed on the next resume.
			editor.remove("ScriptService_PlotAdd");
			editor.remove("ScriptService_PlotRem");
			editor.remove("ScriptService_PlotSet");
			editor.remove("ScriptService_PlotProp");
			editor.remove("ScriptService_PlotSave");
			editor.remove("ScriptService_PlotUpdate");
			editor.remove("ScriptService_PlotClose");
			editor.commit();
			
			// Scaling options
			if (bPlotAutoscale) {
				m_Plot.autoScale();
			} else if (bPlotUpdateRange) {
				m_Plot.updateScale();
			} 
			
			// Set plot view font size
			m_Plot.setFontSizePx(prefs.getFloat("ScriptPlotFontSize", m_Plot.getFontSizeMedium()));
			
			// Restore window title: the active curve's name and the plot title. showWindow
			// follows, so a dialog that was open before the restart reopens over the fully
			// restored plot.
			updatePlotTitle();
			
			// Restore previous editor
			showWindow();

		} catch (Throwable e) {}
		
		// Always true; failures are absorbed by the catch above.
		return true;
	}
	
	/**
	 * Save the plot view as a bitmap file (JPEG)
	 * 
	 * @param strFileName Bitmap file name (*.jpg)
	 * @return True for saved successfully
	 */
	private boolean exportBitmap(String strFileName) {
		if (strFileName == null || strFileName.equals("")) return false;
		int n = strFileName.length(); 
		// Names of 7 to 255 characters are accepted, e.g. "/a/b.jpg" with 8 characters passes.
		if (n < 7 || n > SigmaApp.FILENAME_MAXLENGTH) return false;
		
		// Check for illegal characters in the file name
		for (int i = 1; i < SigmaApp.ILLEGAL_CHARACTERS.length; i++) {
			// Entries of SigmaApp.ILLEGAL_CHARACTERS from index 1 on are checked; any match
			// rejects the name.
			n = strFileName.indexOf(SigmaApp.ILLEGAL_CHARACTERS[i]);
			if (n >= 0) return false;
		}
		
		boolean bExported = false;
		OutputStream fOut = null;
		
		// Convert plot view to bitmap
		try {
			// Modify cache settings to retrieve bitmap data
			View viewSource = m_Plot.getRootView();
			// The root view is captured, so the image covers the whole window including the title
			// bar. The cache is copied with createBitmap before it is disabled, because disabling
			// it releases the cached bitmap.
			viewSource.setDrawingCacheEnabled(true);

			// Capture the bitmap data
			Bitmap bmp = Bitmap.createBitmap(viewSource.getDrawingCache());
			
			// Disable cache
			viewSource.setDrawingCacheEnabled(false);
			
			// Create a file representing the screen grab
			File file = new File(strFileName);
			fOut = new FileOutputStream(file);
			
			// Export the screen grab
			boolean bCompressed = bmp.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
			fOut.flush();
			fOut.close();
			// Success is what compress reports; an I/O error lands in the catch and returns false.
			bExported = bCompressed;
			
		} catch (Throwable e) {
			try { if (fOut != null) fOut.close(); } catch (Throwable ex) {}
			bExported = false;
		}

		return bExported;
	}
	
	/**
	 * Show window based on shown flag
	 */
	public void showWindow() {
		try {
			WINDOWSHOWN iWindow = getWindowShown();
			// The state is cleared before dispatch; each show method sets its own state only when
			// it opens, so one that returns early leaves NONE.
			setWindowShown(WINDOWSHOWN.NONE);
			
			if (iWindow == WINDOWSHOWN.UPDATE) {
				showPlotUpdate();
				
			} else if (iWindow == WINDOWSHOWN.SCALE) {
				showPlotScale();
				
			} else if (iWindow == WINDOWSHOWN.DATAMOD) {
				// Restore curve number where in case on orientation change
	        	// to reopen the correct Data Mod dialog window
	        	SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
	        	// Reads -1 when no number was stored, which showDataMod rejects.
	        	showDataMod(prefs.getInt("ScriptDataModCurve", -1));

			} else if (iWindow == WINDOWSHOWN.PLOTOPT) {
				showPlotopt();
				
			} else if (iWindow == WINDOWSHOWN.PLOTLINE) {
				showPlotLine();
			
			} else if (iWindow == WINDOWSHOWN.HELP) {
				showHelp();

			}
		} catch (Throwable e) {}
	}
	
	/**
	 * Set plot title and set active curve
	 * @return True for the plot title set
	 */
	private boolean updatePlotTitle() {
		try {
			// Without curves the title falls back to the app name and false is returned.
			if (m_Plot.getCurveCount() < 1) {
				m_txtTitle.setHighlightSyntax(false);
				setTitle(getResources().getString(R.string.strAppName));
				m_Plot.invalidate();
				return false;
			}
			
			int iActiveFunction = m_Plot.getCurveActive();
			String strTitle = m_Plot.getCurve(iActiveFunction).getFunction();
			
			// Check for plot title
			String strPlotTitle = m_Plot.getMainTitle();
			
			if (!strPlotTitle.equals("")) {
				// The main title is appended, e.g. "sin(x)" with main title "Demo" becomes "sin(x)
				// - Demo".
				strTitle += " - " + strPlotTitle;
			}
			
			setTitle(strTitle);
		} catch (Throwable e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Activate selected curve
	 * @return True for activated
	 */
	private boolean doActivateCurve() {
		try {
			// First Update main title
			updatePlotTitle();
			
			// No curves to activate
			if (m_Plot.getCurveCount() < 1) return false;

			// Autoscale only when the current scale is no longer valid, so a range set by the user
			// survives switching curves.
			if (!m_Plot.isScaleValid()) m_Plot.autoScale();
			
			// Update graph
			m_Plot.invalidate();
			
		} catch (Throwable e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Show help dialog
	 */
	public void showHelp() {
		try {
			// Check if already showing
			if (m_Dialog != null) {
				if (m_Dialog.isShowing()) return;
			}
			
			// Prepare and show dialog
			createDialog(false);
			if (m_Dialog == null) return;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.help);
			m_Dialog.setCancelable(true);
			
			// Modify layout text
			TextView txtHelp = m_Dialog.findViewById(R.id.txtHelp);
			txtHelp.setText(R.string.strHelpScript);
			
			// Adjust dialog position and size
			WindowManager.LayoutParams lp = m_Dialog.getWindow().getAttributes();
			// Help fills the screen using the translucent theme from createDialog(false).
			lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			lp.height = WindowManager.LayoutParams.MATCH_PARENT;
			m_Dialog.getWindow().setAttributes(lp);

			// Set cancel listener
			m_Dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (m_Dialog != null) {
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// Set dismiss listener
			m_Dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					m_Dialog = null;
				}
			});
			
			// Show dialog
			setWindowShown(WINDOWSHOWN.HELP);
			m_Dialog.show();
		} catch (Throwable e) {
			if (m_Dialog != null) {
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}
	
	/**
	 * Remove keyboard
	 * @param edtField Edit field
	 */
	private void removeKeyboard(EditText edtField) {
		try {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(edtField.getWindowToken(), 0);	    
		    // TYPE_NULL keeps the keyboard from returning on focus; multi-line and horizontal
		    // scrolling are set again because setInputType changes the single-line setting.
		    edtField.setInputType(InputType.TYPE_NULL);
		    edtField.setSingleLine(false);
		    edtField.setHorizontallyScrolling(true);
		} catch (Throwable e) {}
	}
	
	/**
	 * Finish this activity
	 */
	private void finishThis(boolean bResetPlot) {
		// Reset the parent activity window shown
    	SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	// Clears the stored window state of the parent activity named in onResume.
    	editor.putInt(m_strParentActivity + "_WindowShown", 0);
    	editor.remove("ScriptGraph_ParentActivity");
    	editor.commit();
    	
		// With bResetPlot the stored plot is wiped and destroyActivity skips the save, so the next
		// opening starts with no curves; without it the current plot is saved. All callers here
		// pass true.
		if (bResetPlot) plotReset();

    	// Destroy this activity, save the state only if the plot is kept
        destroyActivity(bResetPlot ? false : true);
        // The status is already 0 at this point, so the destroyActivity calls from onPause, onStop
        // and onDestroy do not save again.
        finish();
	}
	
    /**
     * Broadcast receiver to receive messages from the script service on a new graph event
     */
    private final IntentFilter m_IntentFromService = new IntentFilter("cc.sidi.SigmaScript.ScriptService.Broadcast.FromService");
    /**
     * Each broadcast carries one command, checked in the order add, remove, set, save, update,
     * close. Only add, remove and set can trigger the refresh at the end, and only when their
     * handler returns true.
     */
    private final BroadcastReceiver m_BroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
            	boolean bRefresh = false;
            	boolean bDone = false;

            	// Add plot command
            	String strAction = intent.getStringExtra("ScriptService_PlotAdd");
            	
            	if (strAction != null) {
            		if (strAction.equals("Add")) {
            			// As in restoreState, a full plot skips the add but still counts as
            			// handled.
            			if (m_Plot.getCurveCount() < SigmaPlot.MAXCURVES) {
			            	// Add to graph
			            	String arrX = intent.getStringExtra("ScriptService_PlotAdd_arrX");
			            	String arrY = intent.getStringExtra("ScriptService_PlotAdd_arrY");
			            	String strPoints = intent.getStringExtra("ScriptService_PlotAdd_Points");
			            	String strFunction = intent.getStringExtra("ScriptService_CurveName");
			            	bRefresh = handlePlotAdd(arrX, arrY, strPoints, strFunction);
            			}
			            
		            	bDone = true;
            		}
            	}

            	// Remove plot			            	
            	if (!bDone) {
            		strAction = intent.getStringExtra("ScriptService_PlotRem");

		            if (strAction != null) {			            	
		            	bRefresh = handlePlotRem(strAction);
		            	bDone = true;
		            }
            	}
            	
            	// Set plot property
		        if (!bDone) {
			        String strProperty = intent.getStringExtra("ScriptService_PlotSet");
					String strValue = intent.getStringExtra("ScriptService_PlotProp");
					String strCurve = intent.getStringExtra("ScriptService_CurveName");

					// A set command needs all three extras; if any is missing the intent is not
					// treated as a set command.
					if ((strProperty != null) && (strValue != null) && (strCurve != null)) {
						bRefresh = handlePlotSet(strProperty, strValue, strCurve);
						bDone = true;
			        }
		        }
		            	
            	// Save as file
		        if (!bDone) {
		        	String strSave = intent.getStringExtra("ScriptService_PlotSave");
		
		            if (strSave != null) {
		            	handlePlotSave(strSave);
		            	bDone = true;
		            }
		        }
		        
		        // Update plot
		        if (!bDone) {
		        	String strUpdate = intent.getStringExtra("ScriptService_PlotUpdate");

		            if (strUpdate != null) {
		            	handlePlotUpdate(strUpdate);
		        		bDone = true;
		            }
		        }
		        
				// Close plot
		        if (!bDone) {
		        	strAction = intent.getStringExtra("ScriptService_PlotClose");

					// Close ends the activity; bRefresh is still false on this path, so no redraw
					// follows.
					if (strAction != null) {
						// Close plot from graph
						handlePlotClose();
					}
				}

		    	// Refresh the plot
		    	if (bRefresh) {
		    		doActivateCurve();
		    		m_Plot.invalidate();
		    	}

            } catch (Throwable e) {}
        }
	};
	
	/**
	 * Detect configuration change
	 */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
