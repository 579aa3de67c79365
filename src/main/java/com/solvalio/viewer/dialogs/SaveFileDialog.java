/*
 * A dialog for choosing where the viewer's document is saved: a name field and a save button sit
 * above the file list that the browsing superclass fills. A typed name, the keyboard's Done action
 * or a tap on a listed file all end in save, which hands the path to the ViewerHandler. A target
 * that already exists first goes through a Yes/No overwrite prompt that reads m_SelectedFile. The
 * constructor's browseTo call lists the start folder.
 */
package com.solvalio.viewer.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.solvalio.android.common.Localization;
import com.solvalio.viewer.ViewerHandler;
import com.solvalio.viewer.util.AndroidUtils;
import com.solvalio.viewer.util.ViewerUtils;

import java.io.File;

/**
 * File save dialog
 * 
 */
public class SaveFileDialog extends FileBrowserDialog implements TextView.OnEditorActionListener, View.OnClickListener {

	/**
	 * The existing file waiting for the overwrite answer. Both the save button and a list tap set
	 * it just before calling overwriteSelected.
	 */
	protected File m_SelectedFile = null;
	/**
	 * Gives the context for messages and performs the actual save.
	 */
	protected ViewerHandler mHandler;

	/**
	 * 
	 * @param startPath path to start browsing to
	 * @param suggestedSaveFileName suggested file name for save
	 */
	public SaveFileDialog(ViewerHandler viewer, File startPath, String suggestedSaveFileName) {
		super(viewer.getContext(), null);
		mHandler = viewer;
		// etSaveFileName and ibSave are only assigned in getContentView, so these calls rely on
		// the superclass constructor having already built the content view; otherwise they throw
		// NullPointerException.
		etSaveFileName.setOnEditorActionListener(this);
		ibSave.setOnClickListener(this);

		// Without a suggestion the field stays empty and shows its hint.
		if (!ViewerUtils.isEmpty(suggestedSaveFileName)) {
			etSaveFileName.setText(suggestedSaveFileName);
		}
		// With no start path, the default folder is used; if that does not exist either, browsing
		// starts at the empty relative path.
		if (startPath == null) {
			startPath = AndroidUtils.getDefaultFolder();
			if (!startPath.exists()) {
				startPath = new File("");
			}
		}
		browseTo(startPath);
	}

	/**
	 * Both are built in getContentView and read by the constructor and the handlers.
	 */
	protected EditText etSaveFileName;
	protected ImageButton ibSave;

	/**
	 * Saves the typed name into the current directory. A blank or all-space name only shows a
	 * message. ".pdf" is appended unless the name already ends with it in any case: "report"
	 * becomes "report.pdf", "A.PDF" stays as is. An existing file goes through the overwrite
	 * prompt; a new one is saved and the dialog closed.
	 */
	private void saveToEnteredName() {
		// trim strips surrounding spaces, so "   " counts as blank and " a " saves as "a.pdf".
		String fileName = etSaveFileName.getText().toString().trim();
		if (!ViewerUtils.isEmpty(fileName)) {
			if (!fileName.toLowerCase().endsWith(".pdf")) {
				fileName += ".pdf";
			}
			File selectedFile = new File(mCurrDir, fileName);
			// An existing name is never saved over silently; the dialog stays open until the
			// prompt's Yes.
			if (selectedFile.exists()) {
				m_SelectedFile = selectedFile;
				overwriteSelected();
			} else {
				save(selectedFile.getPath());
				// dismiss follows save, so the dialog closes only after saveDocument returns.
				dismiss();
			}
		} else {
			AndroidUtils.showMessage(mHandler.getContext(), Localization.getString("filenamemaynotbeblank"));
		}
	}

	@Override
	protected View getContentView(Context context) {
		// Two density-independent pixels of padding around the name row.
		int m_nPaddingSize = AndroidUtils.dpToPixels(2, context);

		etSaveFileName = new EditText(context);
		etSaveFileName.setHint(Localization.getString("enterfilename..."));
		etSaveFileName.setImeOptions(EditorInfo.IME_ACTION_DONE);
		etSaveFileName.setSingleLine();

		// Weight 1 gives the name field all the width the button leaves; the button's weight 0
		// keeps it at its icon size.
		LayoutParams etLp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		etLp.weight = 1;
		etSaveFileName.setLayoutParams(etLp);

		ibSave = new ImageButton(context);
		ibSave.setImageBitmap(AndroidUtils.getIcon("save", context, getClass()));
		// No background, so only the icon shows.
		ibSave.setBackgroundDrawable(null);
		LayoutParams btnLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		btnLp.weight = 0;
		ibSave.setLayoutParams(btnLp);

		LinearLayout llSaveControls = new LinearLayout(context);
		llSaveControls.setOrientation(LinearLayout.HORIZONTAL);
		llSaveControls.setPadding(m_nPaddingSize, m_nPaddingSize, m_nPaddingSize, m_nPaddingSize);
		llSaveControls.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Semi-transparent grey behind the name row, with alpha 170 of 255.
		llSaveControls.setBackgroundColor(Color.argb(170, 170, 170, 170));
		llSaveControls.addView(etSaveFileName);
		llSaveControls.addView(ibSave);

		// Fills the inherited list field, which sits below the name row in the vertical layout.
		lvFiles = new ListView(context);
		lvFiles.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		lvFiles.setDrawSelectorOnTop(false);

		LinearLayout llMD = new LinearLayout(context);
		llMD.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		llMD.setBackgroundColor(Color.BLACK);
		llMD.setOrientation(LinearLayout.VERTICAL);
		llMD.addView(llSaveControls);
		llMD.addView(lvFiles);

		return llMD;
	}

	@Override
	public void onClick(View v) {
		// Only the save button is handled; other views passed here do nothing.
		if (v == ibSave) {
			saveToEnteredName();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean bProcessed = false;
		// Done on the keyboard saves just as the button does. Returning true marks the action as
		// consumed; any other action returns false so default handling goes on.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			saveToEnteredName();
			bProcessed = true;
		}
		return bProcessed;
	}

	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long rowId) {
		File selectedFile = null;
		// Row 0 is not one of the list items, so rows map to items shifted by one: row 3 reads
		// item 2. Row 0 and directories fall through to the superclass handler.
		if (position > 0) {
			File clickedFile = (File) getAdapter().getListItems().get(position - 1);
			if (!clickedFile.isDirectory()) {
				selectedFile = clickedFile;
			}
		}
		// A plain file in the list already exists, so picking it always goes through the overwrite
		// prompt.
		if (selectedFile != null) {
			m_SelectedFile = selectedFile;
			overwriteSelected();
		} else {
			super.onItemClick(av, view, position, rowId);
		}
	}

	/**
	 * Asks whether to overwrite the selected file; on confirmation saves to it and dismisses the dialog
	 */
	protected void overwriteSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// m_SelectedFile must be set before this is called. The Yes handler reads the field when
		// clicked, not when the prompt is built.
		builder.setMessage(Localization.getString("areyousureoverwrite") + " " + m_SelectedFile.getName() + "?")
				.setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						save(m_SelectedFile.getPath());
						dismiss();
					}
				}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	/**
	 * Every save path ends here, handing the full file path to the viewer.
	 */
	protected void save(String path) {
		mHandler.saveDocument(path);
	}

}
