/*
 * Lets the user browse the file system, starting at external storage or a given path, and returns
 * the choice to the caller as a result Intent. The type field picks the mode: 0 returns a tapped
 * file, 1 shows a name box and returns a save path, and 2 shows a button that returns the current
 * folder. The listener classes change currentDir and then call refreshList. refreshList rebuilds
 * the shared entries list from a filtered, sorted listing and notifies the adapter. onResume runs
 * refreshList, so the first listing appears only after onCreate has read the Intent extras.
 */
package com.gallalio.android.common.filedialog;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

public class FileChoiceActivity extends AppCompatActivity {
 
    /**
     * Start folder, shown in the subtitle before the first listing. It is also overwritten when a
     * file is picked in mode 0.
     */
    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    protected File currentDir;
    protected FileListAdapter adapter;
	/**
	 * The same list instance the adapter displays. A null element stands for the parent-folder
	 * row.
	 */
	protected ArrayList entries;
	protected String[] acceptedExtensions;
    /**
     * 0 picks a file, 1 saves under a typed name, 2 picks a folder; it is read from the type
     * extra.
     */
    int type = 0;
	protected boolean showHidden = false;
    private ListView listView;
    private Button selectButton;
	
	public static String formatDate(long lastModified) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(lastModified);
        return DateFormat.getDateInstance().format(cal.getTime());
    }
	
	/**
	 * Each unit applies only above 1024, 1048576 or 1073741824 bytes, with at most one fraction
	 * digit in the locale's format. For example, 1024 gives 1024B, while 1536 gives 1.5KB.
	 */
	public static String formatSize(long size) {
		NumberFormat numberFormat = NumberFormat.getNumberInstance();
		numberFormat.setMaximumFractionDigits(1);
		if (size > 1073741824L)
			return numberFormat.format(1.0F * size / 1073741824.0F) + "GB";
		if (size > 1048576L)
			return numberFormat.format(1.0F * size / 1048576.0F) + "MB";
		if (size > 1024L)
			return numberFormat.format(1.0F * size / 1024.0F) + "KB";
		else
			return Long.toString(size) + "B";
	}
 
    protected final void refreshList()
    {
        entries.clear();
		getSupportActionBar().setSubtitle(currentDir.getPath());
        if (selectButton != null)
            selectButton.setText(String.format(getString(FileDialogStrings.selectFolderFormatRes), currentDir.getName()));
        // The parent row goes in first and only when a parent exists, so the file system root
        // shows no '..' row.
        if (currentDir.getParentFile() != null)
		    entries.add(null);
		File[] files = currentDir.listFiles(new ExtensionFilter(this, acceptedExtensions));
		// listFiles returns null when the folder cannot be listed, which leaves at most the parent
		// row.
		if (files != null) {
			if (files.length > 0) {
				for (File file : files) {
				    if (file.isHidden() && !showHidden)
				        continue;
				    // Outside mode 0 only folders are listed, and unreadable entries are dropped
				    // in every mode.
				    if ((file.isDirectory() || type == 0) && file.canRead())
				        entries.add(file);
				}
                Collections.sort(entries, new FileComparator(this));
			}
		}
        adapter.notifyDataSetChanged();
    }
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(FileDialogLayouts.mainLayoutRes);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(FileDialogStrings.chooseFileTitleRes);
		getSupportActionBar().setSubtitle(rootPath);
		
		listView = (ListView) findViewById(FileDialogViewIds.fileListIdRes);
		currentDir = new File(rootPath);
		entries = new ArrayList();
		adapter = new FileListAdapter(this, this, entries);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new FileItemClickListener(this));
		
		// An empty array makes ExtensionFilter accept every name.
		acceptedExtensions = new String[]{};
		// This only replaces the start folder. The subtitle still shows rootPath until onResume
		// lists the new folder.
		if (getIntent().hasExtra("file_path"))
		    currentDir = new File(getIntent().getStringExtra("file_path"));
		if (getIntent().hasExtra("show_hidden_files"))
		    showHidden = getIntent().getBooleanExtra("show_hidden_files", false);
		if (getIntent().hasExtra("accepted_file_extensions")) {
		    ArrayList<String> exts = getIntent().getStringArrayListExtra("accepted_file_extensions");
		    acceptedExtensions = exts.toArray(new String[exts.size()]);
		}
		if (getIntent().hasExtra("type")) {
		    type = getIntent().getIntExtra("type", 0);
		}
		if (type == 1) {
		    getSupportActionBar().setTitle(FileDialogStrings.saveFileTitleRes);
		    
		    LinearLayout saveAsPanel = (LinearLayout)findViewById(FileDialogViewIds.layoutSaveIdRes);
		    saveAsPanel.setVisibility(View.VISIBLE);
		    final EditText saveAsNameInput = (EditText)findViewById(FileDialogViewIds.editTextSaveNameIdRes);
		    // The default save name is the current time formatted as fourteen digits,
		    // yyyyMMddHHmmss.
		    saveAsNameInput.setText(new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
		    Button action = (Button)findViewById(FileDialogViewIds.buttonSaveIdRes);
		    action.setOnClickListener(new SaveClickListener(this, saveAsNameInput));
		} else if (type == 2) {
		    selectButton = (Button)findViewById(FileDialogViewIds.buttonSelectIdRes);
		    selectButton.setVisibility(View.VISIBLE);
		    selectButton.setOnClickListener(new SelectFolderClickListener(this));
		}
		// Same brightness handling as the About screen, but under the key brightness.
		if (getIntent().hasExtra("brightness")) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();      
            lp.screenBrightness = getIntent().getFloatExtra("brightness", lp.screenBrightness);
            getWindow().setAttributes(lp);
        }
        // A title extra overrides whichever title the mode set above.
        if (getIntent().hasExtra("title")) {
		    getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
		}
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
		// Mode 0 shows no menu, so the new-folder item is reachable only when saving or picking a
		// folder.
		if (type != 0)
            getMenuInflater().inflate(MenuIds.fileDialogMenuRes, menu);
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
        // Any item other than home or new-folder is left to default handling.
        if (item.getItemId() != FileDialogViewIds.menuNewIdRes)
            return false;
        final EditText newFolderNameInput = new EditText(this);
        final AlertDialog dialog = new AlertDialog.Builder(this)
            .setTitle(FileDialogStrings.newFolderTitleRes)
            .setView(newFolderNameInput)
            .setPositiveButton(android.R.string.ok, new NewFolderClickListener(this, newFolderNameInput))
            .setNegativeButton(android.R.string.cancel, null)
            .create();
        dialog.show();
        return true;
    }
	
	@Override
	protected void onResume() {
		// Relisting on every resume also picks up changes made while the activity was in the
		// background.
		refreshList();
		super.onResume();
	}
}
