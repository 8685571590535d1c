/*
 * Exposes the local-setting and share-token tables to other components through a content provider
 * under one authority. A static UriMatcher maps each table URI and its "/item" URI to an integer
 * code. Each operation matches the URI, gets the shared database from HiHelloDatabase.getDatabase
 * and calls a DAO method. Reads set a notification URI on the returned cursor, and writes call
 * notifyChange so observers of that URI re-query. Rows are not filtered with SQL: the selection
 * string is compared with a column name to choose a DAO method, and only selectionArgs[0] is used
 * as the key.
 */
package play.me.hihello.app.db

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import android.text.TextUtils
import play.me.hihello.app.db.entity.LocalSettingEntity
import play.me.hihello.app.db.entity.LocalSettingEntity.LocalSettingEntityMapper
import play.me.hihello.app.db.entity.ShareTokenEntity
import play.me.hihello.app.log.AppLogger

class HiHelloProvider : ContentProvider() {

    companion object {
        //local setting provider
        private val localSettingUri = Uri.parse("content://play.me.hihello.app.provider/Local_Setting_Table")!!
        /**
         * An "/item" URI addresses single rows, but the row key goes in selectionArgs rather than
         * being appended to the path.
         */
        private val localSettingItemUri = Uri.parse("content://play.me.hihello.app.provider/Local_Setting_Table/item")!!

        //share token provider
        private val shareTokenUri = Uri.parse("content://play.me.hihello.app.provider/Share_identity_token_table")!!
        private val shareTokenItemUri = Uri.parse("content://play.me.hihello.app.provider/Share_identity_token_table/item")!!

        /**
         * These getters let callers build requests with exactly the URIs the matcher recognizes.
         */
        fun getLocalSettingUri(): Uri {
            return localSettingUri
        }

        fun getLocalSettingItemUri(): Uri {
            return localSettingItemUri
        }

        fun getShareTokenUri(): Uri {
            return shareTokenUri
        }

        fun getShareTokenItemUri(): Uri {
            return shareTokenItemUri
        }

        /**
         * With NO_MATCH, any unregistered URI matches to -1, which each operation turns into
         * IllegalArgumentException.
         */
        private val uriMatcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)

        private const val SETTING_DIR = 3 //the local setting table
        private const val SETTING_ITEM_ID = 4 //item
        private const val Share_Token_DIR = 5 //the share token table
        private const val Share_Token_ITEM_ID = 6 //item

        /**
         * The URIs are registered once, when the companion object is initialized, before any
         * operation runs. The codes 3 to 6 only need to be distinct.
         */
        init {
            uriMatcher.addURI("play.me.hihello.app.provider", "Local_Setting_Table", SETTING_DIR)
            uriMatcher.addURI("play.me.hihello.app.provider", "Local_Setting_Table" + "/item", SETTING_ITEM_ID)
            uriMatcher.addURI("play.me.hihello.app.provider", "Share_identity_token_table", Share_Token_DIR)
            uriMatcher.addURI("play.me.hihello.app.provider", "Share_identity_token_table" + "/item", Share_Token_ITEM_ID)
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String?>?, sortOrder: String?): Cursor? {
        if (context == null) {
            return null
        }

        // The id stays "" when selectionArgs is null. A non-null array must hold at least one
        // element, because index 0 is read without a check.
        var id: String? = ""
        var result: Cursor? = null
        if (selectionArgs != null) {
            id = selectionArgs[0]
        }

        when (uriMatcher.match(uri)) {
            SETTING_DIR -> {
                val db = HiHelloDatabase.getDatabase(context!!)!!
                result = db.getLocalSettingDao().all()
                result.setNotificationUri(context!!.contentResolver, uri)
            }
            SETTING_ITEM_ID -> {
                val db = HiHelloDatabase.getDatabase(context!!)!!
                val dao = db.getLocalSettingDao()
                // Without selectionArgs the DAO is queried with the empty string. A null first
                // element makes id!! throw.
                result = dao.byIdCursor(id!!)
                result.setNotificationUri(context!!.contentResolver, uri)
            }

            Share_Token_DIR -> {

                // The selection chooses the lookup. For example, selection "shareTokenIdKey" with
                // args ["abc"] calls byIdCursor("abc"). An empty id leaves result null. Any other
                // selection, or none, returns every token.
                if (!TextUtils.isEmpty(selection) && (selection == "shareTokenIdentityIdKey")) {
                    if (!TextUtils.isEmpty(id)) {
                        val db = HiHelloDatabase.getDatabase(context!!)!!
                        result = db.getShareTokenDao().byIdentityIdCursor(id!!)
                    }
                } else if (!TextUtils.isEmpty(selection) && (selection == "shareTokenIdKey")) {
                    if (!TextUtils.isEmpty(id)) {
                        val db = HiHelloDatabase.getDatabase(context!!)!!
                        result = db.getShareTokenDao().byIdCursor(id!!)
                    }
                } else if(!TextUtils.isEmpty(selection) && (selection == "shareTokenIsDirtyKey")){
                    val db = HiHelloDatabase.getDatabase(context!!)!!
                    result = db.getShareTokenDao().getIsDirtyCursor()
                } else {
                    val db = HiHelloDatabase.getDatabase(context!!)!!
                    result = db.getShareTokenDao().allCursor()
                }

                // This check covers the id branches that skip the query and leave result null.
                if (result != null) {
                    result.setNotificationUri(context!!.contentResolver, uri)
                }
            }

            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }

        return result
    }


