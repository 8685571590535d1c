/*
 * Declares the Room database base class, with one abstract getter per DAO (cards, contacts, and
 * exchange, public and share tokens) for a concrete subclass to implement.
 */
package play.me.hihello.app.data.room.database

import androidx.room.RoomDatabase
import play.me.hihello.app.data.room.dao.CardDao
import play.me.hihello.app.data.room.dao.ContactDao
import play.me.hihello.app.data.room.dao.ExchangeTokenDao
import play.me.hihello.app.data.room.dao.PublicTokenDao
import play.me.hihello.app.data.room.dao.ShareTokenDao

abstract class AppDatabase : RoomDatabase() {

    abstract fun getCardDao(): CardDao

    abstract fun getContactDao(): ContactDao

    abstract fun getExchangeTokenDao(): ExchangeTokenDao

    abstract fun getPublicTokenDao(): PublicTokenDao

    abstract fun getShareTokenDao(): ShareTokenDao
}
