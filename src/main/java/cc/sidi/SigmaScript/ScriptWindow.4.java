package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import java.util.ArrayList;
import java.util.List;

public class ScriptWindow extends Activity implements View.OnClickListener, View.OnLongClickListener, View.OnFocusChangeListener {	

	private PopupWindow m_PopupWindow=null;
	private Dialog m_Dialog=null;
	private Dialog m_Alert=null;
	private Dialog m_AlertIn=null;

	private ScriptEdit m_edtScript=null;
	private ScriptOutput m_edtScriptOutput=null;
	private Button m_btnRun=null;
	private Button m_btnMenu=null;
	private SigmaText m_txtTitle=null;
	private String m_strParentActivity="";			

	private final ModulesManager m_ModulesManager;

	private List<String> m_listContextMenuOutput=null;
	private List<String> m_listMenu=null;
	private List<String> m_listSnippets=null;
	private List<String> m_listSamples=null;
	
	private Intent m_Intent=null;
	private final IntentFilter m_IntentFromService;
	private final BroadcastReceiver m_BroadcastReceiver;
	
	private boolean m_bKeyboardShown=true;
	private final CharSequence[] m_arrScriptSnippetsTitle;
	private final CharSequence[] m_arrScriptSamplesTitle;
	private final static int COLOR_RUNNING=Color.rgb(190, 210, 254);
	
