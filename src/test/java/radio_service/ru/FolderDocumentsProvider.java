/*
 * Stands in for a storage provider behind a folder tree URI, keeping documents as plain files
 * under the static folder dir, which a test sets before the provider is used. Document ids are the
 * root id "primary:Download" for dir itself, or that id plus "/" plus a name for a file in it, and
 * file maps an id back to a File. createDocument makes the empty file and returns its id,
 * openDocument opens that file with the requested mode, and the query methods serve no rows.
 */
package radio_service.ru;

import android.Manifest;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Plays the system storage provider behind the folder picker: the tree "primary:Download" is the
 * folder {@link #dir}. Register with Robolectric.setupContentProvider(FolderDocumentsProvider.class, AUTHORITY).
 */
public class FolderDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "radio_service.ru.test.documents";
    static final String ROOT = "primary:Download";
    static File dir;

    /**
     * The tree URI for the root, in the form a folder picker hands back.
     */
    static Uri treeUri() {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT);
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        // DocumentsProvider accepts only an exported, granting provider guarded by MANAGE_DOCUMENTS,
        // as the manifest of a real one declares.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        super.attachInfo(context, info);
    }

    private static File file(String id) {
        // Strips the root id and its separator, so "primary:Download/a.track" becomes the file
        // a.track inside dir.
        return id.equals(ROOT) ? dir : new File(dir, id.substring(ROOT.length() + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public boolean isChildDocument(String parentId, String id) {
        // A plain prefix test on the id scheme: any id that starts with the parent plus "/" counts
        // as its child, nested names included.
        return id.startsWith(parentId + "/");
    }

    @Override
    public String createDocument(String parentId, String mimeType, String name) throws FileNotFoundException {
        // The id is built the same way file expects, so the id returned here resolves back to the
        // new file.
        String id = parentId + "/" + name;
        try {
            file(id).createNewFile();
        } catch (IOException e) {
            // The IOException becomes FileNotFoundException, the only checked exception this
            // method may throw.
            throw new FileNotFoundException(id);
        }
        return id;
    }

    @Override
    public ParcelFileDescriptor openDocument(String id, String mode, CancellationSignal signal) throws FileNotFoundException {
        // parseMode turns the caller's mode string, such as "w" or "rw", into the open flags.
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return null;
    }

    @Override
    public Cursor queryDocument(String id, String[] projection) {
        return null;
    }

    @Override
    public Cursor queryChildDocuments(String parentId, String[] projection, String sortOrder) {
        return null;
    }
}
