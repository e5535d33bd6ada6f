package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

/**
 * This activity hosts the script editor and output, and the pop-up menus for recent scripts and
 * modules. Only one menu dialog and one confirmation dialog at each nesting level are tracked at a
 * time.
 */
public class ScriptWindow extends Activity implements OnClickListener, OnLongClickListener, OnFocusChangeListener
{

	/**
	 * These are the window states passed to setWindowShown. The menus here set NONE whenever they
	 * close.
	 */
	private enum WINDOWSHOWN
	{
		NONE, HELP, SNIPPETS, SAMPLES, SELECTFILE, SETTINGS, SETTINGSOUTPUT, RUNMODE, DROID_INPUT, DROID_ALERT, DROID_DISP, RECENTFILES, FIND
	}

	// Sigma Objects
	private ScriptEdit m_edtScript = null;
	private ScriptOutput m_edtScriptOutput = null;

	// Sigma Dialog
	private Dialog m_Dialog = null;
	private Dialog m_Alert = null;
	private Dialog m_AlertIn = null;

	// Sigma Options
	private final RecentScripts m_RecentScripts;

	private final ModulesManager m_ModulesManager;

	// Show Recent Files List
	public void showRecentFiles()
	{
		try
		{
			final List<String> listShort = m_RecentScripts.getListShort();
			if (m_RecentScripts.size() < 1 || listShort == null)
			{
				return;
			}

			// m_Dialog is shared by the recent-files and modules menus. Only one may be showing at
			// a time.
			if (m_Dialog != null && m_Dialog.isShowing() == true)
			{
				return;
			}

			// Remove focus
			m_edtScriptOutput.requestFocus();

			createDialog(false);

			// Create Options Dialog
			if (m_Dialog == null)
			{
				return;
			}

			// requestWindowFeature must come before setContentView, otherwise Android throws.
			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			m_Dialog.setContentView(R.layout.sigmaopt);
			m_Dialog.setCancelable(true);
			final TextView txtTitle = (TextView) m_Dialog.findViewById(R.id.txtTitle);
			txtTitle.setTextColor(Color.WHITE);
			txtTitle.setSingleLine(false);
			txtTitle.setText(R.string.strScriptRecentLong);
			final ListView listView = (ListView) m_Dialog.findViewById(R.id.listOpt);
			final MenuAdapter adapter = new MenuAdapter(this, R.layout.listrow_menu, listShort);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setScrollingCacheEnabled(false);
			listView.setClickable(true);
			// Item Click Listener for the listview
			listView.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View wedit, int position, long id)
				{
					// m_Dialog is cleared right away rather than waiting for onDismiss, so a new
					// menu can be opened at once.
					m_Dialog.dismiss();
					m_Dialog = null;
					setWindowShown(WINDOWSHOWN.NONE);

					final String strReset = getResources().getString(R.string.strScriptRecentReset);
					// The label list is listShort, but the name comes from
					// m_RecentScripts.get(position). Both lists must keep the same order and
					// length.
					final String strScriptFilenameT = m_RecentScripts.get(position);
					// The reset entry is recognised only by string equality with
					// strScriptRecentReset. Any other entry is opened as a script file.
					if (strReset.equals(strScriptFilenameT) == false)
					{
						openScriptFile(strScriptFilenameT);
					}
					else
					{
						// The confirmation is kept in m_Alert so its buttons and dismiss listener
						// can clear it.
						m_Alert = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
						m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
						m_Alert.setContentView(R.layout.alertdlg);
						m_Alert.setCancelable(true);
						final TextView txtMessage = (TextView) m_Alert.findViewById(R.id.txtMessage);
						txtMessage.setTextColor(Color.WHITE);
						txtMessage.setSingleLine(false);
						txtMessage.setText(R.string.strScriptRecentResetQuestion);
						final Button btnYes = (Button) m_Alert.findViewById(R.id.btnYes);
						btnYes.setBackgroundResource(R.drawable.buttondlg);
						btnYes.setLines(1);
						btnYes.setTextColor(Color.WHITE);
						btnYes.setText(R.string.strYes);
						final Button btnNo = (Button) m_Alert.findViewById(R.id.btnNo);
						btnNo.setBackgroundResource(R.drawable.buttondlg);
						btnNo.setLines(1);
						btnNo.setTextColor(Color.WHITE);
						btnNo.setText(R.string.strNo);
						new SigmaSize(ScriptWindow.this).resizeButtons(btnYes, btnNo);
						// Button Yes Clicked
						btnYes.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View widget)
							{
								// Button Yes
								if (m_Alert != null)
								{
									m_Alert.dismiss();
									m_Alert = null;
								}
								// Reset
								m_RecentScripts.reset();
							}
						});

