/*
 * STAND-IN for pl.aprilapps.easyphotopicker (EasyImage), which Maven Central does not serve; it
 * replaces the library and is compiled with the app. It does the library's work the app uses: an
 * ACTION_GET_CONTENT chooser for images started for a result, and handleActivityResult copying the
 * picked content into files of the app's folder (files/<images folder name>) and handing them to
 * the callback. The copy always goes to that app folder, so the two "copy to the public gallery
 * folder" settings change nothing here.
 */
package pl.aprilapps.easyphotopicker;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public final class EasyImage {

    public enum ImageSource {
        GALLERY, DOCUMENTS, CAMERA
    }

    /** The request code of the chooser; other results are not EasyImage's. */
    static final int REQ_SOURCE_CHOOSER = 0x3A01;

    private static final String PREFS = "pl.aprilapps.easyphotopicker";
    private static final String KEY_FOLDER = "folder_name";
    private static final String KEY_ALLOW_MULTIPLE = "allow_multiple";
    private static final String KEY_TYPE = "type";

    private EasyImage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static Configuration configuration(Context context) {
        return new Configuration(context);
    }

    /** Opens a chooser of the apps that give images; type comes back in the callbacks. */
    public static void openChooserWithGallery(Activity activity, String chooserTitle, int type) {
        prefs(activity).edit().putInt(KEY_TYPE, type).commit();
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prefs(activity).getBoolean(KEY_ALLOW_MULTIPLE, false));
        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), REQ_SOURCE_CHOOSER);
    }

    /**
     * For the chooser's result: copies the picked content into the app's folder and calls
     * onImagesPicked, onCanceled when nothing was picked, onImagePickerError when copying fails.
     */
    public static void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity,
                                            DefaultCallback callbacks) {
        if (requestCode != REQ_SOURCE_CHOOSER) {
            return;
        }
        int type = prefs(activity).getInt(KEY_TYPE, 0);
        if (resultCode != Activity.RESULT_OK) {
            callbacks.onCanceled(ImageSource.GALLERY, type);
            return;
        }
        try {
            List<Uri> uris = new ArrayList<>();
            ClipData clipData = data == null ? null : data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data != null && data.getData() != null) {
                uris.add(data.getData());
            }
            if (uris.isEmpty()) {
                throw new IOException("No content was picked");
            }
            List<File> files = new ArrayList<>();
            for (Uri uri : uris) {
                files.add(copyToAppFolder(activity, uri));
            }
            callbacks.onImagesPicked(files, ImageSource.GALLERY, type);
        } catch (Exception e) {
            callbacks.onImagePickerError(e, ImageSource.GALLERY, type);
        }
    }

    private static File copyToAppFolder(Context context, Uri uri) throws IOException {
        File folder = new File(context.getFilesDir(), prefs(context).getString(KEY_FOLDER, "EasyImage"));
        folder.mkdirs();
        File file = new File(folder, displayName(context, uri));
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot read " + uri);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }

    /** The content's own name where the provider tells it, else the Uri's last segment. */
    private static String displayName(Context context, Uri uri) {
        String name = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);
                }
                cursor.close();
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "picked_" + System.currentTimeMillis();
        }
        return name.substring(name.lastIndexOf('/') + 1);
    }

    /** The settings, kept in the library's preferences. */
    public static final class Configuration {
        private final Context context;

        private Configuration(Context context) {
            this.context = context;
        }

        public Configuration setImagesFolderName(String folderName) {
            prefs(context).edit().putString(KEY_FOLDER, folderName).commit();
            return this;
        }

        public Configuration setCopyTakenPhotosToPublicGalleryAppFolder(boolean copy) {
            return this;
        }

        public Configuration setCopyPickedImagesToPublicGalleryAppFolder(boolean copy) {
            return this;
        }

        public Configuration setAllowMultiplePickInGallery(boolean allowMultiple) {
            prefs(context).edit().putBoolean(KEY_ALLOW_MULTIPLE, allowMultiple).commit();
            return this;
        }
    }
}
