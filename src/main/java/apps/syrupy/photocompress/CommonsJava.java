/*
 * Static helpers built on shared state in the default preferences: a dynamic-colours switch, a set
 * of document-tree URI strings, and two notification flags. The tree set is used by three helpers.
 * addToTreeUris records a tree. takePersistableUrisPermissionsFromTreeUris retakes grants on the
 * stored trees. getDocumentFile turns a file path into a DocumentFile: it resolves each tree to a
 * path with getRealPathFromURI, then walks down from the first tree that covers the path. Every
 * setter uses commit(), so a read straight afterwards sees the new value.
 */
package apps.syrupy.photocompress;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.color.DynamicColors;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Static helpers written in Java: dynamic colours, document-tree access and the Android 13
 * notification settings.
 */
public class CommonsJava {

    /**
     * Documents under this authority carry ids of the form "<volume>:<relative path>", which
     * getRealPathFromURI splits apart.
     */
    static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    /**
     * Dynamic colours are offered from API 31 (S) up; isDynamicColorsEnabled is checked alongside
     * this gate.
     */
    public static boolean isDynamicColorsAvailableBasedOnAndroidVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    public static boolean isDynamicColorsEnabled(Context context) {
        // Off until turned on: the default is false when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("dynamic_colors_enabled", false);
    }

    public static void setDynamicColorsEnabled(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("dynamic_colors_enabled", enabled).commit();
    }

    /**
     * Both the version gate and the stored switch must pass before the theme is touched.
     */
    public static void applyDynamicColorsToActivityIfEnabled(Activity activity) {
        if (isDynamicColorsAvailableBasedOnAndroidVersion() && isDynamicColorsEnabled(activity)) {
            DynamicColors.applyToActivityIfAvailable(activity);
        }
    }

    /**
     * The file system path behind a file:// URI, an external-storage document or tree (document
     * ids such as "primary:Pictures/x"), or a media row's _data column; null when unknown.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (EXTERNAL_STORAGE_AUTHORITY.equals(uri.getAuthority())) {
            // A document URI, or a tree-based one, has a "document" segment and gives the document
            // id. A bare tree URI gives the tree id. For example, a tree URI for
            // "primary:Pictures/Out" yields the id "primary:Pictures/Out".
            String documentId = uri.getPathSegments().contains("document")
                    ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
            // The limit of 2 keeps any later colons inside the relative part: "primary:Pictures/x"
            // gives ["primary", "Pictures/x"].
            String[] split = documentId.split(":", 2);
            // "primary" in any letter case maps to the primary external storage directory; any
            // other volume id becomes /storage/<id>.
            File volume = "primary".equalsIgnoreCase(split[0])
                    ? Environment.getExternalStorageDirectory() : new File("/storage", split[0]);
            // An id such as "primary" or "primary:" resolves to the volume root.
            // "primary:Pictures/x" resolves to <external storage>/Pictures/x.
            return split.length > 1 && !split[1].isEmpty() ? new File(volume, split[1]).getAbsolutePath() : volume.getAbsolutePath();
        }
        // Fallback for other providers: read the _data column of the first row. A null cursor, an
        // empty result, a missing column or any exception all end in null.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex("_data");
                return column < 0 ? null : cursor.getString(column);
            }
        } catch (Exception e) {
            // no such column or provider
        }
        return null;
    }

    static Set<String> getTreeUris(Context context) {
        // When nothing is stored yet, an empty set is returned. The returned set is only read here
        // or copied, never changed in place.
        return PreferenceManager.getDefaultSharedPreferences(context).getStringSet("tree_uris", new LinkedHashSet<>());
    }

    public static void addToTreeUris(Context context, Uri treeUri) {
        // The stored set is copied before adding, because the instance from getStringSet must not
        // be modified and a fresh set is what gets written. Adding a tree that is already stored
        // leaves a single entry.
        Set<String> treeUris = new LinkedHashSet<>(getTreeUris(context));
        treeUris.add(treeUri.toString());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("tree_uris", treeUris).commit();
    }

    /**
     * Each stored tree is tried on its own, so one lost grant does not stop the grants for the
     * others.
     */
    public static void takePersistableUrisPermissionsFromTreeUris(Context context) {
        for (String treeUri : getTreeUris(context)) {
            try {
                context.getContentResolver().takePersistableUriPermission(Uri.parse(treeUri),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                // the grant is gone; the tree is skipped
            }
        }
    }

    /**
     * The DocumentFile for a path inside one of the remembered trees, walked down from the tree's
     * root; missing folders are created when asked. Null when no tree holds the path.
     */
    public static DocumentFile getDocumentFile(Context context, File file, boolean isDirectory, boolean createDirectories) {
        // Matching is done on absolute paths against each tree's resolved root.
        String path = file.getAbsolutePath();
        for (String treeUri : getTreeUris(context)) {
            String rootPath = getRealPathFromURI(context, Uri.parse(treeUri));
            // Trees that can't be resolved are skipped. The "/" suffix stops root "/s/Out" from
            // matching "/s/Out2/a.jpg".
            if (rootPath == null || !(path.equals(rootPath) || path.startsWith(rootPath + "/"))) {
                continue;
            }
            // The first covering tree decides the result. Later trees are not tried, even when
            // this walk ends in null.
            DocumentFile document = DocumentFile.fromTreeUri(context, Uri.parse(treeUri));
            // Root "/s/Out" and path "/s/Out/a/b.jpg" leave "/a/b.jpg", which splits to ["", "a",
            // "b.jpg"]. The empty first name is skipped. A path equal to the root gives [""], so
            // the tree root itself is returned.
            String[] names = path.substring(rootPath.length()).split("/");
            for (int i = 0; i < names.length && document != null; i++) {
                if (names[i].isEmpty()) {
                    continue;
                }
                DocumentFile child = document.findFile(names[i]);
                boolean last = i == names.length - 1;
                // Only missing folders are created: every name before the last, and the last name
                // only when isDirectory is set. A missing last file stays null, which ends the
                // walk with a null result.
                if (child == null && createDirectories && (!last || isDirectory)) {
                    child = document.createDirectory(names[i]);
                }
                document = child;
            }
            return document;
        }
        return null;
    }

    /**
     * Any failure while building or checking the document counts as not writable.
     */
    public static boolean isURIWritableUsingDocumentFile(Context context, Uri uri) {
        try {
            DocumentFile document = DocumentFile.fromSingleUri(context, uri);
            return document != null && document.canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean getSettingAndroid13ShowForegroundServiceNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("android_13_show_foreground_notification", false);
    }

    public static void setSettingAndroid13ShowForegroundServiceNotification(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("android_13_show_foreground_notification", value).commit();
    }

    /**
     * A separate flag from the setting itself, also false by default.
     */
    public static boolean getSettingRefreshPendingAndroid13ShowForegroundServiceNotification(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("android_13_show_foreground_notification_refresh_pending", false);
    }

    public static void setSettingRefreshPendingAndroid13ShowForegroundServiceNotification(Context context, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("android_13_show_foreground_notification_refresh_pending", value).commit();
    }
}
