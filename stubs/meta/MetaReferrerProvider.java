// Stand-in for the install referrer content provider of Meta's apps (Facebook, Instagram, Facebook
// Lite). Each app side sets the row it holds for an advertiser's app id in `rows`, under
// "<authority>/<app id>", with its columns as keys; a query answers with that row, or with no row.
package meta;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;

public class MetaReferrerProvider extends ContentProvider {
    public static final Map<String, Map<String, Object>> rows = new HashMap<>();

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Map<String, Object> row = rows.get(uri.getAuthority() + uri.getPath());
        if (row == null) return new MatrixCursor(projection);
        MatrixCursor cursor = new MatrixCursor(row.keySet().toArray(new String[0]));
        cursor.addRow(row.values());
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
