package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ScriptWindow extends Activity implements OnClickListener, OnLongClickListener, OnFocusChangeListener
{
	private enum OUTPUTHEIGHT
	{
		SMALL,
		MEDIUM,
		LARGE
	}

	private enum WINDOWSHOWN
	{
		NONE,
		HELP,
		SNIPPETS,
		SAMPLES,
		SELECTFILE,
		SETTINGS,
		SETTINGSOUTPUT,
		RUNMODE,
		DROID_INPUT,
		DROID_ALERT,
		DROID_DISP,
		RECENTFILES,
		FIND
	}

	private Dialog m_Dialog;
	private ScriptEdit m_edtScript;
	private ScriptOutput m_edtScriptOutput;
	private CheckBox m_checkPrintRunTime, m_checkAutoclean;
	private SigmaUndoRedo m_UndoRedo;
	private OUTPUTHEIGHT m_iOutputHeight;
	private final RecentScripts m_RecentScripts;
	private boolean m_bKeyboardShown, m_bFromLongClick;

	public void openScript(BufferedReader reader, String filename)
	{
		String line, concat = "";
		String replaceTab = "\t", replaceCR = "\r", replaceLF = "\n";
		int i, length, typedCount = 0, linesCount = 0;
		int emptyLinesPos = 0;

		try
		{
			// Both caps are checked before each read, so the line that crosses them is still kept.
			// With 512 * 1024 characters or 16 * 1024 lines the read stops and the text read so
			// far is loaded as if the file had ended.
			while (((line = reader.readLine()) != null) && (typedCount < 512 * 1024) && (linesCount < 16 * 1024))
			{
				linesCount++;
				// A tab becomes four spaces, so "a\tb" is stored as "a    b".
				line = line.replace(replaceTab, "    ");
				line = line.replace(replaceCR, "");
				line = line.replace(replaceLF, "");
				length = line.length();
				typedCount += length;

				// An empty line is kept only if the previous kept line was not empty, so a run of
				// empty lines, including one at the start, becomes a single "\n".
				if (length < 1)
				{
					if (emptyLinesPos < 1)
					{
						concat += "\n";
						emptyLinesPos++;
					}

					continue;
				}

				for (i = length - 1; i >= 0; i--)
				{
					if (line.charAt(i) != ' ')
						break;
				}

				// A line of spaces only is dropped entirely and does not reset emptyLinesPos, so
				// empty lines on either side of it still collapse into one.
				if (i < 0)
					continue; // Only spaces in line

				if (i < length - 1)
					line = line.substring(0, i + 1);

				// Every kept line gets its trailing spaces trimmed and then " \n" appended, so "x
				// = 1   " is stored as "x = 1 \n".
				concat += line + " \n";
				emptyLinesPos = 0; // Consecutive empty lines are collapsed into one
			}

			reader.close();

			outputClear();

			// Undo history is cleared before the new content goes in, so undo cannot step back
			// into the previous script.
			if (m_UndoRedo != null)
				m_UndoRedo.clearHistory();

			m_edtScript.setContent(concat);
			// The freshly loaded text is flagged unmodified after setContent, and the state is
			// saved at once through saveInput.
			m_edtScript.setModified(false);
			setScriptFilename(filename, true);
			saveInput();
		}
		catch (Throwable ignored)
		{
			SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotOpened), true, true);
		}
	}

	public boolean openScript(String filename)
	{
		BufferedReader reader;

		try
		{
			if (filename.equals(""))
				return false;

			// From API 29, a name outside APPDIR is treated as a content URI string and opened
			// through the content resolver, with no size check.
			if ((Build.VERSION.SDK_INT >= 29) && !filename.startsWith(SigmaApp.APPDIR))
			{
				Uri uri = Uri.parse(filename);
				InputStream stream = getContentResolver().openInputStream(uri);
				reader = new BufferedReader(new InputStreamReader(stream));
				openScript(reader, filename);
			}
			else
			{
				File file = new File(filename);

				try
				{
					// The size limit here is in bytes and applies only to plain files. A missing
					// file reports length 0, passes this check and then fails in FileInputStream.
					if (file.length() > 512 * 1024L)
					{
						SigmaApp.showMessage(this, getResources().getString(R.string.strScriptSizeLarge), true, true);
						return false;
					}
				}
				catch (Throwable ignored)
				{
				}

				FileInputStream stream = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(stream));
				openScript(reader, filename);
			}

			// True means the stream was opened. A failure inside the reading overload shows its
			// own message but still returns true here.
			return true;
		}
		catch (IOException ioe)
		{
			SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotOpened), true, true);
			return false;
		}
		catch (Throwable ignored)
		{
			SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotOpened), true, true);
			return false;
		}
	}

	public void showScriptSettingsOutput()
	{
		try
		{
			// Only one dialog is shown at a time, and m_Dialog is shared by every dialog of this
			// activity.
			if ((m_Dialog != null) && m_Dialog.isShowing())
				return;

			createDialog();

			if (m_Dialog == null)
				return;

			m_bFromLongClick = false;
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.scriptsettingsout);
			m_Dialog.setCancelable(true);

			Button btnScriptFontDecrease = m_Dialog.findViewById(R.id.btnScriptFontDecrease);
			btnScriptFontDecrease.setBackgroundResource(R.drawable.buttondlg);
			btnScriptFontDecrease.setTextColor(Color.WHITE);
			btnScriptFontDecrease.setSingleLine();

			Button btnScriptFontIncrease = m_Dialog.findViewById(R.id.btnScriptFontIncrease);
			btnScriptFontIncrease.setBackgroundResource(R.drawable.buttondlg);
			btnScriptFontIncrease.setTextColor(Color.WHITE);
			btnScriptFontIncrease.setSingleLine();

			SigmaSize sz = new SigmaSize(this);
			sz.resizeButtons(btnScriptFontDecrease, btnScriptFontIncrease);

			Button btnCancel = m_Dialog.findViewById(R.id.btnCancel);
			btnCancel.setBackgroundResource(R.drawable.buttondlg);
			btnCancel.setTextColor(Color.WHITE);
			btnCancel.setSingleLine();

			Button btnOK = m_Dialog.findViewById(R.id.btnOK);
			btnOK.setBackgroundResource(R.drawable.buttondlg);
			btnOK.setTextColor(Color.WHITE);
			btnOK.setSingleLine();

			sz.resizeButtons(btnCancel, btnOK);

			m_checkPrintRunTime = m_Dialog.findViewById(R.id.checkPrintRunTime);
			m_checkPrintRunTime.setChecked(getPrintRunTime());
			m_checkPrintRunTime.setTextSize(14.0f);
			m_checkPrintRunTime.setTextColor(Color.LTGRAY);

			m_checkAutoclean = m_Dialog.findViewById(R.id.checkAutoclean);
			m_checkAutoclean.setChecked(getOutputAutoclear());
			m_checkAutoclean.setSingleLine();
			m_checkAutoclean.setTextSize(14.0f);
			m_checkAutoclean.setTextColor(Color.LTGRAY);

			Button btnViewOuptut = m_Dialog.findViewById(R.id.btnViewOuptut);
			btnViewOuptut.setBackgroundResource(R.drawable.buttondlg);
			btnViewOuptut.setTextColor(Color.WHITE);
			btnViewOuptut.setSingleLine();

			btnViewOuptut.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					setOutputVisibility(m_edtScriptOutput.getVisibility() == View.INVISIBLE);
					((Button)view).setText((m_edtScriptOutput.getVisibility() == View.INVISIBLE) ? R.string.strViewOuptutShort : R.string.strHideOuptutShort);
				}
			});

			btnViewOuptut.setText((m_edtScriptOutput.getVisibility() == View.INVISIBLE) ? R.string.strViewOuptutShort : R.string.strHideOuptutShort);
			sz.resizeButtonLarge(btnViewOuptut);

			m_checkPrintRunTime.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						setPrintRunTime(m_checkPrintRunTime.isChecked());
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			m_checkAutoclean.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						setOutputAutoclear(m_checkAutoclean.isChecked());
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnScriptFontDecrease.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						// The output font moves in steps of 2 and stays within 8 to 48. From 14,
						// six decreases reach 8 and a seventh would give 6, which is ignored.
						float fSize = m_edtScriptOutput.getFontSize();
						fSize -= 2.0f;

						if (fSize >= 8.0f)
						{
							setFontSizeOutput(fSize);
							m_edtScriptOutput.invalidate();
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnScriptFontIncrease.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						float fSize = m_edtScriptOutput.getFontSize();
						fSize += 2.0f;

						if (fSize <= 48.0f)
						{
							setFontSizeOutput(fSize);
							m_edtScriptOutput.invalidate();
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			RadioButton rdbtnOutputHeightSmall = m_Dialog.findViewById(R.id.optOutputHeightSmall);
			rdbtnOutputHeightSmall.setLines(1);
			rdbtnOutputHeightSmall.setChecked(m_iOutputHeight == OUTPUTHEIGHT.SMALL);
			rdbtnOutputHeightSmall.setTextColor(Color.LTGRAY);

			RadioButton rdbtnOutputHeightMedium = m_Dialog.findViewById(R.id.optOutputHeightMedium);
			rdbtnOutputHeightMedium.setLines(1);
			rdbtnOutputHeightMedium.setChecked(m_iOutputHeight == OUTPUTHEIGHT.MEDIUM);
			rdbtnOutputHeightMedium.setTextColor(Color.LTGRAY);

			RadioButton rdbtnOutputHeightLarge = m_Dialog.findViewById(R.id.optOutputHeightLarge);
			rdbtnOutputHeightLarge.setLines(1);
			rdbtnOutputHeightLarge.setChecked(m_iOutputHeight == OUTPUTHEIGHT.LARGE);
			rdbtnOutputHeightLarge.setTextColor(Color.LTGRAY);

			rdbtnOutputHeightSmall.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						if (m_iOutputHeight != OUTPUTHEIGHT.SMALL)
						{
							m_iOutputHeight = OUTPUTHEIGHT.SMALL;
							SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							// The ordinal is what gets stored, so reordering OUTPUTHEIGHT changes
							// the meaning of saved values.
							ed.putInt("ScriptWindow_OutputWindowHeight", m_iOutputHeight.ordinal());
							ed.commit();

							// Showing the output again while it is visible applies the new height
							// at once. A hidden output keeps its new height for the next time it
							// is shown.
							if (m_edtScriptOutput.getVisibility() == View.VISIBLE)
								setOutputVisibility(true);
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			rdbtnOutputHeightMedium.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						if (m_iOutputHeight != OUTPUTHEIGHT.MEDIUM)
						{
							m_iOutputHeight = OUTPUTHEIGHT.MEDIUM;
							SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt("ScriptWindow_OutputWindowHeight", m_iOutputHeight.ordinal());
							ed.commit();

							if (m_edtScriptOutput.getVisibility() == View.VISIBLE)
								setOutputVisibility(true);
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			rdbtnOutputHeightLarge.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						if (m_iOutputHeight != OUTPUTHEIGHT.LARGE)
						{
							m_iOutputHeight = OUTPUTHEIGHT.LARGE;
							SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
							SharedPreferences.Editor ed = sp.edit();
							ed.putInt("ScriptWindow_OutputWindowHeight", m_iOutputHeight.ordinal());
							ed.commit();

							if (m_edtScriptOutput.getVisibility() == View.VISIBLE)
								setOutputVisibility(true);
						}
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnCancel.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						// dismiss triggers the dismiss listener, which also clears m_Dialog.
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			btnOK.setOnClickListener(new OnClickListener()
			{
				public void onClick(View view)
				{
					try
					{
						m_Dialog.dismiss();
						m_Dialog = null;
						setWindowShown(WINDOWSHOWN.NONE);
					}
					catch (Throwable ignored)
					{
					}
				}
			});

			LayoutParams paramsDlg = m_Dialog.getWindow().getAttributes();
			paramsDlg.width = LayoutParams.WRAP_CONTENT;
			paramsDlg.height = LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams)paramsDlg);
			m_Dialog.getWindow().setGravity(Gravity.CENTER);

			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					m_Dialog = null;
				}
			});

			m_Dialog.setOnCancelListener(new OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// m_Dialog may already be null if the dismiss listener ran first.
					if (m_Dialog != null)
					{
						m_Dialog.dismiss();
						m_Dialog = null;
					}

					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			setWindowShown(WINDOWSHOWN.SETTINGSOUTPUT);
			m_Dialog.show();
		}
		catch (Throwable ignored)
		{
			// On any setup failure a half-built dialog is dropped and the window state is reset,
			// so the next show call is not blocked by the isShowing guard.
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}

			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	public void showHelp()
	{
		try
		{
			if ((m_Dialog != null) && m_Dialog.isShowing())
				return;

			createDialog(false);

			if (m_Dialog == null)
				return;

			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_Dialog.setContentView(R.layout.help);
			m_Dialog.setCancelable(true);
			TextView txtHelp = m_Dialog.findViewById(R.id.txtHelp);
			txtHelp.setText(R.string.strHelpScript);
			LayoutParams paramsDlg = m_Dialog.getWindow().getAttributes();
			// Help fills the whole window, unlike the settings dialog, which wraps its content.
			paramsDlg.width = LayoutParams.MATCH_PARENT;
			paramsDlg.height = LayoutParams.MATCH_PARENT;
			m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams)paramsDlg);

			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					m_Dialog = null;
				}
			});

			m_Dialog.setOnCancelListener(new OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					if (m_Dialog != null)
					{
						m_Dialog.dismiss();
						m_Dialog = null;
					}

					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			setWindowShown(WINDOWSHOWN.HELP);
			m_Dialog.show();
		}
		catch (Throwable ignored)
		{
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}

			setWindowShown(WINDOWSHOWN.NONE);
		}
	}

	public void saveInput()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			// The value stored is the modified flag, so true means there are unsaved edits.
			ed.putBoolean("ScriptFileSaved", m_edtScript.isModified());
			ed.putInt("ScriptSelectionStart", m_edtScript.getSelectionStart());
			ed.putInt("ScriptSelectionEnd", m_edtScript.getSelectionEnd());
			ed.putString("ScriptFilename", getScriptFilename());
			ed.putString("ScriptInput", getScriptInput());
			ed.putString("ScriptOutput", getScriptOutput());
			// commit writes synchronously, so the input is on disk when this returns.
			ed.commit();
		}
		catch (Throwable ignored)
		{
		}
	}

	public void saveState()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putFloat("ScriptFontSizeOutput", getFontSizeOutput());
			ed.putFloat("ScriptFontSize", m_edtScript.getFontSize());
			ed.putBoolean("ScriptPrintRunTime", getPrintRunTime());
			ed.putBoolean("ScriptOutputAutoclear", getOutputAutoclear());
			ed.putString("ScriptAutorunFilename", getAutorunFilename());
			// Stored as an ordinal and read back through WINDOWSHOWN.values(), so adding, removing
			// or reordering constants changes what a saved state restores.
			ed.putInt("ScriptWindow_WindowShown", getWindowShown().ordinal());
			ed.putInt("ScriptErrLine", m_edtScript.getErrLine());
			// With an error line set, the cursor is saved at that line's start. This needs the
			// editor layout to exist, otherwise the whole save is skipped by the catch.
			ed.putInt("ScriptCursorPos", ((m_edtScript.getErrLine() >= 0)) ? m_edtScript.getLayout().getLineStart(m_edtScript.getErrLine()) : m_edtScript.getSelectionStart());
			ed.putBoolean("ScriptShowLinesNumber", m_edtScript.getShowLinesNumber());
			ed.putBoolean("ScriptShowGrid", m_edtScript.getShowGrid());
			ed.putBoolean("ScriptShowCursor", m_edtScript.getShowCursor());
			ed.putBoolean("ScriptOutputVisibility", (m_edtScriptOutput.getVisibility() == View.VISIBLE));

			if (m_UndoRedo != null)
			{
				// Undo tracking is disconnected before its state is written. restoreState
				// reconnects it only after restoring.
				m_UndoRedo.disconnect();
				m_UndoRedo.saveState(ed);
			}

			ed.commit();
			m_RecentScripts.save();
		}
		catch (Throwable ignored)
		{
		}
	}

	public void restoreWidget()
	{
		try
		{
			m_edtScriptOutput.setFontSize(getFontSizeOutput());
		}
		catch (Throwable ignored)
		{
		}
	}

	public void restoreState()
	{
		try
		{
			SharedPreferences sp = getSharedPreferences("Comet", MODE_PRIVATE);
			setAutorunFilename(sp.getString("ScriptAutorunFilename", ""));
			m_bKeyboardShown = sp.getBoolean("ScriptKeyboardShown", true);
			setOutputAutoclear(sp.getBoolean("ScriptOutputAutoclear", true));
			m_edtScript.setHorizontallyScrolling(true);
			m_edtScriptOutput.setHorizontallyScrolling(true);
			m_edtScript.setShowLinesNumber(sp.getBoolean("ScriptShowLinesNumber", m_edtScript.getShowLinesNumber()));
			m_edtScript.setShowGrid(sp.getBoolean("ScriptShowGrid", m_edtScript.getShowGrid()));
			m_edtScript.setShowCursor(sp.getBoolean("ScriptShowCursor", m_edtScript.getShowCursor()));
			m_edtScript.setFontSize(sp.getFloat("ScriptFontSize", 14.0f));
			setPrintRunTime(sp.getBoolean("ScriptPrintRunTime", false));
			setFontSizeOutput(sp.getFloat("ScriptFontSizeOutput", 14.0f));
			// An out-of-range saved ordinal throws here, and the catch then skips every restore
			// step below.
			setWindowShown(WINDOWSHOWN.values()[sp.getInt("ScriptWindow_WindowShown", 0)]);
			setOutputVisibility(sp.getBoolean("ScriptOutputVisibility", true));

			if (m_UndoRedo != null)
			{
				// Undo state is restored before connect, pairing with the disconnect in saveState.
				m_UndoRedo.restoreState(sp);
				m_UndoRedo.connect();
			}

			m_RecentScripts.load();
			m_edtScript.reinitUI();
		}
		catch (Throwable ignored)
		{
		}
	}
}
