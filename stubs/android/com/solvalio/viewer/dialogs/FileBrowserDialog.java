// Stand-in for the PDF viewer library (not served anywhere): the file-browser dialog: a folder's listing, an up row first.
package com.solvalio.viewer.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FileBrowserDialog extends Dialog implements AdapterView.OnItemClickListener {

	protected ListView lvFiles;
	protected File mCurrDir;
	private final FileFilter filter;
	private final FileAdapter adapter;

	public FileBrowserDialog(Context context, FileFilter filter) {
		super(context);
		this.filter = filter;
		setContentView(getContentView(context));
		adapter = new FileAdapter();
		lvFiles.setAdapter(adapter);
		lvFiles.setOnItemClickListener(this);
	}

	protected abstract View getContentView(Context context);

	/** Shows the folder: its subfolders, then its files, each by name. */
	public void browseTo(File dir) {
		mCurrDir = dir.getAbsoluteFile();
		File[] found = mCurrDir.listFiles(filter);
		List<File> files = new ArrayList<File>(found == null ? Arrays.<File>asList() : Arrays.asList(found));
		files.sort((a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareToIgnoreCase(b.getName()));
		adapter.items = files;
		adapter.notifyDataSetChanged();
		setTitle(mCurrDir.getPath());
	}

	public FileAdapter getAdapter() {
		return adapter;
	}

	/** Row 0 goes up a folder; a folder's row opens it. */
	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		if (position == 0) {
			if (mCurrDir.getParentFile() != null) browseTo(mCurrDir.getParentFile());
		} else if (adapter.items.get(position - 1).isDirectory()) {
			browseTo(adapter.items.get(position - 1));
		}
	}

	public class FileAdapter extends BaseAdapter {

		List<File> items = new ArrayList<File>();

		public List<File> getListItems() {
			return items;
		}

		public int getCount() {
			return items.size() + 1;
		}

		public Object getItem(int position) {
			return position == 0 ? mCurrDir.getParentFile() : items.get(position - 1);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
			row.setPadding(16, 16, 16, 16);
			if (position == 0) row.setText("..");
			else row.setText(items.get(position - 1).getName() + (items.get(position - 1).isDirectory() ? "/" : ""));
			return row;
		}
	}
}
