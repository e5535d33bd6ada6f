package cc.sidi.SigmaScript;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScriptWindow extends Activity
								 	 implements
									 View.OnClickListener, View.OnLongClickListener,
									 View.OnFocusChangeListener {

	private ScriptEdit m_edtScript        = null;

	/**
	 * Rebuilds the pane from scratch, then refills it from the "Comet" preferences, so anything
	 * not saved there beforehand is lost. Any exception stops the rebuild silently, leaving
	 * whatever was already set up.
	 */
	private void updateLayout() {
		try {
			LinearLayout linearMain = (LinearLayout) findViewById(R.id.layoutMain);
			linearMain.removeAllViews();
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout linearPane = (LinearLayout) inflater.inflate(R.layout.scriptpane, null);
			linearMain.addView(linearPane);
			ViewGroup.LayoutParams params = linearPane.getLayoutParams();
			params.width  = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			linearPane.setLayoutParams(params);

			updateMainView();

			restoreState();

			SharedPreferences prefs = this.getSharedPreferences("Comet", Context.MODE_PRIVATE);
			// The default " " is non-empty, so a missing key still counts as having a script. Only
			// a stored empty string makes the filename, output and error line below be ignored.
			String strExpr = prefs.getString("ScriptInput", " ");
			String strExprFilePath = strExpr.length() > 0 ? prefs.getString("ScriptFilename", "") : "";
			// From Android 10 the stored filename is a URI. It is cleared when it no longer
			// resolves, so the script opens as untitled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {		// SCOPED STORAGE
				if (!SigmaApp.isUriValid(this, Uri.parse(strExprFilePath))) {
					strExprFilePath = "";
				}
			}
			// The filename is set before the input text and output.
			setScriptFilename(strExprFilePath, false);
			setScriptInput(strExpr);
			setScriptOutput(strExpr.length() > 0 ? prefs.getString("ScriptOutput", "") : "");

			int nErrLine = prefs.getInt("ScriptErrLine", -1);
			m_edtScript.setErrLine(strExpr.length() > 0 ? nErrLine : -1);	
			if (nErrLine >= 0)
				m_edtScript.highlightErr();
			else 
				m_edtScript.setSelection(prefs.getInt("ScriptSelectionStart", 0),
			                           prefs.getInt("ScriptSelectionEnd",   0));

			m_edtScript.setModified(prefs.getBoolean("ScriptFileSaved", false));
		} catch (Throwable t) {
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Input and state must reach the preferences before updateLayout, which removes all views
		// and reloads from there.
		saveInput();
		saveState();
		super.onConfigurationChanged(newConfig);
		updateLayout();
	}

	private enum OUTPUTHEIGHT {SMALL, MEDIUM, LARGE};

	private enum WINDOWSHOWN {NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, SETTINGS, SETTINGSOUTPUT,
		                        RUNMODE, DROID_INPUT, DROID_ALERT, DROID_DISP, RECENTFILES, FIND};

	private class RecentScripts {

		private static final int   MAXRECENTFILES = 12;

		public  List<String>       m_listFilename      = new ArrayList<>();
		public  List<String>       m_listFilenameShort = new ArrayList<>();

		public RecentScripts() {
		}

		/**
		 * Only existing files are added. A name already present moves to the front, so the list
		 * holds no duplicates and the newest is first.
		 */
		public void add(String strFilename) {
			try {
				if (SigmaApp.fileExists(strFilename)) {
					if (m_listFilename.size() > MAXRECENTFILES) {
						m_listFilename.remove(m_listFilename.size() - 1);
					}
					m_listFilename.remove(strFilename);
					m_listFilename.add(0, strFilename);
					String  strReset = getResources().getString(R.string.strScriptRecentReset);
			 		int nIndex = m_listFilename.indexOf(strReset);
			 		// The reset entry is appended at the end only when absent, so it stays the
			 		// last item.
			 		if (nIndex < 0) {
			 			m_listFilename.remove(strReset);
			 			m_listFilename.add(strReset);
			 		}
				}
			} catch (Throwable t) {
			}
		}

		/**
		 * The reset entry can never be removed this way.
		 */
		public void remove(String strFilename) {
			try {
				String  strReset = getResources().getString(R.string.strScriptRecentReset);
				if (strReset.equals(strFilename)) {
					return;
				}
				m_listFilename.remove(strFilename);
			} catch (Throwable t) {
			}
		}

		/**
		 * An index out of range gives "" instead of throwing.
		 */
		public String get(int nIndex) {
			try {
				if (nIndex >= 0 && nIndex < m_listFilename.size()) {
					return m_listFilename.get(nIndex);
				}
			} catch (Throwable t) {
			}
			return "";
		}

		/**
		 * Returns the live list, so changes by the caller change this object.
		 */
		public List<String> getList() {
			try {
				return m_listFilename;
			} catch (Throwable t) {
				return null;
			}
		}

		/**
		 * Rebuilt on every call, with the same indices as m_listFilename.
		 */
		public List<String> getListShort() {
			try {
				m_listFilenameShort.clear();
				for (int i = 0; i < m_listFilename.size(); i++) {
					String strFilename   = m_listFilename.get(i);
					String strFilenameSh = getScriptShortFilename(strFilename);
					m_listFilenameShort.add(i, strFilenameSh);
				}
				return m_listFilenameShort;
			} catch (Throwable t) {
				return null;
			}
		}

		public int size() {
			try {
				return m_listFilename.size();
			} catch (Throwable t) {
				return 0;
			}
		}

		private void load() {
			try {
				m_listFilename.clear();
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				int nCount = prefs.getInt("RecentScripts_Size", 0);
				// A stored count outside 1..MAXRECENTFILES is ignored and the list stays empty.
				if (nCount >= 1 && nCount <= MAXRECENTFILES) {
					for (int i = 0; i < nCount; i++) {
						// Keys are zero-padded, e.g. index 3 gives "RecentScripts_Filename03".
						String strFilename = prefs.getString(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i), "");
						if (SigmaApp.fileExists(strFilename)) {
							add(strFilename);
						}
					}
					// add reset item to the end of the list
					add(getResources().getString(R.string.strScriptRecentReset));
				}
			} catch (Throwable t) {
			}
		}

		private void save() {
			try {
				// At most MAXRECENTFILES entries are written. The reset entry is never stored, so
				// it is not counted.
				int nCount = size();
				if (nCount > MAXRECENTFILES) {
					nCount = MAXRECENTFILES;
				}
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				if (nCount >= 1) {
					int nNewCount = 0;
					String  strReset = getResources().getString(R.string.strScriptRecentReset);
					for (int i = 0; i < nCount; i++) {
						String strFilename = get(i);
						if (!strReset.equals(strFilename)) {
							editor.putString(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i), strFilename);
							nNewCount++;
						}
					}
					editor.putInt("RecentScripts_Size", nNewCount);
					editor.commit();
				} else {
					editor.remove("RecentScripts_Size");
					for (int i = 0; i < MAXRECENTFILES; i++) {
						editor.remove(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i));
					}
					editor.commit();
				}
			} catch (Throwable t) {
			}
		}

		public void reset() {
			try {
				m_listFilename.clear();
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove("RecentScripts_Size");
				for (int i = 0; i < MAXRECENTFILES; i++) {
					editor.remove(String.format(Locale.getDefault(), "RecentScripts_Filename%02d", i));
				}
				editor.commit();
			} catch (Throwable t) {
			}
		}

	}

	private class ModulesManager {

		private final static int MAXMODULES       = 128;

		public  List<String>       m_listFilename = new ArrayList<>();
		
		private ExecutorService    m_LoadingTask   = null;
		private Handler            m_Handler       = null;
		private boolean            m_TaskRunning   = false;			
		private int                m_moduleCount   = 0;
		private String             m_strTitleBack  = null;
		String                     m_strResult     = "";				

		public ModulesManager() {
		}

		/**
		 * Existing files only, moved to the front without duplicates.
		 */
		public void add(String strFilename) {
			try {
				if (SigmaApp.fileExists(strFilename)) {
					if (m_listFilename.size() > MAXMODULES) {
						m_listFilename.remove(m_listFilename.size() - 1);
					}
					m_listFilename.remove(strFilename);
					m_listFilename.add(0, strFilename);
				}
			} catch (Throwable t) {
			}
		}

		public void remove(String strFilename) {
			try {
				m_listFilename.remove(strFilename);
			} catch (Throwable t) {
			}
		}

		public String get(int nIndex) {
			try {
				if (nIndex >= 0 && nIndex < m_listFilename.size()) {
					return m_listFilename.get(nIndex);
				}
			} catch (Throwable t) {
			}
			return "";
		}

		public List<String> getList() {
			try {
				return m_listFilename;
			} catch (Throwable t) {
				return null;
			}
		}

		public int size() {
			try {
				return m_listFilename.size();
			} catch (Throwable t) {
				return 0;
			}
		}

		/**
		 * Drops the references and clears the running flag so a later load can start.
		 */
		private void cancelTask() {
			try {
				if (m_LoadingTask != null) {
					m_LoadingTask = null;
					m_Handler     = null;
				}
				m_TaskRunning = false;
			} catch (Throwable t) {
			}
		}

		private void load() {
			try {

				// Already running?
				if (m_TaskRunning) {
					return;
				}

				m_TaskRunning = true;
				m_listFilename.clear();

				m_strTitleBack = getWindowTitle();
				// The loading title is shown only when there is a title to restore afterwards.
				if (m_strTitleBack != null && !m_strTitleBack.equals("")) {
					setTitle(getResources().getString(R.string.strModulesLoading));
				}

				m_LoadingTask    = Executors.newSingleThreadExecutor();
				m_Handler        = new Handler(Looper.getMainLooper());
				m_LoadingTask.execute(new Runnable() {
					@Override
					public void run() {
						try {
							m_moduleCount = 0;
							// Collect module files from the app directory
							File fDir = new File(SigmaApp.APPDIR);
							File[] fileList = fDir.listFiles();
							if (fileList != null) {
								for (File file : fileList) {
									// Only bare file names are stored, not paths. The extension
									// match is case-sensitive.
									String strName = file.getName();
									if (strName.endsWith(".lua") ||
											strName.endsWith(".so")  ||
											strName.endsWith(".txt") ||
											strName.endsWith(".dat") ||
											strName.endsWith(".sqlite") ||
											strName.endsWith(".solisdb")) {
										add(strName);
										m_moduleCount++;
									}
								}
							}

							if (m_moduleCount < 1) {
								m_strResult = getResources().getString(R.string.strModulesNotLoaded);
							} else {
								// Exactly one module uses the singular format, e.g. 1 gives
								// strModulesLoadedFmtOne and 5 gives strModulesLoadedFmt.
								int i = (1 == m_moduleCount) ? R.string.strModulesLoadedFmtOne : R.string.strModulesLoadedFmt;
								String strFmt = getResources().getString(i);
								m_strResult = String.format(strFmt, m_moduleCount);
							}

						} catch (Throwable t) {
						}

						// The handler uses the main looper, so the title, preferences and dialogs
						// below are touched on the UI thread.
						m_Handler.post(new Runnable() {
							@Override
							public void run() {
								if (m_strTitleBack != null && !m_strTitleBack.equals("")) {
									setTitle(m_strTitleBack);
								}
								SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
								// "ModulesManager_Show" is consumed once. It is read, then reset
								// to false whatever happens next.
								boolean bShowModules = prefs.getBoolean("ModulesManager_Show", false);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("ModulesManager_Show", false);
								editor.commit();

								// The dialog replaces the summary message only when modules were
								// found.
								if (bShowModules && m_moduleCount >= 1) {
									showModulesManager();		// Show modules manager dialog and NOT informative message
								} else {
									SigmaApp.showMessage(ScriptWindow.this, m_strResult, true, false);
								}
								m_TaskRunning = false;
							}
						});

					}
				});

			} catch (Throwable t) {
				m_TaskRunning = false;
				// If the scan could not be started, the one-shot flag is still cleared, so it does
				// not apply to a later load.
				SharedPreferences prefs = getSharedPreferences("Comet", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("ModulesManager_Show", false);
				editor.commit();
			}
		}

	}

}
