/*
 * Classifies text as kind 1 when TextRules deems it simple, otherwise 2.
 */
package app.location

import text.TextRules

object TextKindDetector {

    fun detectKind(text: String): Int {
        return if (TextRules.isSimple(text)) 1 else 2
    }
}
