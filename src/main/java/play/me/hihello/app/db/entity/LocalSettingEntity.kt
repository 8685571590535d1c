package play.me.hihello.app.db.entity

import android.content.ContentValues
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One named local setting, a row of Local_Setting_Table.
 */
@Entity(tableName = "Local_Setting_Table", indices = [Index("name")])
class LocalSettingEntity(@PrimaryKey val name: String, val value: String) {

    /**
     * Reads a setting from the "name" and "value" entries that a caller of the provider sends.
     * A missing entry throws, since both columns are NOT NULL.
     */
    object LocalSettingEntityMapper {
        fun from(values: ContentValues): LocalSettingEntity {
            return LocalSettingEntity(values.getAsString("name"), values.getAsString("value"))
        }
    }
}
