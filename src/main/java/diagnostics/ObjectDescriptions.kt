/*
 * Gives a class name plus JSON fields for error reports; when serialization throws, the object's
 * toString is used in place of the fields.
 */
package diagnostics

import serialization.JsonSerializer

object ObjectDescriptions {
    /** A description of [obj] for error reports: its class and its fields as JSON. */
    fun describe(obj: Any?): String {
        if (obj == null) return "null"
        val fields = runCatching { JsonSerializer.toJson(obj) }.getOrElse { obj.toString() }
        return "${obj.javaClass.name} $fields"
    }
}
