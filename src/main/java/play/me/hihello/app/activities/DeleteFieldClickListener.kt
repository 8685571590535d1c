/*
 * On confirm, reads field_id from the bundle and does nothing if it is absent. Ids starting with
 * "localPrefix" are only posted on the bus as a DeleteLocalFieldEvent. Any other id is deleted
 * through the identity repository with the profile key and field type.
 */
package play.me.hihello.app.activities

import android.content.DialogInterface
import android.os.Bundle
import play.me.hihello.app.data.ServiceLocator
import play.me.hihello.app.model.DeleteLocalFieldEvent

internal class DeleteFieldClickListener(val bundle: Bundle) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val fieldId = bundle.getString("field_id")
        fieldId?.let {
            if (!it.startsWith("localPrefix")) {
                ServiceLocator.instance().identityRepository().deleteField(
                        fieldId,
                        bundle.getString("profile_key"),
                        bundle.getString("field_type"))
            } else {
                ServiceLocator.instance().bus().post(DeleteLocalFieldEvent(it))
            }
        }
    }
}
