package pt.com.solbemex.ipsetup.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Marks its field with an error while the text is not a dotted IPv4 address (four numbers, each
 * 0 to 255), and clears the error (null) once it is.
 */
class TextWatcherIPAddress(private val editText: EditText) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        val parts = s.toString().split(".")
        val isAddress = parts.size == 4 && parts.all { it.matches(Regex("[0-9]{1,3}")) && it.toInt() <= 255 }
        editText.error = if (isAddress) null else "Not an IPv4 address"
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
