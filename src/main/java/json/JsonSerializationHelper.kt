/*
 * Converts values to and from JSON with Gson, where a generic target is passed as a type captured
 * by subclassing a descriptor.
 */
package json

import com.google.gson.Gson
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/** Captures a generic type (e.g. `MutableList<String>`) through an anonymous subclass. */
abstract class TypeDescriptor<T> {
    /**
     * Works only from a direct subclass with a concrete type argument; otherwise the superclass is
     * not parameterized and the cast throws.
     */
    val type: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]
}

/** Converts values to and from JSON text. */
object JsonSerializationHelper {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun <T> fromJson(json: String, type: TypeDescriptor<T>): T = gson.fromJson(json, type.type)
}
