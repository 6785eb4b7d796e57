/*
 * Tests FileChoiceActivity in the three modes chosen by the "type" extra: 0 picks a file, 1 saves
 * under a typed name and 2 picks a folder. makeFolder builds a cache folder with one subfolder and
 * four 1536-byte files. start opens the activity on it with .txt and .json as accepted endings.
 * names reads the activity's entries, where null is the parent row shown as "..". row and click
 * build and click list rows through the activity's own adapter. Each mode returns a result intent
 * holding the type and an absolute file_path.
 */
package com.gallalio.android.common.filedialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChoiceActivityTest {

    private File dir;

    @Before
    public void makeFolder() throws Exception {
        // The folder lives in the app cache and is filled again before each test.
        dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "files");
        new File(dir, "sub").mkdirs();
        for (String name : new String[]{"b.TXT", "a.json", "c.png", ".hidden.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                // 1536 bytes is what the size column shows as 1.5KB.
                out.write(new byte[1536]);
            }
        }
    }

    private FileChoiceActivity start(int type, boolean hidden) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChoiceActivity.class)
                .putExtra("type", type).putExtra("file_path", dir.getPath()).putExtra("show_hidden_files", hidden)
                .putStringArrayListExtra("accepted_file_extensions", new ArrayList<>(Arrays.asList(".txt", ".json")));
        return Robolectric.buildActivity(FileChoiceActivity.class, intent).setup().get();
    }

    private static List<String> names(FileChoiceActivity activity) {
        List<String> names = new ArrayList<>();
        for (Object entry : activity.entries) {
            names.add(entry == null ? ".." : ((File) entry).getName());
        }
        return names;
    }

    private static View row(FileChoiceActivity activity, int position) {
        ListView list = activity.findViewById(FileDialogViewIds.fileListIdRes);
        // A null convertView makes the adapter build a fresh row for the position.
        return activity.adapter.getView(position, null, list);
    }

    private static void click(FileChoiceActivity activity, int position) {
        ListView list = activity.findViewById(FileDialogViewIds.fileListIdRes);
        // The row view, position and id passed here are all the same position.
        list.performItemClick(row(activity, position), position, position);
    }

    @Test
    public void pickFileGoUpAndHiddenFiles() {
        FileChoiceActivity activity = start(0, false);
        // folders first, then files by name ignoring case; other extensions and hidden files left out
        assertEquals(Arrays.asList("..", "sub", "a.json", "b.TXT"), names(activity));
        // Showing hidden files adds .hidden.txt, which sorts before a.json, while c.png stays
        // filtered out.
        assertEquals(Arrays.asList("..", "sub", ".hidden.txt", "a.json", "b.TXT"), names(start(0, true)));

        // Position 3 is b.TXT, and its uppercase ending still matches ".txt".
        click(activity, 3);
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(0, result.getIntExtra("type", -1));
        assertEquals(new File(dir, "b.TXT").getAbsolutePath(), result.getStringExtra("file_path"));

        activity = start(0, false);
        // Entering the empty subfolder leaves only the parent row.
        click(activity, 1);
        assertEquals(Arrays.asList(".."), names(activity));
        click(activity, 0);
        click(activity, 0);
        // The first ".." returns to the test folder, and the second goes on to its parent.
        assertEquals(dir.getParentFile(), activity.currentDir);
    }

    @Test
    public void saveNameRefusesEmptyName() {
        FileChoiceActivity activity = start(1, false);
        // Save mode lists folders only.
        assertEquals(Arrays.asList("..", "sub"), names(activity));
        EditText name = activity.findViewById(FileDialogViewIds.editTextSaveNameIdRes);
        assertTrue(name.isShown());
        name.setText("");
        // An empty name gets the emptyName toast and keeps the screen open.
        activity.findViewById(FileDialogViewIds.buttonSaveIdRes).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(FileDialogStrings.emptyNameRes), ShadowToast.getTextOfLatestToast());

        name.setText("list.txt");
        activity.findViewById(FileDialogViewIds.buttonSaveIdRes).performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(1, result.getIntExtra("type", -1));
        // The returned path joins the current folder and the typed name.
        assertEquals(new File(dir, "list.txt").getAbsolutePath(), result.getStringExtra("file_path"));
    }

    @Test
    public void pickFolderAndNewFolder() {
        FileChoiceActivity activity = start(2, false);
        Button select = activity.findViewById(FileDialogViewIds.buttonSelectIdRes);
        // The select button's label carries the current folder's name.
        assertTrue(select.getText().toString().contains("files"));

        shadowOf(activity).clickMenuItem(FileDialogViewIds.menuNewIdRes);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's answer runs through the main looper, so idling shows its toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(FileDialogStrings.emptyNameRes), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(FileDialogViewIds.menuNewIdRes);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("New");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(dir, "New").isDirectory());
        // The new folder is listed before sub, as names are compared ignoring case.
        assertEquals(Arrays.asList("..", "New", "sub"), names(activity));

        click(activity, 1);
        // Entering New updates the select button's label to name it.
        assertTrue(select.getText().toString().contains("New"));
        select.performClick();
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(2, result.getIntExtra("type", -1));
        assertEquals(new File(dir, "New").getAbsolutePath(), result.getStringExtra("file_path"));
    }

    @Test
    public void rowsShowSizeAndFilterMatchesEndings() {
        FileChoiceActivity activity = start(0, false);
        assertTrue(((TextView) row(activity, 3).findViewById(FileDialogViewIds.fileSizeIdRes)).getText().toString()
                .startsWith("1.5KB    "));
        String folder = ((TextView) row(activity, 1).findViewById(FileDialogViewIds.fileSizeIdRes)).getText().toString();
        // A folder row shows only its formatted modified date.
        assertEquals(FileChoiceActivity.formatDate(new File(dir, "sub").lastModified()), folder);

        // 1024 stays in bytes, 5*1024*512 = 2621440 shows as 2.5MB, and a whole 3GB shows without
        // a decimal.
        assertEquals("1024B", FileChoiceActivity.formatSize(1024));
        assertEquals("2.5MB", FileChoiceActivity.formatSize(5L * 1024 * 512));
        assertEquals("3GB", FileChoiceActivity.formatSize(3L * 1024 * 1024 * 1024));

        ExtensionFilter filter = new ExtensionFilter(activity, new String[]{".txt"});
        // The folder name sub passes with no ending, the ending is matched in any case, and it
        // must come last in the name.
        assertTrue(filter.accept(dir, "sub"));
        assertTrue(filter.accept(dir, "X.TXT"));
        assertFalse(filter.accept(dir, "x.txt.png"));
        // An empty ending list accepts any name.
        assertTrue(new ExtensionFilter(activity, new String[]{}).accept(dir, "c.png"));
    }
}
