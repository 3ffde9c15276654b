package com.brivozo.app

/**
 * One protocol line: a kind, then tab-separated key=value fields, each
 * value escaped so it survives the trip.
 */
class Line private constructor(
    val kind: String,
    private val fields: Map<String, String>,
) {
    operator fun get(key: String): String? = fields[key]
    /**
     * An empty value counts as missing and yields the fallback.
     */
    fun text(key: String, fallback: String = ""): String = fields[key]?.takeIf { it.isNotEmpty() } ?: fallback
    fun number(key: String, fallback: Long = 0): Long = fields[key]?.toLongOrNull() ?: fallback
    /**
     * Only exactly "1" is true.
     */
    fun flag(key: String): Boolean = fields[key] == "1"
    val isError: Boolean get() = kind == "error"

    override fun toString() = "$kind $fields"

    companion object {
        fun of(line: String): Line {
            // The first tab-separated part is the kind; every later part is a field.
            val parts = line.split('\t')
            val fields = LinkedHashMap<String, String>()
            for (i in 1 until parts.size) {
                val at = parts[i].indexOf('=')
                // Splits at the first '=', so "a=b=c" gives a -> "b=c". Parts with no '=' or an
                // empty key are skipped, and a repeated key keeps the last value.
                if (at > 0) fields[parts[i].substring(0, at)] = unescape(parts[i].substring(at + 1))
            }
            // An empty line gives kind "" and no fields.
            return Line(parts.firstOrNull().orEmpty(), fields)
        }

        /**
         * Undoes the backslash escapes of a field value in a single pass;
         * unknown escapes and a trailing backslash are kept as they are.
         */
        fun unescape(value: String): String {
            if ('\\' !in value) return value
            val out = StringBuilder(value.length)
            var i = 0
            while (i < value.length) {
                val c = value[i]
                // A lone backslash at the end is copied as is.
                if (c != '\\' || i + 1 >= value.length) {
                    out.append(c)
                    i += 1
                    continue
                }
                when (value[i + 1]) {
                    '\\' -> out.append('\\')
                    't' -> out.append('\t')
                    'n' -> out.append('\n')
                    'r' -> out.append('\r')
                    else -> out.append('\\').append(value[i + 1])
                }
                // Skips the escape and the character after it, so backslash-backslash-n becomes
                // backslash-n and never a newline.
                i += 2
            }
            return out.toString()
        }
    }
}
