/*
 * Checks whether text is a plain decimal number.
 */
package core.util.tools

object StringChecks {
    private val NUMBER = Regex("\\d+(\\.\\d+)?")

    /**
     * True only for a plain decimal number such as "170" or "65.5": no sign, exponent or spaces.
     */
    fun isNumber(s: String): Boolean {
        // matches needs the whole string to fit, so "5.", ".5" and the empty string fail. Here \d
        // matches only the ASCII digits 0 to 9.
        return NUMBER.matches(s)
    }
}
