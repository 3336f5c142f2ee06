/*
 * Wraps one shared Gson that skips every View and every Context, whether met as a field's declared
 * type or as a class. toJson writes any value with it, and fromJson turns a parse failure into
 * null instead of an exception.
 */
package serialization

import android.content.Context
import android.view.View
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

/**
 * The app's JSON form of its model objects (Gson). Views and contexts that model objects may hold
 * are left out, so any model object can be written, e.g. for a crash report.
 */
object JsonSerializer {
    private val gson: Gson = GsonBuilder()
        .setExclusionStrategies(object : ExclusionStrategy {
            override fun shouldSkipField(f: FieldAttributes): Boolean = shouldSkipClass(f.declaredClass)
            override fun shouldSkipClass(clazz: Class<*>): Boolean =
                View::class.java.isAssignableFrom(clazz) || Context::class.java.isAssignableFrom(clazz)
        })
        .create()

    @JvmStatic
    fun toJson(value: Any?): String = gson.toJson(value)

    /** The object read from json, or null when json is not a valid form of the class. */
    @JvmStatic
    fun <T> fromJson(json: String, type: Class<T>): T? = try {
        // Gson returns null for empty input. A type mismatch raises JsonSyntaxException, which is
        // a subclass of JsonParseException, so it also yields null.
        gson.fromJson(json, type)
    } catch (e: JsonParseException) {
        null
    }
}