	/**
	 * Called from onCreate, onStart and onResume; the "ScriptActivityCreated" preference makes
	 * only the first call after a teardown build lists, buttons and the service intent.
	 */
	private void createActivity() {
		try {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.script);
			getIntent().setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// Skip the setup when it has already been done and not torn down since
			SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
			boolean bActivityCreated=sharedPrefs.getBoolean("ScriptActivityCreated",false);
			if(bActivityCreated) return;			
			
			m_listSnippets=new ArrayList<String>();
			m_listSnippets.clear();
			for(int index=0; index<m_arrScriptSnippetsTitle.length; index++)
				m_listSnippets.add(m_arrScriptSnippetsTitle[index].toString());
			
			m_listSamples=new ArrayList<String>();
			m_listSamples.clear();
			for(int index=0; index<m_arrScriptSamplesTitle.length; index++)
				m_listSamples.add(m_arrScriptSamplesTitle[index].toString());

			m_listContextMenuOutput=new ArrayList<String>();
			m_listContextMenuOutput.clear();
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptOutputClear));
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptFontIncrease));
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptFontDecrease));
			m_listContextMenuOutput.add(getResources().getString(R.string.strPrintRunTimeNo));
			m_listContextMenuOutput.add(getResources().getString(R.string.strHideOuptut));		
			m_listContextMenuOutput.add(getResources().getString(R.string.strScriptSettings));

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
			
			m_btnMenu=(Button)findViewById(R.id.btnMenu);
			m_btnMenu.setBackgroundResource(R.drawable.titlebar);
			m_btnMenu.setTextColor(SigmaApp.MENUCOLOR);
			m_btnMenu.setText(R.string.strMenu);
			m_btnMenu.setTypeface(Typeface.DEFAULT_BOLD);
			m_btnMenu.setTextSize(16);
			m_btnMenu.setShadowLayer(1,1,1,Color.GRAY);
	    	m_btnMenu.setOnClickListener(new Button.OnClickListener() {  
				@Override
				public void onClick(View v) { showMenu(); }});		

			m_txtTitle=(SigmaText)findViewById(R.id.txtTitleBar);
			m_txtTitle.setBackgroundResource(R.drawable.titlebar);			    		
			m_txtTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_title, 0, 0, 0);
			m_txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
			m_txtTitle.setTextSize(16);
			m_txtTitle.setShadowLayer(1,1,1,Color.GRAY);
			m_txtTitle.setHighlightSyntax(false);

			updateMainView();

			m_Intent=new Intent(this,ScriptService.class);
			
			Editor editor=sharedPrefs.edit();
			editor.putBoolean("ScriptActivityCreated",true);
			editor.putBoolean("ScriptActivityStopped",false);	
			editor.commit();
		}
		catch(Throwable t) {
			SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
			Editor editor=sharedPrefs.edit();
			editor.putBoolean("ScriptActivityCreated",false);
			editor.putBoolean("ScriptActivityStopped",false);	
			editor.commit();
		}
	}
	
	/**
	 * Both flags are cleared first so a new instance always runs the full setup, even if the
	 * preferences still say "created" from an earlier instance or process.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        try {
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
		createActivity();
	}

	@Override
	public void onResume() {
		super.onResume();
		createActivity();
        try {			
    		boolean bRunning=isRunning();
    		// The service broadcast receiver is registered only while a script is running.
    		if(bRunning) {
    			registerReceiver(m_BroadcastReceiver,m_IntentFromService,RECEIVER_EXPORTED);    			
    		}    			    		
			new Eula(this).show();	        	
			updateLayout();
			restoreWidget();
			showWindow();			
            SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);
			m_strParentActivity=sharedPrefs.getString("ScriptWindow_ParentActivity","");	
			if(m_strParentActivity==null) m_strParentActivity="";
            int nErrLine=sharedPrefs.getInt("ScriptErrLine",-1);
            // The default is a single space, so with no saved script the filename and output are
            // still read.
            String strScript=sharedPrefs.getString("ScriptInput"," ");
            String strFilename="";
            if(strScript.length()>0) strFilename=sharedPrefs.getString("ScriptFilename","");         
            // From API 29 a stored URI may no longer be accessible; an invalid one is dropped so
            // the script opens without a filename.
            if(Build.VERSION.SDK_INT>=29) {
            	 if(!SigmaApp.isUriValid(this,Uri.parse(strFilename))) strFilename="";
            }
            setScriptFilename(strFilename,false);
    	    setScriptInput(strScript);
            String strOutput="";
            if(strScript.length()>0) strOutput=sharedPrefs.getString("ScriptOutput","");
            setScriptOutput(strOutput);
    		// An error line is kept only for a non-empty script; otherwise -1 clears it.
    		m_edtScript.setErrLine(strScript.length()>0?nErrLine:-1);
    		showKeyboard(m_bKeyboardShown);
			// When an error line is stored it is highlighted instead of restoring the saved
			// selection.
			if(nErrLine>=0) m_edtScript.highlightErr();
			else m_edtScript.setSelection(sharedPrefs.getInt("ScriptSelectionStart",0),sharedPrefs.getInt("ScriptSelectionEnd",0));		            	
			m_edtScript.setModified(sharedPrefs.getBoolean("ScriptFileSaved",false));
			m_edtScriptOutput.requestFocus();
			String strMessageToShow=sharedPrefs.getString("ScriptWindow_showMessage","");
			if(strMessageToShow.length()>2) {
	            long nShowMessageTime=sharedPrefs.getLong("ScriptWindow_showMessage_Time",0);
				long nCurrentTime=System.currentTimeMillis();
    			// The pending message is removed before it is shown, so it appears at most once
    			// even if it is too old to show.
    			Editor editor=sharedPrefs.edit();
    			editor.remove("ScriptWindow_showMessage");
    			editor.remove("ScriptWindow_showMessage_Time");	
    			editor.commit();
				// Only show a pending message that was posted within the last ten seconds
	        	if(nShowMessageTime>1024 && nCurrentTime>nShowMessageTime+1 && nCurrentTime<=nShowMessageTime+10000) SigmaApp.showMessage(this,strMessageToShow,true);
			}			
			// Run button and title are tinted while a script is running.
			if(bRunning) {
				m_btnRun.setTextColor(COLOR_RUNNING);
				updateTitleColor(COLOR_RUNNING);
			}
		}
        catch(Throwable t) { }
	}

	/**
	 * Called from onPause, onStop and onDestroy; "ScriptActivityStopped" lets only the first of
	 * these tear down and save state, while cancelTask runs on every call.
	 */
	private void destroyActivity() {
		try {
			m_ModulesManager.cancelTask();
        	SharedPreferences sharedPrefs=getSharedPreferences("Comet",MODE_PRIVATE);        	
        	boolean bActivityStopped=sharedPrefs.getBoolean("ScriptActivityStopped",false);
        	if(bActivityStopped) return;        	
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
			saveState();			
			// unregisterReceiver throws if the receiver was never registered, which happens
			// whenever no script was running at resume.
			try {
				unregisterReceiver(m_BroadcastReceiver);
			}
			catch(Throwable t) {}				
			removeKeyboard();				
            // Marking stopped and not created lets the next createActivity rebuild everything.
            Editor editor=sharedPrefs.edit();
            editor.putBoolean("ScriptActivityStopped",true);
            editor.putBoolean("ScriptActivityCreated",false);
    		editor.commit();
		}
        catch(Throwable t) {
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
		// Input is saved before the teardown dismisses dialogs and saves the rest of the state.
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
        switch(v.getId()) {
    		case R.id.edtScriptOutput:
    			if(!hasFocus) return;
    			try {
        			// TYPE_NULL keeps the soft keyboard from opening on the output view, and any
        			// keyboard already open is hidden next.
        			m_edtScriptOutput.setInputType(InputType.TYPE_NULL);			
        			InputMethodManager imm=(InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        			imm.hideSoftInputFromWindow(m_edtScriptOutput.getWindowToken(),0);
    				// Setting TYPE_NULL makes a TextView single-line, so multi-line display is
    				// restored afterwards, with horizontal scrolling for long lines.
    				m_edtScriptOutput.setSingleLine(false);
    				m_edtScriptOutput.setHorizontallyScrolling(true);
        	        m_edtScriptOutput.setFontSize(getFontSizeOutput());		    				
    			}
   		        catch(Throwable t) { }
    			break;
        }
	}
}
