/*
 * Exercises HiHelloProvider through the app's ContentResolver for two tables, local settings and
 * share tokens. Each has a collection URI and an item URI. The item URIs take their key from the
 * selection arguments, and share-token queries and deletes take a column name as the selection.
 * The helpers turn cursors into sorted "key=value" strings, so results compare as plain lists.
 * forgetDatabase clears the process-wide HiHelloDatabase instance and its file around every test,
 * so the migration tests can write an old file before the provider first opens it.
 */
package play.me.hihello.app.db

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HiHelloProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val resolver = context.contentResolver
    /**
     * Settings and share tokens each have a collection URI and an item URI; the item URIs take
     * their key from the selection arguments, not the path.
     */
    private val settings = HiHelloProvider.getLocalSettingUri()
    private val setting = HiHelloProvider.getLocalSettingItemUri()
    private val tokens = HiHelloProvider.getShareTokenUri()
    private val token = HiHelloProvider.getShareTokenItemUri()

    // getDatabase keeps one instance for the process: each test starts from no instance and no file.
    @Before
    @After
    fun forgetDatabase() {
        // The instance is closed before it is dropped, so its handle on the file is released
        // before the file is deleted.
        val field = HiHelloDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as HiHelloDatabase?)?.close()
        field.set(null, null)
        context.deleteDatabase("ex")
    }

    // The Application started Koin for this test; the next test's Application starts its own.
    @After
    fun stopApp() = stopKoin()

    /**
     * Account, device and model version are fixed, and the QR value defaults to "qr-" plus the id,
     * so "t2" reads back as "t2=qr-t2".
     */
    private fun tokenValues(id: String, identity: String, dirty: Boolean, qr: String = "qr-$id") = ContentValues().apply {
        put("shareTokenIdKey", id); put("shareTokenIsDirtyKey", dirty); put("shareTokenQRcodeKey", qr)
        put("shareTokenAccountIdKey", "account"); put("shareTokenDeviceIdKey", "device")
        put("shareTokenIdentityIdKey", identity); put("shareTokenModelVersionKey", 1)
    }

    private fun settingValues(name: String, value: String) = ContentValues().apply { put("name", name); put("value", value) }

    // Each row of the cursor as "key=value" of the two given columns, sorted.
    private fun Cursor?.rows(key: String, value: String): List<String> = this!!.use {
        generateSequence { if (it.moveToNext()) "${it.getString(it.getColumnIndexOrThrow(key))}=${it.getString(it.getColumnIndexOrThrow(value))}" else null }.toList().sorted()
    }

    /**
     * With a name it queries the item URI and passes the name as the only selection argument;
     * without one it lists the whole table.
     */
    private fun settingRows(name: String? = null) =
            resolver.query(if (name == null) settings else setting, null, null, name?.let { arrayOf(it) }, null).rows("name", "value")

    /**
     * The selection is a column name and key its value; the dirty-flag column is used with no key.
     */
    private fun tokenRows(selection: String? = null, key: String? = null) =
            resolver.query(tokens, null, selection, key?.let { arrayOf(it) }, null).rows("shareTokenIdKey", "shareTokenQRcodeKey")

    @Test
    fun settingsAreInsertedReadAndDeleted() {
        // The first row inserted gets id 1, which is added to the collection URI.
        assertEquals("$settings/1", resolver.insert(settings, settingValues("theme", "dark")).toString())
        assertEquals(listOf("theme=dark"), settingRows("theme"))
        // bulkInsert returns how many rows it added.
        assertEquals(2, resolver.bulkInsert(settings, arrayOf(settingValues("lang", "en"), settingValues("sync", "on"))))
        assertEquals(listOf("lang=en", "sync=on", "theme=dark"), settingRows())

        // Deleting through the item URI takes the name from the selection arguments.
        assertEquals(1, resolver.delete(setting, null, arrayOf("theme")))
        assertEquals(emptyList<String>(), settingRows("theme"))
        assertEquals(listOf("lang=en", "sync=on"), settingRows())
    }

    @Test
    fun shareTokensAreReplacedAndReadByIdIdentityAndDirtyFlag() {
        resolver.insert(token, tokenValues("t1", "card-a", dirty = true))
        resolver.insert(token, tokenValues("t2", "card-a", dirty = false))
        resolver.insert(token, tokenValues("t3", "card-b", dirty = true))
        // Same id as the first insert, so it replaces that row: "t1" now reads "new" and is no
        // longer dirty, which is why the dirty lookup below finds only "t3".
        resolver.insert(token, tokenValues("t1", "card-a", dirty = false, qr = "new"))

        assertEquals(listOf("t1=new"), tokenRows("shareTokenIdKey", "t1"))
        assertEquals(listOf("t1=new", "t2=qr-t2"), tokenRows("shareTokenIdentityIdKey", "card-a"))
        assertEquals(listOf("t3=qr-t3"), tokenRows("shareTokenIsDirtyKey"))
        assertEquals(listOf("t1=new", "t2=qr-t2", "t3=qr-t3"), tokenRows())
        // A lookup by identity or id without a key answers nothing
        assertNull(resolver.query(tokens, null, "shareTokenIdentityIdKey", arrayOf(""), null))
    }

    @Test
    fun shareTokensAreDeletedByIdIdentityDirtyFlagAndAll() {
        // Five tokens: card-a has t1 (dirty) and t2; card-b has t3 (dirty) and t4; card-c has t5.
        listOf(tokenValues("t1", "card-a", true), tokenValues("t2", "card-a", false), tokenValues("t3", "card-b", true),
                tokenValues("t4", "card-b", false), tokenValues("t5", "card-c", false)).forEach { resolver.insert(token, it) }

        assertEquals(1, resolver.delete(token, "shareTokenIdKey", arrayOf("t5")))
        // Removes t1 and t2, which leaves t3 as the only dirty row for the next delete.
        assertEquals(2, resolver.delete(tokens, "shareTokenIdentityIdKey", arrayOf("card-a")))
        assertEquals(1, resolver.delete(tokens, "shareTokenIsDirtyKey", null))
        assertEquals(listOf("t4=qr-t4"), tokenRows())
        // Other selections delete nothing
        assertEquals(0, resolver.delete(tokens, "shareTokenQRcodeKey", arrayOf("qr-t4")))
        // The item URI with no selection matches nothing.
        assertEquals(0, resolver.delete(token, null, arrayOf("t4")))
        // The collection URI with no selection clears the table: only t4 is left to delete.
        assertEquals(1, resolver.delete(tokens, null, null))
        assertEquals(emptyList<String>(), tokenRows())
    }

    // Writes an old database file as the app's version 1 (settings only) or version 2 (with share tokens) left it.
    private fun writeOldDatabase(version: Int) {
        // The parent directory may not exist before the app has opened any database, so it is
        // created first.
        val file = context.getDatabasePath("ex").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE Local_Setting_Table (name TEXT, value TEXT, PRIMARY KEY(name))")
            execSQL("CREATE INDEX index_Local_Setting_Table_name ON Local_Setting_Table (name)")
            execSQL("INSERT INTO Local_Setting_Table VALUES ('theme', 'dark'), ('empty', NULL)")
            if (version == 2) {
                execSQL("CREATE TABLE Share_identity_token_table (shareTokenIdKey TEXT NOT NULL, shareTokenIsDirtyKey INTEGER NOT NULL, "
                        + "shareTokenModelVersionKey INTEGER NOT NULL, shareTokenIdentityIdKey TEXT NOT NULL, shareTokenAccountIdKey TEXT NOT NULL, "
                        + "shareTokenQRcodeKey TEXT NOT NULL, shareTokenDeviceIdKey TEXT NOT NULL, PRIMARY KEY(shareTokenIdKey))")
                execSQL("INSERT INTO Share_identity_token_table VALUES ('old', 1, 1, 'card-a', 'account', 'qr-old', 'device')")
            }
            // Sets the file's user version, which the app's database reads to pick its migration
            // path.
            this.version = version
            close()
        }
    }

    @Test
    fun version1DatabaseMigratesWithItsSettingsAndGainsShareTokens() {
        writeOldDatabase(1)

        // The row written with a NULL value reads back as an empty string, not "null" as a null
        // getString would print.
        assertEquals(listOf("empty=", "theme=dark"), settingRows())
        // The share-token table exists after migrating a version 1 file and accepts rows.
        resolver.insert(token, tokenValues("t1", "card-a", dirty = true))
        assertEquals(listOf("t1=qr-t1"), tokenRows("shareTokenIsDirtyKey"))
    }

    @Test
    fun version2DatabaseMigratesWithItsSettingsAndShareTokens() {
        writeOldDatabase(2)

        assertEquals(listOf("empty=", "theme=dark"), settingRows())
        // The version 2 token row survives the migration and is still found by its identity.
        assertEquals(listOf("old=qr-old"), tokenRows("shareTokenIdentityIdKey", "card-a"))
        resolver.insert(settings, settingValues("lang", "en"))
        assertEquals(listOf("lang=en"), settingRows("lang"))
    }
}
