/*
 * Binds the activity's entries list to rows that show an icon, a name and a details line. A null
 * entry is drawn as '..' with the parent-folder icon. Folders show their modification date, and
 * files show size and date with an icon chosen from the file extension.
 */
package com.gallalio.android.common.filedialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

final class FileListAdapter extends ArrayAdapter
{
    final FileChoiceActivity activity;
	private List files;
	
    public FileListAdapter(FileChoiceActivity activity, Context context, List files) {  
        super(context, FileDialogLayouts.listItemLayoutRes, android.R.id.text1, files);
        this.activity = activity;
		this.files = files;
    }

    public final View getView(final int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        // Recycled rows are reused as given, and every view in them is set again below, so no
        // stale text or icon remains.
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(FileDialogLayouts.listItemLayoutRes, parent, false);
        }
        ImageView icon = (ImageView)view.findViewById(FileDialogViewIds.fileIconIdRes);
        AlwaysMarqueeTextView name = (AlwaysMarqueeTextView)view.findViewById(FileDialogViewIds.fileNameIdRes);
        TextView size = (TextView)view.findViewById(FileDialogViewIds.fileSizeIdRes);
		
		File f = (File)files.get(position);
		String s = "";
		if (f == null) {
			name.setText("..");
            icon.setImageResource(FileDialogDrawables.parentFolderIdRes);
		} else {
			name.setText(f.getName());
            if (f.isFile()) {
                String fName = f.getName();

                // find the icon
                int id;
                // Patterns are tested in order and ignore case, and each needs at least one
                // character before the dot. So Song.MP3 gets the audio icon, a bare .mp3 gets the
                // generic icon, and raw, which appears in both the audio and image lists, resolves
                // to audio.
                if (fName.matches("(?si).+\\.(mp[2-3]+|wav|aiff|au|m4a|ogg|raw|flac|mid|amr|aac|alac|atrac|awb|m4p|mmf|mpc|ra|rm|tta|vox|wma)"))
                    id = FileDialogDrawables.audioFileIdRes;
                    else if (fName.matches("(?si).+\\.(mp[4]+|flv|wmv|webm|m4v|3gp|mkv|mov|mpe?g|rmv?|ogv)"))
                    id = FileDialogDrawables.videoFileIdRes;
                    else if (fName.matches("(?si).+\\.(gif|jpe?g|png|tiff?|wmf|emf|jfif|exif|raw|bmp|ppm|pgm|pbm|pnm|webp|riff|tga|ilbm|img|pcx|ecw|sid|cd5|fits|pgf|xcf|svg|pns|jps|icon?|jp2|mng|xpm|djvu)"))
                    id = FileDialogDrawables.imageFileIdRes;
                    else if (fName.matches("(?si).+\\.(zip|7z|lz?|[jrt]ar|gz|gzip|bzip|xz|cab|sfx|z|iso|bz?|rz|s7z|apk|dmg)"))
                    id = FileDialogDrawables.compactedFileIdRes;
                    else if (fName.matches("(?si).+\\.(txt|html?|json|csv|java|pas|asp|nfo|php.+|c|cpp|conf|bat|bas|python|js|javascript|scala|xml|kml|css|ps|xslt?|tpl|tsv|bash|cmd|pl|pm|ps1|ps1xml|psc1|psd1|psm1|py|pyc|pyo|r|rc|rb|sdl|sh|tcl|vbs|xpl|ada|adb|ads|clj|cls|cob|cbl|cxx|cs|csproj|d|e|el|go|h|hpp|hxx|l|m)"))
                    id = FileDialogDrawables.scriptFileIdRes;
                    else
                    id = FileDialogDrawables.genericFileIdRes;

                icon.setImageResource(id);

                // Size and date are separated by four spaces, for example 1.5KB followed by the
                // locale's date.
                s = FileChoiceActivity.formatSize(f.length()) + "    " + FileChoiceActivity.formatDate(f.lastModified());
            } else  {
                icon.setImageResource(FileDialogDrawables.folderIdRes);
                s  = FileChoiceActivity.formatDate(f.lastModified());
			}
		}
		size.setText(s);

		return view;
    }
 
}
