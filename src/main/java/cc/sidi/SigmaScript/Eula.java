/*
 * Shows a license dialog until the user accepts it for the running app version. show compares the
 * acceptance flag and version stored in the SigmaPreferences store with SigmaApp.getVersion;
 * accepting stores both, while rejecting, cancelling, or any failure in show finishes the
 * activity.
 */
package cc.sidi.SigmaScript;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

class Eula {

  private Activity m_Activity;

  public Eula(Activity act) {
    m_Activity = act;
    }

  void show() {
    long lCurrVersion = 0;
    long lLastVersion = 0;
    boolean boAccept = false;
    SharedPreferences prefs = null;

    if (m_Activity == null) return;    
    try {
      lCurrVersion = SigmaApp.getVersion(m_Activity);
      // Defaulting the stored version to the current one means a missing key or unreadable
      // preferences never counts as a version change; only the accepted flag decides then.
      lLastVersion = lCurrVersion;
      try {
        prefs = m_Activity.getSharedPreferences("SigmaPreferences", Context.MODE_PRIVATE);
        lLastVersion = prefs.getLong("sigma.version", lCurrVersion);
        }
      catch (Throwable tb) {
        lLastVersion = lCurrVersion;
        prefs = null;
        }
      if (prefs != null)
        try {
          boAccept = prefs.getBoolean("eula.accepted", false);
          }
        catch (Throwable tb) {}
      // Example: accepted true, stored version 5 and current version 6 bring the dialog back.
      if ((! boAccept) || (lCurrVersion != lLastVersion)) {

        AlertDialog.Builder builder = new AlertDialog.Builder(m_Activity);
        LayoutInflater inflater = LayoutInflater.from(m_Activity);
        View dlgEULA = inflater.inflate(R.layout.eula, null);
        builder.setView(dlgEULA);       
        builder.setCancelable(true);
        builder.setPositiveButton(m_Activity.getResources().getString(R.string.strAccept), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            eulaAccept();
            }
          }); 
        builder.setNegativeButton(R.string.strReject, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) { 
            eulaReject();
            }
          });                    
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() { 
          public void onCancel(DialogInterface dialog) { 
            eulaReject();
            }
          });           
        AlertDialog dlg = builder.create(); 
        // The title feature has to be requested before the dialog is shown.
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.show();
        }
      }
    catch (Throwable tb) {
      // An exception while preparing the dialog, such as a failed inflation, ends the activity as
      // if rejected.
      eulaReject();
      }
    }
                 
  private void eulaAccept() {
    try {
      SharedPreferences prefs = m_Activity.getSharedPreferences("SigmaPreferences", Context.MODE_PRIVATE);
      long lCurrVersion = SigmaApp.getVersion(m_Activity);
      // Two separate edits, each written synchronously by commit.
      prefs.edit().putBoolean("eula.accepted", true).commit();
      prefs.edit().putLong("sigma.version", lCurrVersion).commit();
      }
    catch (Throwable tb) {}      
    }

  private void eulaReject() {
    m_Activity.finish();
    }

  }
