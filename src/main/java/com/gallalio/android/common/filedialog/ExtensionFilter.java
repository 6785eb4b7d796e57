/*
 * Filters directory listings for FileChoiceActivity. Folders always pass, and files pass when the
 * extensions array is null or empty or when the lower-cased name ends with one of its entries.
 */
package com.gallalio.android.common.filedialog;

import java.io.File;
import java.io.FilenameFilter;

final class ExtensionFilter implements FilenameFilter {
    final FileChoiceActivity activity;
	private String[] extensions;

    public ExtensionFilter(FileChoiceActivity activity, String[] extensions) {
        this.activity = activity;
	    this.extensions = extensions;
	}

	public final boolean accept(File dir, String filename) {
        if(new File(dir, filename).isDirectory()) {
            // Accept all directory names
            return true;
        }
        if(extensions != null && extensions.length > 0) {
            for(String extension : extensions) {
                // The suffix test needs no dot, so an entry txt also matches a name like notetxt.
                if(filename.toLowerCase().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }
 
}
