package play.me.hihello.app.db.entity

import android.content.ContentValues
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A share token of one identity, a row of Share_identity_token_table. The field names are the
 * column names; dirty tokens are the ones not yet sent to the server.
 */
@Entity(tableName = "Share_identity_token_table")
class ShareTokenEntity(
        @PrimaryKey val shareTokenIdKey: String,
        val shareTokenIsDirtyKey: Boolean,
        val shareTokenQRcodeKey: String,
        val shareTokenAccountIdKey: String,
        val shareTokenDeviceIdKey: String,
        val shareTokenIdentityIdKey: String,
        val shareTokenModelVersionKey: Int
) {
    companion object {
        /**
         * Reads a token from values keyed by its column names. A missing entry throws, since every
         * column is NOT NULL.
         */
        fun valueOf(values: ContentValues?): ShareTokenEntity {
            requireNotNull(values) { "No values for a share token" }
            return ShareTokenEntity(values.getAsString("shareTokenIdKey"), values.getAsBoolean("shareTokenIsDirtyKey"),
                    values.getAsString("shareTokenQRcodeKey"), values.getAsString("shareTokenAccountIdKey"),
                    values.getAsString("shareTokenDeviceIdKey"), values.getAsString("shareTokenIdentityIdKey"),
                    values.getAsInteger("shareTokenModelVersionKey"))
        }
    }
}
