package com.dordavel.channel.plugin.android.view.textview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.dordavel.channel.plugin.android.model.rest.File

/**
 * One row for a message's files: the name of the file shown, then how many others there are.
 */
class FileRowTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    /**
     * extraSize is the number of files in all, the shown one included: "menu.pdf +2" for three.
     */
    fun setFile(file: File?, extraSize: Int) {
        // A null file or name shows as empty text, so three files with no name show " +2".
        val name = file?.name.orEmpty()
        // An extraSize of 1, 0 or less shows just the name, with no count.
        text = if (extraSize > 1) "$name +${extraSize - 1}" else name
    }
}
