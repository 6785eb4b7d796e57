/*
 * Orders list entries with folders before files and, within each group, by name ignoring case. So
 * a folder Docs precedes a.txt, and apple precedes Banana.
 */
package com.gallalio.android.common.filedialog;

import java.io.File;
import java.util.Comparator;

final class FileComparator implements Comparator
{
	final FileChoiceActivity activity;
	
	FileComparator(FileChoiceActivity activity) {
	    this.activity = activity;
	}

	public final int compare(Object first, Object second)
	{
		File item1 = (File)first;
		File item2 = (File)second;
		// The null parent row and identical objects compare as equal.
		if (item1 == null || item2 == null)
			return 0;
		if (item1 == item2)
			return 0;
		if (item1.isDirectory() && item2.isFile())
			return -1;
		if (item1.isFile() && item2.isDirectory())
			return 1;
		return item1.getName().compareToIgnoreCase(item2.getName());
	}
	
}
