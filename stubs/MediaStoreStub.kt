// Stand-in for the device's media store, the system provider behind MediaStore (authority
// "media"), which Robolectric lacks. It keeps a row for each real file that it is given, in an
// in-memory SQLite table, and answers the app's queries, deletes, delete requests and file opens
// from those rows. answerDeleteRequest is the host's part: the user's answer to a system request.
package stubs

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import androidx.activity.ComponentActivity
import androidx.core.content.contentValuesOf
import androidx.core.os.bundleOf
import java.io.File
import java.net.URLConnection
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MediaStoreStub : ContentProvider() {

    private val db = SQLiteDatabase.create(null).apply {
        execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name, _size, date_modified, _data, mime_type)")
    }

    // The uris of each delete request that the app made, in order.
    val deleteRequests = mutableListOf<List<Uri>>()

    override fun onCreate() = true

    fun add(file: File) = db.insert(
        "files", null, contentValuesOf(
            MediaColumns.DISPLAY_NAME to file.name,
            MediaColumns.SIZE to file.length(),
            MediaColumns.DATE_MODIFIED to file.lastModified() / 1000,
            MediaColumns.DATA to file.path,
            MediaColumns.MIME_TYPE to URLConnection.guessContentTypeFromName(file.name)
        )
    )

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor = db.query("files", projection, selection, selectionArgs, null, null, sortOrder)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        db.delete("files", "_id = ?", arrayOf(uri.lastPathSegment))

    // MediaStore.createDeleteRequest sends its uris here as ClipData, and the app launches the
    // PendingIntent that it gets back.
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        check(method == "create_delete_request")
        val uris = extras!!.getParcelable("clip_data", ClipData::class.java)!!
        deleteRequests += List(uris.itemCount) { uris.getItemAt(it).uri }
        val intent = PendingIntent.getActivity(context, 0, Intent(), PendingIntent.FLAG_IMMUTABLE)
        return bundleOf(MediaStore.EXTRA_RESULT to intent)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(column(uri, MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY)

    override fun getType(uri: Uri): String = column(uri, MediaColumns.MIME_TYPE)

    private fun column(uri: Uri, name: String) =
        DatabaseUtils.stringForQuery(db, "SELECT $name FROM files WHERE _id = ?", arrayOf(uri.lastPathSegment))

    override fun insert(uri: Uri, values: ContentValues?) = throw UnsupportedOperationException()

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        throw UnsupportedOperationException()

    // The user approves the last delete request, whose rows the system then removes, or refuses it.
    fun answerDeleteRequest(activity: ComponentActivity, approve: Boolean) {
        if (approve) {
            deleteRequests.last().forEach { delete(it, null, null) }
        }
        val requestCode = shadowOf(activity).lastIntentSenderRequest.requestCode
        val resultCode = if (approve) Activity.RESULT_OK else Activity.RESULT_CANCELED
        activity.activityResultRegistry.dispatchResult(requestCode, resultCode, Intent())
    }

    companion object {

        // Registers the stand-in for authority "media" with a row for each file, and grants the
        // app's media read permissions, before the activity starts.
        fun install(files: List<File>): MediaStoreStub {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE
            )
            return Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY).apply {
                files.forEach { add(it) }
            }
        }

    }

}