    /**
     * Only the setting URIs have MIME types; both share-token URIs fall through to the exception.
     */
    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            SETTING_DIR -> "vnd.android.cursor.dir/play.me.hihello.app.provider.Local_Setting_Table"
            SETTING_ITEM_ID -> "vnd.android.cursor.item/play.me.hihello.app.provider.Local_Setting_Table"
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        if (context == null) {
            return null
        }
        when (uriMatcher.match(uri)) {
            SETTING_DIR -> {
                val db = HiHelloDatabase.getDatabase(context!!)!!
                val settingDao = db.getLocalSettingDao()
                // values is required here; a null ContentValues throws before anything is written.
                val setting = LocalSettingEntityMapper
                        .from(values!!)
                val id: Long = settingDao.addLocalSetting(setting)
                context!!.contentResolver.notifyChange(uri, null)
                // The result is the request URI with the DAO's returned Long appended, e.g.
                // .../Local_Setting_Table/7.
                return ContentUris.withAppendedId(uri, id)
            }

            // Single share tokens are inserted through the item URI. The table URI is not accepted
            // for insert and falls to the exception.
            Share_Token_ITEM_ID -> {
                val db = HiHelloDatabase.getDatabase(context!!)!!
                val shareTokenDao = db.getShareTokenDao()
                val shareToken = ShareTokenEntity.valueOf(values)
                val id = shareTokenDao.replaceShareToken(shareToken)
                context!!.contentResolver.notifyChange(uri, null)
                return ContentUris.withAppendedId(uri, id)
            }

            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {

        if (context == null) {
            return 0
        }

        var result = 0
        // As in query, the key defaults to "" and comes only from the first selection argument.
        var id = ""
        if (selectionArgs != null) {
            id = selectionArgs[0]
        }

        when (uriMatcher.match(uri)) {
            SETTING_ITEM_ID -> {
                val db = HiHelloDatabase.getDatabase(context!!)!!
                val settingDao = db.getLocalSettingDao()
                result = settingDao.deleteLocalSetting(id)
                context!!.contentResolver.notifyChange(uri, null)
            }

            Share_Token_DIR -> {

                // The selection sets the scope: an identity id deletes that identity's tokens, and
                // the dirty key deletes the dirty ones. Any other non-empty selection deletes
                // nothing but still notifies. An empty selection deletes every token.
                if (!TextUtils.isEmpty(selection)) {
                    if (selection == "shareTokenIdentityIdKey") {
                        val db = HiHelloDatabase.getDatabase(context!!)!!
                        result = db.getShareTokenDao().deleteShareTokenWithIdentityId(id)
                    } else if (selection == "shareTokenIsDirtyKey") {
                        val db = HiHelloDatabase.getDatabase(context!!)!!
                        result = db.getShareTokenDao().deleteDirtyShareTokens()
                    }
                } else {
                    val db = HiHelloDatabase.getDatabase(context!!)!!
                    result = db.getShareTokenDao().deleteAllShareTokens()
                }
                context!!.contentResolver.notifyChange(uri, null)
            }

            Share_Token_ITEM_ID -> {
                // A delete through the item URI acts only when the selection is shareTokenIdKey;
                // otherwise result stays 0.
                if (!TextUtils.isEmpty(selection)) {
                    if (selection == "shareTokenIdKey") {
                        val db = HiHelloDatabase.getDatabase(context!!)!!
                        result = db.getShareTokenDao().deleteShareToken(id)
                    }
                }
                context!!.contentResolver.notifyChange(uri, null)
            }
            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
        // This is the count the DAO returned, or 0 when no branch deleted anything.
        return result
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        if (context == null) {
            return 0
        }
        // No URI is written by update, and it always reports zero rows changed.
        return 0
    }


    /////////////////////////////////multiple insert
    override fun bulkInsert(uri: Uri, values: Array<ContentValues>): Int {
        if (context == null) {
            return 0
        }
        when (uriMatcher.match(uri)) {
            SETTING_DIR -> {
                // Every entry is mapped before the one DAO call, so the whole batch reaches the
                // DAO together.
                val settings = arrayOfNulls<LocalSettingEntity>(values.size)
                for (i in values.indices) {
                    val setting = LocalSettingEntityMapper
                            .from(values[i])
                    settings[i] = setting
                }
                AppLogger.d("MappenProvider", "bulkInsert-dir-setting")
                val db = HiHelloDatabase.getDatabase(context!!)!!
                val ids = db.getLocalSettingDao().addLocalSettings(settings)
                context!!.contentResolver.notifyChange(uri, null)
                // The count is the number of ids the DAO returned, e.g. 3 ContentValues give 3.
                return ids.size
            }

            else -> throw IllegalArgumentException("Unknown URI: $uri")
        }
    }
    ///////////////////////////////end: multiple insert


    override fun onCreate(): Boolean {
        // No database is opened here; each operation opens it lazily through getDatabase.
        return false
    }
}
