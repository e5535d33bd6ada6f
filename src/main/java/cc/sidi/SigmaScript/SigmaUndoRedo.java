package cc.sidi.SigmaScript;

import android.content.SharedPreferences;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;

import java.util.Iterator;
import java.util.LinkedList;

/** Undo/Redo list manager.
 *
 * Call connect() to enable undo/redo.
 */
public class SigmaUndoRedo {

	private final String STATEPREFIX = "ScriptUndoRedo";

	/**
	 * True while undo() or redo() edit the text, so the watcher does not record that change as a
	 * new item.
	 */
	private boolean m_bUndo = false;

	private EditHistory m_History = null;
	private EditTextChangeListener m_ChangeListener = null;
	private ScriptEdit m_edtScript = null;

	/** Undo/Redo list manager.
	 *
	 * Call connect() to enable undo/redo.
	 *
	 * @param edt Script edit box control.
	 */
	public SigmaUndoRedo(ScriptEdit edt) {
		try {
			m_edtScript = edt;
		} catch (Throwable e) {}
	}

	// Start watching text changes to update undo edit history.
	public void connect() {
		try {
			// Each connect() starts an empty history. Until it is called, m_History is null and
			// the methods below fall into their catch blocks: canUndo is false and the size is 0.
			m_History = new EditHistory();
			m_ChangeListener = new EditTextChangeListener();
			m_edtScript.addTextChangedListener(m_ChangeListener);
		} catch (Throwable e) {}
	}

	// Get script edit box control.
	public ScriptEdit getEdit() { return m_edtScript; }

	// Stop watching text changes
	public void disconnect() {
		try {
			m_edtScript.removeTextChangedListener(m_ChangeListener);
		} catch (Throwable e) {}
		// Do not null m_History (allow the history to be persistent).
		// Do not null m_edtScript (if we are runtime disabling/enabling).
	}

	// Define how many items to keep in undo/redo list. Pass -1 to the argument to keep all items
	public void setMaxHistorySize(int iSize) {
		try {
			m_History.setMaxHistorySize(iSize);
		} catch (Throwable e) {}
	}

	// Get current size of history list (undo/redo items).
	public int getHistorySize() {
		int iResult = 0;
		try {
			iResult = m_History.m_HistoryList.size();
		} catch (Throwable e) {}
		return iResult;
	}

	// Clears undo/redo list.
	public void clearHistory() { try { m_History.clear(); } catch (Throwable e) {} }

	// Are there actions to undo ?
	public boolean canUndo() {
		boolean bResult = false;
		try { if (m_History.m_iPosition > 0) { bResult = true; } } catch (Throwable e) {}
		return bResult;
	}

	// Undo last action.
	public void undo() {
		try {

			EditItem edit = m_History.getPrevious();
			if (edit == null) { return; }
			Editable text = m_edtScript.getEditableText();
			int iStart = edit.m_iStart;
			// Undo replaces the span the edit inserted with the text it removed. For example, with
			// "ab" typed over "x" at 3, after is "ab", so 3..5 becomes "x" and the cursor lands at
			// 4.
			int iEnd = (edit.m_strAfter == null ? 0 : edit.m_strAfter.length()) + iStart;
			m_bUndo = true; // Don't record undo items.
			text.replace(iStart, iEnd, edit.m_strBefore);
			m_bUndo = false;

			// Delete any underlined errors when script changes with undo/redo.
			UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
			for (UnderlineSpan span : spans) { text.removeSpan(span); }

			// Set cursor.
			Selection.setSelection(text, (edit.m_strBefore == null ? iStart : iStart + edit.m_strBefore.length()));

		} catch (Throwable e) {}
	}

	// Are there actions to redo ?
	public boolean canRedo() {
		boolean bResult = false;
		try { if (m_History.m_iPosition < m_History.m_HistoryList.size()) { bResult = true; } } catch (Throwable e) {}
		return bResult;
	}

	// Redo last action.
	public void redo() {
		try {

			EditItem edit = m_History.getNext();
			if (edit == null) { return; }
			Editable text = m_edtScript.getEditableText();
			int iStart = edit.m_iStart;
			// Redo reverses this: the span start .. start + before.length gets the inserted text
			// back.
			int iEnd = (edit.m_strBefore == null ? 0 : edit.m_strBefore.length()) + iStart;
			m_bUndo = true; // Don't record undo items.
			text.replace(iStart, iEnd, edit.m_strAfter);
			m_bUndo = false;

			// Delete any underlined errors when script changes with undo/redo.
			UnderlineSpan[] spans = text.getSpans(0, text.length(), UnderlineSpan.class);
			for (UnderlineSpan span : spans) { text.removeSpan(span); }

			// Set cursor.
			Selection.setSelection(text, (edit.m_strAfter == null ? iStart : iStart + edit.m_strAfter.length()));

		} catch (Throwable e) {}
	}

	// Preserve state of undo/redo items across app relaunches.
	public void saveState(SharedPreferences.Editor Edit) {
		try {

			// Keys are ScriptUndoRedo.maxSize, .position, .size and .<i>.start/.before/.after.
			// Only plain strings are stored, so spans are lost. The caller applies the editor.
			Edit.putInt(STATEPREFIX + ".maxSize", m_History.m_iMaxHistorySize);
			Edit.putInt(STATEPREFIX + ".position", m_History.m_iPosition);

			int i = 0;
			// Entries past .size left over from an earlier, longer save are ignored on restore.
			Edit.putInt(STATEPREFIX + ".size", m_History.m_HistoryList.size());
			Iterator<EditItem> it = m_History.m_HistoryList.iterator();
			while (it.hasNext()) {
				EditItem edit = it.next();
				String strPrefix = STATEPREFIX + "." + i++;
				Edit.putInt(strPrefix + ".start", edit.m_iStart);
				Edit.putString(strPrefix + ".before", edit.m_strBefore.toString());
				Edit.putString(strPrefix + ".after", edit.m_strAfter.toString());
			}

		} catch (Throwable e) {}
	}

