/*
 * Picks a drawable resource for a file name from its extension: the text after the last dot,
 * lowercased in the default locale. For example "Report.PDF" gives the pdf icon. A name with no
 * dot is looked up as a whole, and any key not listed gets the general icon.
 */
package app.card.binding

import androidx.annotation.DrawableRes
import app.card.ui.res.R
import java.util.Locale

class FileIconMapper {

    companion object {
        @JvmStatic
        @DrawableRes
        fun getIconRes(fileName: String): Int = when (fileName.split(".").last().lowercase(Locale.getDefault())) {
            "doc", "docx" -> R.drawable.ic_content_word
            "pdf" -> R.drawable.ic_content_pdf
            "jpg", "jpeg", "png", "bmp" -> R.drawable.ic_content_image
            "mp4", "mov" -> R.drawable.ic_content_videos
            "mp3" -> R.drawable.ic_content_sound
            "epub" -> R.drawable.ic_content_epub
            "zip" -> R.drawable.ic_content_zip
            "ppt", "pptx" -> R.drawable.ic_content_powerpoint
            "xls", "xlsx" -> R.drawable.ic_content_excel
            "csv" -> R.drawable.ic_content_csv
            "html", "htm" -> R.drawable.ic_content_html
            "xml" -> R.drawable.ic_content_xml
            "msg" -> R.drawable.ic_content_msg
            "eml" -> R.drawable.ic_content_eml
            "ics" -> R.drawable.ic_content_ics
            "ps" -> R.drawable.ic_content_photoshop
            else -> R.drawable.ic_content_general
        }
    }
}
