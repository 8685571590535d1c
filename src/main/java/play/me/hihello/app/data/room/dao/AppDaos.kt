package play.me.hihello.app.data.room.dao

import androidx.room.Dao

// The DAOs of AppDatabase. Nothing builds that database or calls a DAO member.

@Dao
interface CardDao

@Dao
interface ContactDao

@Dao
interface ExchangeTokenDao

@Dao
interface PublicTokenDao

@Dao
interface ShareTokenDao
