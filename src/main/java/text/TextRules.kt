package text

object TextRules {
    /**
     * True when every character is printable ASCII.
     */
    fun isSimple(text: String): Boolean = text.all { it in ' '..'~' }
}
