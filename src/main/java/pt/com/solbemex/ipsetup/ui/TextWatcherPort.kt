package pt.com.solbemex.ipsetup.ui

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Marks its field with an error while the text is not a port number (1 to 65535), and clears the
 * error (null) once it is.
 */
class TextWatcherPort(private val editText: EditText) : TextWatcher {

    override fun afterTextChanged(s: Editable) {
        val text = s.toString()
        val isPort = text.matches(Regex("[0-9]{1,5}")) && text.toInt() in 1..65535
        editText.error = if (isPort) null else "Not a port (1 to 65535)"
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
}
