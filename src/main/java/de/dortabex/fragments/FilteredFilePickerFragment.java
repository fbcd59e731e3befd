/*
 * Limits a file picker so that, in modes that pick files, only files whose extension is ".bb2" or
 * ".mdd" are listed. Directories and the other modes keep the base class's visibility.
 */
package de.dortabex.fragments;

import com.nononsenseapps.filepicker.FilePickerFragment;

import java.io.File;
import java.util.Arrays;

public class FilteredFilePickerFragment extends FilePickerFragment {

	private String[] extensions = { ".bb2", ".mdd" };

	/**
	 * Returns everything from the last dot in the whole path, including the dot. For example,
	 * "/x/report.v2.bb2" gives ".bb2", while "/x.d/file" gives ".d/file", which never matches.
	 * Returns null when there is no dot at all.
	 */
	private String getExtension(File file) {
		String path = file.getPath();
		int i = path.lastIndexOf(".");
		if (i < 0) {
			return null;
		} else {
			return path.substring(i);
		}
	}

	@Override
	protected boolean isItemVisible(File file) {
		boolean ret = super.isItemVisible(file);
		if (ret && !isDir(file)
				&& (mode == MODE_FILE || mode == MODE_FILE_AND_DIR)) {
			// Filter
			String ext = getExtension(file);
			if (ext == null)
				return false;
			else
				return Arrays.asList(extensions).contains(ext);
		}
		return ret;
	}
}