						// Button No Clicked
						btnNo.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View widget)
							{
								// Button No
								if (m_Alert != null)
								{
									m_Alert.dismiss();
									m_Alert = null;
								}
							}
						});

						// Listener for when dialog is dismissed
						m_Alert.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								m_Alert = null;
							}
						});

						final int iWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);
						WindowManager.LayoutParams p = m_Alert.getWindow().getAttributes();
						p.width = iWidth;
						p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) p);
						m_Alert.getWindow().setGravity(Gravity.CENTER);
						// Show
						m_Alert.show();
						m_Alert.setCanceledOnTouchOutside(true);
					}
				}
			});// Done with Item Click Listener for the listview

			// The adapter is told the row count it must track, taken from the same list it
			// displays.
			adapter.initStatus(listShort.size());

			// Listener for when dialog is dismissed
			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					// Clearing the field on every dismiss path keeps the isShowing guard above
					// from blocking the next menu.
					m_Dialog = null;
				}
			});

			// Listener for when dialog is canceled
			m_Dialog.setOnCancelListener(new OnCancelListener()
			{

				@Override
				public void onCancel(DialogInterface dialog)
				{
					// Cancel also resets the shown-window state to NONE, which a plain dismiss
					// does not.
					if (m_Dialog != null)
					{
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					setWindowShown(WINDOWSHOWN.NONE);
				}
			});

			// The width is the larger of the list and title widths, so neither is clipped. TOP |
			// END anchors the menu to the top corner on the layout-direction end side.
			final int iWidth = Math.max(SigmaApp.calcDialogWidth(listView), SigmaApp.calcDialogWidth(txtTitle));
			WindowManager.LayoutParams p = m_Dialog.getWindow().getAttributes();
			p.width = iWidth;
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) p);
			m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);
			// Show dialog
			m_Dialog.show();
			m_Dialog.setCanceledOnTouchOutside(true);
		}
		catch (Throwable e)
		{
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			setWindowShown(WINDOWSHOWN.NONE);
		}
	}// showRecentFiles

	// Show dialog for Modules Manager
	public void showModulesManager()
	{
		try
		{
			final List<String> list = m_ModulesManager.getList();
			if (m_ModulesManager.size() < 1 || list == null)
			{
				return;
			}

			if (m_Dialog != null && m_Dialog.isShowing() == true)
			{
				return;
			}

			// Remove focus
			m_edtScriptOutput.requestFocus();

			createDialog(false);

			// Create Options Dialog
			if (m_Dialog == null)
			{
				return;
			}

			m_Dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			m_Dialog.setContentView(R.layout.sigmaopt);
			m_Dialog.setCancelable(true);
			final TextView txtTitle = (TextView) m_Dialog.findViewById(R.id.txtTitle);
			txtTitle.setTextColor(Color.WHITE);
			txtTitle.setSingleLine(false);
			txtTitle.setText(R.string.strModulesManagerLong);
			final ListView listView = (ListView) m_Dialog.findViewById(R.id.listOpt);
			final MenuAdapter adapter = new MenuAdapter(this, R.layout.listrow_menu, list);
			listView.setAdapter(adapter);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setScrollingCacheEnabled(false);
			listView.setClickable(true);
			// Item Click Listener for the listview
			listView.setOnItemClickListener(new OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View wedit, int position, long id)
				{
					if (m_Dialog != null)
					{
						m_Dialog.dismiss();
						m_Dialog = null;
					}
					setWindowShown(WINDOWSHOWN.NONE);

					final String strFilename = m_ModulesManager.get(position);
					// Only these five extensions have actions. Any other entry just closes the
					// menu.
					if (strFilename.endsWith(".lua") == false && strFilename.endsWith(".txt") == false && strFilename.endsWith(".dat") == false
							&& strFilename.endsWith(".sqlite") == false && strFilename.endsWith(".solisdb") == false)
					{
						return;
					}

					final boolean bLua = strFilename.endsWith(".lua");
					final boolean bDatabase = strFilename.endsWith(".sqlite") || strFilename.endsWith(".solisdb");

					// Store file
					final SharedPreferences pref = getSharedPreferences("Comet", 0);
					Editor PrefEditor = pref.edit();
					PrefEditor.putString("ScriptWindow_ModuleFilename", strFilename);
					PrefEditor.commit();

					try
					{
						m_Alert = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
						m_Alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
						// Lua modules use the three-button choicedlg. Other files use the
						// two-button alertdlg and leave btnCancel null, and it is passed to the
						// sizing calls as null.
						m_Alert.setContentView(bLua ? R.layout.choicedlg : R.layout.alertdlg);
						m_Alert.setCancelable(true);
						final TextView txtMessage = (TextView) m_Alert.findViewById(R.id.txtMessage);
						txtMessage.setTextColor(Color.WHITE);
						txtMessage.setSingleLine(false);
						txtMessage.setText(
								bLua ? getResources().getString(R.string.strLuaModule) + " " + strFilename
										: ((bDatabase ? (getResources().getString(R.string.strDatabaseFile) + " ") : (getResources().getString(R.string.strDataFile) + " ")) + strFilename));

						// The button ids are reused with other roles: btnYes deletes, btnNo saves
						// a copy, btnCancel opens (Lua only).
						final Button btnYes = (Button) m_Alert.findViewById(R.id.btnYes);
						btnYes.setBackgroundResource(R.drawable.buttondlg);
						btnYes.setLines(1);
						btnYes.setTextColor(Color.WHITE);
						btnYes.setText(R.string.strDeleteModule);

						final Button btnNo = (Button) m_Alert.findViewById(R.id.btnNo);
						btnNo.setBackgroundResource(R.drawable.buttondlg);
						btnNo.setLines(1);
						btnNo.setTextColor(Color.WHITE);
						btnNo.setText(R.string.strSaveModule);

						Button btnCancel = null;
						if (bLua)
						{
							btnCancel = (Button) m_Alert.findViewById(R.id.btnCancel);
							btnCancel.setBackgroundResource(R.drawable.buttondlg);
							btnCancel.setLines(1);
							btnCancel.setTextColor(Color.WHITE);
							btnCancel.setText(R.string.strOpenModule);
						}

						new SigmaSize(ScriptWindow.this).resizeButtons(btnYes, btnNo, btnCancel);

						// Button Delete Clicked
						btnYes.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// Button Delete
								if (m_Alert != null)
								{
									m_Alert.dismiss();
									m_Alert = null;
								}

								// AlertIn
								m_AlertIn = new Dialog(ScriptWindow.this, android.R.style.Theme_Translucent_NoTitleBar);
								m_AlertIn.requestWindowFeature(Window.FEATURE_NO_TITLE);
								m_AlertIn.setContentView(R.layout.alertdlg);
								m_AlertIn.setCancelable(true);
								final TextView txtMessage = (TextView) m_AlertIn.findViewById(R.id.txtMessage);
								txtMessage.setTextColor(Color.WHITE);
								txtMessage.setSingleLine(false);
								txtMessage.setText(R.string.strDeleteModuleQuestion);
								final Button btnYes = (Button) m_AlertIn.findViewById(R.id.btnYes);
								btnYes.setBackgroundResource(R.drawable.buttondlg);
								btnYes.setLines(1);
								btnYes.setTextColor(Color.WHITE);
								btnYes.setText(R.string.strYes);
								final Button btnNo = (Button) m_AlertIn.findViewById(R.id.btnNo);
								btnNo.setBackgroundResource(R.drawable.buttondlg);
								btnNo.setLines(1);
								btnNo.setTextColor(Color.WHITE);
								btnNo.setText(R.string.strNo);
								new SigmaSize(ScriptWindow.this).resizeButtons(btnYes, btnNo);
								// Button Yes Clicked
								btnYes.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View widget)
									{
										// Button Yes
										if (m_AlertIn != null)
										{
											m_AlertIn.dismiss();
											m_AlertIn = null;
										}

										// Remove
										m_ModulesManager.remove(strFilename);

										// Remove file
										if (!strFilename.startsWith(SigmaApp.APPDIR))
										{
											final String strFile = SigmaApp.APPDIR + strFilename;
											if (SigmaApp.fileExists(strFile) == true)
											{
												final File file = new File(strFile);
												file.delete();
											}
										}
									}
								});

								// Button No Clicked
								btnNo.setOnClickListener(new OnClickListener()
								{
									@Override
									public void onClick(View widget)
									{
										// Button No
										if (m_AlertIn != null)
										{
											m_AlertIn.dismiss();
											m_AlertIn = null;
										}
									}
								});

								// Listener for when dialog is dismissed
								m_AlertIn.setOnDismissListener(new OnDismissListener()
								{
									@Override
									public void onDismiss(DialogInterface dialog)
									{
										m_AlertIn = null;
									}
								});

								final int iWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnNo);
								WindowManager.LayoutParams p = m_AlertIn.getWindow().getAttributes();
								p.width = iWidth;
								p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
								m_AlertIn.getWindow().setAttributes((android.view.WindowManager.LayoutParams) p);
								m_AlertIn.getWindow().setGravity(Gravity.CENTER);
								// Show
								m_AlertIn.show();
								m_AlertIn.setCanceledOnTouchOutside(true);
							}
						});

						// Button Save Clicked
						btnNo.setOnClickListener(new OnClickListener()
						{
							@Override
							public void onClick(View widget)
							{
								// Button Save
								if (m_Alert != null)
								{
									m_Alert.dismiss();
									m_Alert = null;
								}

								// The file picker leads to saveScript, which copies the module
								// named in the preference stored above.
								showSelectFile();
							}
						});

						// Button Open Clicked
						if (bLua)
						{
							btnCancel.setOnClickListener(new OnClickListener()
							{
								@Override
								public void onClick(View widget)
								{
									// Button Open
									if (m_Alert != null)
									{
										m_Alert.dismiss();
										m_Alert = null;
									}

									// Open
									openScript(SigmaApp.APPDIR + strFilename);
								}
							});
						}

						// Listener for when dialog is dismissed
						m_Alert.setOnDismissListener(new OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								m_Alert = null;
							}
						});

						final int iWidth = SigmaApp.calcDialogWidth(txtMessage, btnYes, btnCancel, btnNo);
						WindowManager.LayoutParams p = m_Alert.getWindow().getAttributes();
						p.width = iWidth;
						p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
						m_Alert.getWindow().setAttributes((android.view.WindowManager.LayoutParams) p);
						m_Alert.getWindow().setGravity(Gravity.CENTER);
						// Show
						m_Alert.show();
						m_Alert.setCanceledOnTouchOutside(true);
					}
					catch (Throwable e)
					{
					}
				}
			});// Done with Item Click Listener for the listview

			// The row count passed here matches the list given to the adapter.
			adapter.initStatus(list.size());

			// Listener for when dialog is dismissed
			m_Dialog.setOnDismissListener(new OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					m_Dialog = null;
				}
			});

			// Listener for when dialog is canceled
			m_Dialog.setOnCancelListener(new OnCancelListener()
			{

				@Override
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

			final int iWidth = Math.max(SigmaApp.calcDialogWidth(listView), SigmaApp.calcDialogWidth(txtTitle));
			WindowManager.LayoutParams p = m_Dialog.getWindow().getAttributes();
			p.width = iWidth;
			p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			m_Dialog.getWindow().setAttributes((android.view.WindowManager.LayoutParams) p);
			m_Dialog.getWindow().setGravity(Gravity.TOP | Gravity.END);
			// Show dialog
			m_Dialog.show();
			m_Dialog.setCanceledOnTouchOutside(true);
		}
		catch (Throwable e)
		{
			if (m_Dialog != null)
			{
				m_Dialog.dismiss();
				m_Dialog = null;
			}
			setWindowShown(WINDOWSHOWN.NONE);
		}

	}// showModulesManager

	// Save Script to File
	public void saveScript(String strScriptFilenameT, boolean bShowMessages)
	{
		try
		{
			// An empty name returns without a message. A null name throws here and is reported by
			// the outer catch as "not saved".
			if (strScriptFilenameT.equals(""))
			{
				return;
			}

			try
			{
				// Do not save if script is too long
				final long lLen = m_edtScript.getText().toString().length();
				// The limit is 524288 characters (512 * 1024), counted as UTF-16 chars of the
				// editor text, not encoded bytes. If this check itself throws, the error is
				// ignored and the save goes ahead.
				if (lLen > 524288L)
				{
					if (bShowMessages == true)
					{
						SigmaApp.showMessage(this, getResources().getString(R.string.strScriptSizeLarge), true, true);
					}
					return;
				}
			}
			catch (Throwable e)
			{
			}

			if (strScriptFilenameT.endsWith(".lua") == false && strScriptFilenameT.endsWith(".txt") == false && strScriptFilenameT.endsWith(".dat") == false
					&& strScriptFilenameT.endsWith(".sqlite") == false && strScriptFilenameT.endsWith(".solisdb") == false)
			{
				if (bShowMessages == true)
				{
					SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotSaved), true, true);
				}
				return;
			}

			// Paths under SigmaApp.APPDIR are written directly as files. Any other name is treated
			// as a content Uri string and opened through the ContentResolver in "wt" (write,
			// truncate) mode.
			if (strScriptFilenameT.startsWith(SigmaApp.APPDIR) == true)
			{
				// Set
				OutputStream os = null;
				os = Files.newOutputStream(new File(strScriptFilenameT).toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
				// getBytes() and the OutputStreamWriter below both use the platform default
				// charset. Both save paths therefore encode the text the same way.
				byte[] buf = m_edtScript.getText().toString().getBytes();
				os.write(buf);
				os.flush();
				os.close();
			}
			else
			{
				Uri u = Uri.parse(strScriptFilenameT);
				OutputStream os = null;
				os = getContentResolver().openOutputStream(u, "wt");

				// Get File to Copy
				final SharedPreferences pref = getSharedPreferences("Comet", 0);
				Editor PrefEditor = pref.edit();
				final String strFilename = pref.getString("ScriptWindow_ModuleFilename", "");
				// Remove
				PrefEditor.remove("ScriptWindow_ModuleFilename");
				PrefEditor.commit();

				// Copy file
				if (strScriptFilenameT.endsWith(".txt") == true || strScriptFilenameT.endsWith(".dat") == true || strScriptFilenameT.endsWith(".sqlite") == true
						|| strScriptFilenameT.endsWith(".solisdb") == true)
				{
					if (strFilename.endsWith(".txt") == true || strFilename.endsWith(".dat") == true || strFilename.endsWith(".sqlite") == true
							|| strFilename.endsWith(".solisdb") == true)
					{
						InputStream fis = Files.newInputStream(new File(SigmaApp.APPDIR + strFilename).toPath(), StandardOpenOption.READ);
						copyModule(fis, os);
						if (bShowMessages == true)
						{
							SigmaApp.showMessage(this, getResources().getString(R.string.strFileSaved), false);
						}
					}
					return;
				}
				else
				{
					// Set
					BufferedWriter buf = new BufferedWriter(new OutputStreamWriter(os));
					buf.write(m_edtScript.getText().toString());
					buf.flush();
					buf.close();
				}
			}

			// The modified flag, current filename and saved input are only updated when
			// bShowMessages is true. A silent save leaves them unchanged.
			if (bShowMessages == true)
			{
				m_edtScript.setModified(false);
				setScriptFilename(strScriptFilenameT, true);
				// Save
				saveInput();
				SigmaApp.showMessage(this, getResources().getString(R.string.strScriptSaved), false);
			}
		}
		catch (Throwable e)
		{
			if (bShowMessages == true)
			{
				SigmaApp.showMessage(this, getResources().getString(R.string.strScriptNotSaved), true, true);
			}
		}
	}
}
