/*
 * Wraps a file picked for a contact-form message. It keeps the URI text it came from plus a
 * DocumentFile, and derives a display name, a parsed Uri and image or video flags whenever they
 * are read. The flags come from checking that name against the extension tables in the companion
 * object. Nothing is cached, so each getter repeats its work on every read.
 */
package com.melvinia.beacon.contactform.config

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.melvinia.beacon.internal.presentation.extensions.isExtensionValid
import com.melvinia.beacon.internal.presentation.extensions.nameWithExtension

/**
 * originalUri stays as text and is parsed only when uri is read; the DocumentFile is the sole
 * source of the name.
 */
data class Attachment(
    val originalUri: String,
    val documentFileCompat: DocumentFile
) {

    /**
     * Recomputed on each read through nameWithExtension; isImage and isVideo both read it, so each
     * check repeats this lookup.
     */
    val name: String
        get() = documentFileCompat.nameWithExtension()

    /**
     * A new Uri is parsed on every access instead of being stored, so the class itself holds only
     * the string form.
     */
    val uri: Uri
        get() = Uri.parse(originalUri)

    /**
     * Delegates to isExtensionValid with IMAGE_EXTENSIONS; the image and video tables share no
     * entry, so a name cannot be both image and video.
     */
    val isImage: Boolean
        get() = name.isExtensionValid(IMAGE_EXTENSIONS)

    /**
     * Same check against VIDEO_EXTENSIONS; that table lists gif and ogg, so a name such as
     * clip.gif is handed to isExtensionValid as a video candidate.
     */
    val isVideo: Boolean
        get() = name.isExtensionValid(VIDEO_EXTENSIONS)

    /**
     * Extension tables grouped by file kind, written in lower case without a leading dot; the
     * getters above read the image and video tables.
     */
    companion object {
        private const val EXTENSION_XLS = "xls"
        private const val EXTENSION_XLSM = "xlsm"
        private const val EXTENSION_XLSX = "xlsx"

        private val EXCEL_EXTENSIONS = listOf(EXTENSION_XLS, EXTENSION_XLSM, EXTENSION_XLSX)

        private const val EXTENSION_PDF = "pdf"

        private val PDF_EXTENSIONS = listOf(EXTENSION_PDF)

        // Still-image extensions tested by isImage; jpeg and jpg are listed separately, so each
        // spelling must appear here to be recognised.
        private val IMAGE_EXTENSIONS = listOf(
            "png",
            "jpeg",
            "jpg",
            "bmp"
        )

        // Extensions tested by isVideo; eleven entries, including gif and ogg.
        private val VIDEO_EXTENSIONS = listOf(
            "flv",
            "mov",
            "ogg",
            "ogv",
            "gif",
            "avi",
            "wmv",
            "mp4",
            "mpg",
            "mpeg",
            "3gp"
        )

        private const val EXTENSION_ASP = "asp"
        private const val EXTENSION_ASPX = "aspx"
        private const val EXTENSION_AXD = "axd"
        private const val EXTENSION_ASX = "asx"
        private const val EXTENSION_ASMX = "asmx"
        private const val EXTENSION_ASHX = "ashx"
        private const val EXTENSION_CCC = "c"
        private const val EXTENSION_CPP = "cpp"
        private const val EXTENSION_CSS = "css"
        private const val EXTENSION_CFM = "cfm"
        private const val EXTENSION_YAWS = "yaws"
        private const val EXTENSION_SWF = "swf"
        private const val EXTENSION_HHH = "h"
        private const val EXTENSION_HTML = "html"
        private const val EXTENSION_HTMLL = "htm"
        private const val EXTENSION_XHTML = "xhtml"
        private const val EXTENSION_JHTML = "jhtml"
        private const val EXTENSION_JSP = "jsp"
        private const val EXTENSION_Jspx = "jspx"
        private const val EXTENSION_WSS = "wss"
        private const val EXTENSION_DO = "do"
        private const val EXTENSION_ACTION = "action"
        private const val EXTENSION_JS = "js"
        private const val EXTENSION_PL = "pl"
        private const val EXTENSION_PHP1 = "php"
        private const val EXTENSION_PHP2 = "php4"
        private const val EXTENSION_PHP3 = "php4"
        private const val EXTENSION_PHP4 = "phtml"
        private const val EXTENSION_PY = "py"
        private const val EXTENSION_RB = "rb"
        private const val EXTENSION_RHTML = "rhtml"
        private const val EXTENSION_SHTML = "shtml"
        private const val EXTENSION_XML = "xml"
        private const val EXTENSION_RSS = "rss"
        private const val EXTENSION_SVG = "svg"
        private const val EXTENSION_CGI = "cgi"
        private const val EXTENSION_DLL = "dll"
        private const val EXTENSION_SH = "sh"
        private const val EXTENSION_SWIFT = "swift"
        private const val EXTENSION_VISUAL_BASIC = "vb"
        private const val EXTENSION_C_SHARP = "cs"
        private const val EXTENSION_CLASS = "class"
        private const val EXTENSION_KAVA = "kava"

        // Gathers every source, script, markup and module constant declared just above into one
        // table; an extension added above is not included until it is also listed here.
        private val CODE_EXTENSIONS = listOf(
            EXTENSION_ASP, EXTENSION_ASPX, EXTENSION_AXD, EXTENSION_ASX, EXTENSION_ASMX, EXTENSION_ASHX,
            EXTENSION_CCC, EXTENSION_CPP, EXTENSION_CSS, EXTENSION_CFM, EXTENSION_YAWS, EXTENSION_SWF,
            EXTENSION_HHH, EXTENSION_HTML, EXTENSION_HTMLL, EXTENSION_XHTML, EXTENSION_JHTML, EXTENSION_JSP,
            EXTENSION_Jspx, EXTENSION_WSS, EXTENSION_DO, EXTENSION_ACTION, EXTENSION_JS, EXTENSION_PL,
            EXTENSION_PHP1, EXTENSION_PHP2, EXTENSION_PHP3, EXTENSION_PHP4, EXTENSION_PY, EXTENSION_RB,
            EXTENSION_RHTML, EXTENSION_SHTML, EXTENSION_XML, EXTENSION_RSS, EXTENSION_SVG, EXTENSION_CGI,
            EXTENSION_DLL, EXTENSION_SH, EXTENSION_SWIFT, EXTENSION_VISUAL_BASIC, EXTENSION_C_SHARP,
            EXTENSION_CLASS, EXTENSION_KAVA
        )

        private const val EXTENSION_AIF = "aif"
        private const val EXTENSION_CDA = "cda"
        private const val EXTENSION_MIDDLE1 = "mid"
        private const val EXTENSION_MIDDLE2 = "midi"
        private const val EXTENSION_MP3 = "mp3"
        private const val EXTENSION_MPA = "mpa"
        private const val EXTENSION_OGGG = "ogg"
        private const val EXTENSION_WAV = "wav"
        private const val EXTENSION_WMA = "wma"
        private const val EXTENSION_WPL = "wpl"

        // ogg reaches this table through its own constant with the same text as the video entry,
        // so the two tables share that extension.
        private val AUDIO_EXTENSIONS = listOf(
            EXTENSION_AIF, EXTENSION_CDA, EXTENSION_MIDDLE1, EXTENSION_MIDDLE2, EXTENSION_MP3,
            EXTENSION_MPA, EXTENSION_OGGG, EXTENSION_WAV, EXTENSION_WMA, EXTENSION_WPL
        )

        private const val EXTENSION_ZIP = "zip"
        private const val EXTENSION_TGZ = "tgz"
        private const val EXTENSION_7Z = "7z"
        private const val EXTENSION_RAR = "rar"

        // Archive extensions; the table order differs from the declaration order, and order does
        // not matter for a membership test.
        private val ARCHIVE_EXTENSIONS = listOf(EXTENSION_ZIP, EXTENSION_TGZ, EXTENSION_RAR, EXTENSION_7Z)

        private const val EXTENSION_DOC = "doc"
        private const val EXTENSION_DOCX = "docx"

        private val WORD_EXTENSIONS = listOf(EXTENSION_DOC, EXTENSION_DOCX)

        private const val EXTENSION_TXT = "txt"

        private val TEXT_EXTENSIONS = listOf(EXTENSION_TXT)

        private const val EXTENSION_PPT = "ppt"
        private const val EXTENSION_PPTX = "pptx"

        private val POWERPOINT_EXTENSIONS = listOf(EXTENSION_PPT, EXTENSION_PPTX)
    }
}