	// Restore state of undo/redo items across app relaunches.
    public boolean restoreState(SharedPreferences Settings) {
		try {
			int iSize = Settings.getInt(STATEPREFIX + ".size", 0);
			if (iSize <= 0) { m_History.clear(); return false; }
			m_History.clear();
			// Defaults to 64 when the key is missing, not to the field's default of 20.
			m_History.m_iMaxHistorySize = Settings.getInt(STATEPREFIX + ".maxSize", 64);
			for (int i=0; i < iSize; i++) {
				String strPrefix = STATEPREFIX + "." + i;
				int iStart = Settings.getInt(strPrefix + ".start", -1);
				String strBefore = Settings.getString(strPrefix + ".before", null);
				String strAfter = Settings.getString(strPrefix + ".after", null);
				// Any incomplete item discards the whole history.
				if (iStart < 0 || strBefore == null || strAfter == null) {
					m_History.clear();
					return false;
				}
				// Items go through add(), so max-size trimming applies here too; the position is
				// then replaced by the saved one.
				m_History.add(new EditItem(iStart, strBefore, strAfter));
			}
			// A missing position discards the history. The method returns true only when every
			// item and the position were read.
			m_History.m_iPosition = Settings.getInt(STATEPREFIX + ".position", -1);
			if (m_History.m_iPosition < 0) {
				m_History.clear();
				return false;
			}
			else { return true; }
		} catch (Throwable e) {}
		return false;
	}



	// Undo/Redo item class.
	private final class EditItem {
		private final int m_iStart;
		private final CharSequence m_strBefore;
		private final CharSequence m_strAfter;

		public EditItem(int iStart, CharSequence strBefore, CharSequence strAfter) {
			m_iStart = iStart;
			m_strBefore = strBefore;
			m_strAfter = strAfter;
		}
	}


	// Undo/Redo list class.
	private final class EditHistory {
		private int m_iPosition = 0;
		private int m_iMaxHistorySize = 20;
		private final LinkedList<EditItem> m_HistoryList = new LinkedList<>();

		// Clears list.
		private void clear() {
			try {
				m_iPosition = 0;
				m_HistoryList.clear();
			} catch (Throwable e) {}
		}

		// Adds undo/redo item to the list.
		private void add(EditItem item) {
			try {
				// A new edit drops every redoable item.
				while (m_HistoryList.size() > m_iPosition) { m_HistoryList.removeLast(); }
				m_HistoryList.add(item);
				m_iPosition++;
				// A negative size keeps all items.
				if (m_iMaxHistorySize >= 0) { trimHistory(); }
			} catch (Throwable e) {}
		}

		// Sets max list size.
		private void setMaxHistorySize(int iMaxHistorySize) {
			try {
				m_iMaxHistorySize = iMaxHistorySize;
				if (m_iMaxHistorySize >= 0) { trimHistory(); }
			} catch (Throwable e) {}
		}

		// Delete older items from the list
		private void trimHistory() {
			try {
				// Once the list reaches the max, half the max is dropped from the oldest end. With
				// 20, items 0..9 go and 10 remain. A size of 0 never trims.
				if (m_iMaxHistorySize >= 1) {
					if (m_HistoryList.size() >= m_iMaxHistorySize) {
						int iTrimCount = m_iMaxHistorySize / 2; // Remove the older half of the entire list.
						for (int i = 0; i < iTrimCount; i++) { m_HistoryList.removeFirst(); m_iPosition--; }
					}
				}
				// When fewer items were undoable than were trimmed, redoable items were dropped
				// too, and the position would otherwise go negative.
				if (m_iPosition < 0) { m_iPosition = 0; } // Just in case...
			} catch (Throwable e) {}
		}

		// Get previous undo/redo item from the list.
		private EditItem getPrevious() {
			try {
				if (m_iPosition == 0) { return null; }
				// Steps back, then returns the item to undo. getNext instead returns the item at
				// the position and then advances.
				return m_HistoryList.get(--m_iPosition);
			} catch (Throwable e) { return null; }
		}

		// Get next undo/redo item from the list.
		private EditItem getNext() {
			try {
				if (m_iPosition >= m_HistoryList.size()) { return null; }
				return m_HistoryList.get(m_iPosition++);
			} catch (Throwable e) {}
			return null;
		}
	}



	// Watch text edit for changes.
	private final class EditTextChangeListener implements TextWatcher {

		private CharSequence m_strBeforeChange;
		private CharSequence m_strAfterChange;

		@Override
		public void afterTextChanged(Editable s) {}

		@Override
		public void beforeTextChanged(CharSequence s, final int start, int count, int after) {
			try {
				if (m_bUndo) { return; }
				// Captures the text about to be replaced. onTextChanged pairs it with the inserted
				// text at the same start to form one item.
				m_strBeforeChange = s.subSequence(start, start + count);
			} catch (Throwable e) {}
		}

		@Override
		public void onTextChanged(CharSequence s, final int start, int before, final int count) {
			try {
				if (m_bUndo) { return; } 
				m_strAfterChange = s.subSequence(start, start + count);
				m_History.add(new EditItem(start, m_strBeforeChange, m_strAfterChange));
			} catch (Throwable e) {} 
		}

	}

}
