package play.me.hihello.app.data.room.database

import androidx.room.RoomDatabase
import common.core.app.base.data.db.dao.CardDao
import common.core.app.base.data.db.dao.ContactDao
import common.core.app.base.data.db.dao.ExchangeTokenDao
import common.core.app.base.data.db.dao.PublicTokenDao
import common.core.app.base.data.db.dao.ShareTokenDao

/**
 * Room generates the body of each abstract DAO getter below.
 */
abstract class AppDatabase : RoomDatabase() {

    abstract fun getCardDao(): CardDao

    abstract fun getContactDao(): ContactDao

    abstract fun getExchangeTokenDao(): ExchangeTokenDao

    abstract fun getPublicTokenDao(): PublicTokenDao

    abstract fun getShareTokenDao(): ShareTokenDao
}
