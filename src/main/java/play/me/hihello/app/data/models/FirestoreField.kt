/*
 * Describes one stored field value and the integer and string codes that classify it. Each field
 * names its account and collection, a collection_type (IDENTITY 0 or CONTACT 1), a key for what
 * the field holds, a type for how value should be read, and string metadata. The nested
 * annotations are source-only lint checks that group the companion's codes.
 */
package play.me.hihello.app.data.models

import android.support.annotation.IntDef
import android.support.annotation.StringDef

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor. value is
 * always stored as a String, whatever type says.
 */
class FirestoreField(val account_id: String = "",
                     val collection_id: String = "",
                     val collection_type: Int = 0,
                     val key: Int = STRING,
                     val type: Int = 0,
                     val model_version: Int = 0,
                     val value: String = "",
                     val metadata: Map<String, String> = emptyMap()) : BaseFirestoreModel() {

    /**
     * Key codes do not follow declaration order (EMAIL is 1, ADDRESS is 2, FULLNAME is 8), so
     * compare against the named constants rather than relying on ordering.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(NAME, FULLNAME, CONTACT, EMAIL, TITLE, COMPANY, ADDRESS, PHONE, URL, PHOTO, NOTES)
    annotation class FieldKey

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(IDENTITY, CONTACT)
    annotation class FieldCollectionType

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(STRING, INTEGER, BOOLEAN, FLOAT, URI, DATE, DATETIME, TIMESTAMP)
    annotation class FieldType

    @Retention(AnnotationRetention.SOURCE)
    @Target(AnnotationTarget.VALUE_PARAMETER)
    @StringDef(value = [PERSONAL, WORK, FIRST, MIDDLE, LAST, PREFIX, SUFFIX,
        LINKEDIN, TWITTER, FACEBOOK, GITHUB, INSTAGRAM, SNAPCHAT])
    annotation class FieldAttributeType

    @Retention(AnnotationRetention.SOURCE)
    @IntDef(DATE_AND_OR_TIME)
    annotation class CardAttribute

    companion object {
        const val IDENTITY = 0
        const val CONTACT = 1

        const val NAME = 0
        const val FULLNAME = 8
        const val EMAIL = 1
        const val TITLE = 3
        const val COMPANY = 7
        const val ADDRESS = 2
        const val PHONE = 5
        const val URL = 4
        const val PHOTO = 6
        const val NOTES = 9
        /**
         * Shares 9 with NOTES, and COLOR shares 0 with NAME, so the integer alone cannot tell
         * these pairs apart.
         */
        const val HI_HELLO_STORAGE_REF = 9
        const val COLOR = 0

        const val STRING = 0
        const val INTEGER = 1
        const val BOOLEAN = 2
        const val FLOAT = 3
        const val URI = 4
        const val DATE = 5
        const val DATETIME = 6
        const val TIMESTAMP = 7
        const val DATE_AND_OR_TIME = 8

        const val HOME = "home"
        const val WORK = "work"

        const val PERSONAL = "personal"
        const val FIRST = "first"
        const val MIDDLE = "middle"
        const val LAST = "last"
        const val PREFIX = "prefix"
        const val SUFFIX = "suffix"

        const val LINKEDIN = "linkedin"
        const val TWITTER = "twitter"
        const val FACEBOOK = "facebook"
        const val GITHUB = "github"
        const val INSTAGRAM = "instagram"
        const val SNAPCHAT = "snapchat"
        const val WEBSITE = "website"
    }
}
