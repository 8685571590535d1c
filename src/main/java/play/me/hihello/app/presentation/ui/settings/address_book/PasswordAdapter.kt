/*
 * Shows app passwords as single-TextView rows inflated from app_password_row, each giving the
 * label and, on a second line, the date added in the device's short date format. The list and the
 * click listener can both be swapped after construction. setPasswords only replaces the list
 * reference, so rows change once the adapter is notified or rebound.
 */
package play.me.hihello.app.presentation.ui.settings.address_book

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import play.me.hihello.app.R
import play.me.hihello.app.data.models.AccountAppPassword

/** The app-password rows: label and date added; a tap hands the password to the click listener. */
class PasswordAdapter(private var passwords: List<AccountAppPassword>) : RecyclerView.Adapter<PasswordAdapter.Row>() {

    class Row(val text: TextView) : RecyclerView.ViewHolder(text)

    private var onClick: (AccountAppPassword) -> Unit = {}

    fun setPasswords(passwords: List<AccountAppPassword>) {
        this.passwords = passwords
    }

    fun setOnPasswordClickListener(listener: (AccountAppPassword) -> Unit) {
        onClick = listener
    }

    override fun getItemCount() = passwords.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(LayoutInflater.from(parent.context).inflate(R.layout.app_password_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: Row, position: Int) {
        val password = passwords[position]
        holder.text.text = password.label + "\n" + DateFormat.getDateFormat(holder.text.context).format(password.added_at)
        // onClick is read at tap time, so a listener set later also applies to rows already bound.
        holder.text.setOnClickListener { onClick(password) }
    }
}
