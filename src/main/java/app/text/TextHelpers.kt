/*
 * Stateless helpers that build strings by concatenation or StringBuilder, fill collections,
 * resolve a Koin dependency, save a preference and do small arithmetic; each is @JvmStatic so Java
 * callers can use it as a plain static method. Nothing is kept between calls. The append-and-get
 * helpers write into the caller's StringBuilder, so its content grows across calls and each
 * returned string holds everything appended so far. Null strings are never rejected: Kotlin's
 * String?.plus and StringBuilder.append both write them as the text "null".
 */
package app.text

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.Flags
import org.koin.core.instance.InstanceContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

object TextHelpers {
    /**
     * A null operand becomes "null", so concatTwo(null, "x") returns "nullx" rather than "x".
     */
    @JvmStatic fun concatTwo(a: String?, b: String?): String = a + b
    @JvmStatic fun concatThree(a: String?, b: String?, c: String?): String = a + b + c
    @JvmStatic fun concatInt(prefix: String?, value: Int): String = prefix + value
    @JvmStatic fun concatLong(prefix: String?, value: Long): String = prefix + value
    @JvmStatic fun concatIntText(prefix: String?, value: Int, suffix: String?): String = prefix + value + suffix
    @JvmStatic fun concatIntTextInt(prefix: String?, value1: Int, middle: String?, value2: Int): String = prefix + value1 + middle + value2
    @JvmStatic fun concatUri(prefix: String?, value: Uri?): String = prefix + value
    /**
     * The Char is appended as one character, so concatChar("a", 'b') is "ab" and not a character
     * code.
     */
    @JvmStatic fun concatChar(prefix: String?, value: Char): String = prefix + value
    @JvmStatic fun concatFragment(prefix: String?, value: Fragment?, suffix: String?): String = prefix + value + suffix
    /**
     * Class.toString puts the kind first, so String::class.java gives "aclass java.lang.String"
     * for prefix "a"; appendClassName and classNameToString use the bare name instead.
     */
    @JvmStatic fun concatClass(prefix: String?, value: Class<*>?): String = prefix + value
    @JvmStatic fun concatClassTextInt(prefix: String?, value1: Class<*>?, middle: String?, value2: Int): String = prefix + value1 + middle + value2

    @JvmStatic fun builderOf(prefix: String?): StringBuilder = StringBuilder().append(prefix)
    @JvmStatic fun builderOfChar(prefix: Char): StringBuilder = StringBuilder().append(prefix)
    @JvmStatic fun builderOfPair(a: String?, b: String?): StringBuilder = StringBuilder().append(a).append(b)
    @JvmStatic fun builderOfTriple(a: String?, b: String?, c: String?): StringBuilder = StringBuilder().append(a).append(b).append(c)
    @JvmStatic fun builderOfIntAndText(prefix: String?, value: Int, suffix: String?): StringBuilder = StringBuilder().append(prefix).append(value).append(suffix)
    /**
     * Returns a fresh Bundle holding only this one entry; a null value is stored under the key as
     * null.
     */
    @JvmStatic fun bundleOf(key: String?, value: String?): Bundle = Bundle().apply { putString(key, value) }

    /**
     * capacity only sizes the first buffer: longer content still fits because the builder grows,
     * but a negative capacity throws NegativeArraySizeException.
     */
    @JvmStatic fun buildWithCapacity(capacity: Int, first: String?, second: String?, third: String?, fourth: String?): StringBuilder =
        StringBuilder(capacity).append(first).append(second).append(third).append(fourth)
    @JvmStatic fun concatIntWithCapacity(capacity: Int, prefix: String?, value: Int): String =
        StringBuilder(capacity).append(prefix).append(value).toString()
    @JvmStatic fun concatIntTextIntWithCapacity(capacity: Int, prefix: String?, value1: Int, middle: String?, value2: Int): String =
        StringBuilder(capacity).append(prefix).append(value1).append(middle).append(value2).toString()
    @JvmStatic fun concatTwoWithCapacity(capacity: Int, a: String?, b: String?): String =
        StringBuilder(capacity).append(a).append(b).toString()
    @JvmStatic fun concatThreeWithCapacity(capacity: Int, a: String?, b: String?, c: String?): String =
        StringBuilder(capacity).append(a).append(b).append(c).toString()
    /**
     * Mutates the caller's builder and returns nothing; Class.name is the binary name, so a nested
     * class appears as Outer$Inner.
     */
    @JvmStatic fun appendClassName(clazz: Class<*>, builder: StringBuilder, suffix: String?) {
        builder.append(clazz.name)
        builder.append(suffix)
    }
    /**
     * Returns the builder's whole content, not just the new pieces: with a builder holding "x",
     * appending "a" and "b" returns "xab".
     */
    @JvmStatic fun appendTwoAndGet(builder: StringBuilder, first: String?, second: String?): String = builder.append(first).append(second).toString()
    @JvmStatic fun appendThreeAndGet(builder: StringBuilder, first: String?, second: String?, third: String?): String = builder.append(first).append(second).append(third).toString()
    @JvmStatic fun appendClassNameToString(clazz: Class<*>, builder: StringBuilder, suffix: String?): String = builder.append(clazz.name).append(suffix).toString()
    /**
     * The list is written through its toString, so listOf(1, 2) adds "[1, 2]", and a null list
     * adds "null".
     */
    @JvmStatic fun appendListAndGet(builder: StringBuilder, list: List<*>?, suffix: String?): String = builder.append(list).append(suffix).toString()
    @JvmStatic fun appendBooleanAndGet(builder: StringBuilder, value: Boolean, suffix: String?): String = builder.append(value).append(suffix).toString()

    @JvmStatic fun appendIntAndText(builder: StringBuilder, value: Int, suffix: String?): String = builder.append(value).append(suffix).toString()
    /**
     * Duplicates collapse: adding "a", "a", "b" and null grows the set by at most three entries.
     */
    @JvmStatic fun addFourToSet(set: HashSet<String?>, first: String?, second: String?, third: String?, fourth: String?) {
        set.add(first)
        set.add(second)
        set.add(third)
        set.add(fourth)
    }

    /**
     * Unlike addFourToSet, all four values are kept in argument order, duplicates and nulls
     * included.
     */
    @JvmStatic fun addFourToList(list: ArrayList<String?>, first: String?, second: String?, third: String?, fourth: String?) {
        list.add(first)
        list.add(second)
        list.add(third)
        list.add(fourth)
    }
    @JvmStatic fun classNameToString(clazz: Class<*>, builder: StringBuilder): String = builder.append(clazz.name).toString()

    /** Stores [listToSave] under [counter] and starts a new list of the given capacity holding [typeKey]. */
    @JvmStatic fun putAndCreateList(counter: Int, map: HashMap<Int, ArrayList<String?>?>, listToSave: ArrayList<String?>?, capacity: Int, typeKey: String?): ArrayList<String?> {
        // Any list already stored under counter is replaced; the returned list is separate from
        // listToSave, with typeKey as its only element, and a negative capacity throws
        // IllegalArgumentException.
        map[counter] = listToSave
        val list = ArrayList<String?>(capacity)
        list.add(typeKey)
        return list
    }

    /** Adds [types] to [list], stores [listToSave] under [counter] and returns a new empty list of the given capacity. */
    @JvmStatic fun addAndPutList(list: ArrayList<String?>, types: String?, counter: Int, dropdownChoices: HashMap<Int, ArrayList<String?>?>, listToSave: ArrayList<String?>?, keyStartCounter: Int): ArrayList<String?> {
        list.add(types)
        dropdownChoices[counter] = listToSave
        // keyStartCounter only sets the initial capacity, so the returned list is empty whatever
        // its value.
        return ArrayList(keyStartCounter)
    }

    /** Looks up an instance of [clazz] in the given scope. */
    @JvmStatic fun resolveDependency(
        koin: Scope,
        message: String?,
        context: InstanceContext,
        key: String?,
        clazz: Class<*>,
        qualifier: Qualifier?,
        defaultValue: (() -> DefinitionParameters)?
    ): Any? = koin.get(clazz.kotlin, qualifier, defaultValue)
    /**
     * A null a is turned into "null" first, so lengthPlus(null, 1) returns 5, not 1.
     */
    @JvmStatic fun lengthPlus(a: String?, b: Int): Int = a.toString().length + b

    /**
     * Returns this flag field's value as decoded from the packed integer key.
     */
    @JvmStatic fun requireBoolean(value: Flags.BooleanFlagField, key: Int, message: String?): Boolean = value.get(key)

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * failed disk write is not reported here.
     */
    @JvmStatic fun saveStringPreference(pref: SharedPreferences, key: String?, value: String?) = pref.edit().run {
        putString(key, value)
        apply()
    }

    /**
     * Multiplication runs before the integer division, which truncates toward zero: scaleInt(7, 3,
     * 2, 1) is 21 / 2 + 1 = 11. A large value * factor overflows Int and wraps.
     */
    @JvmStatic fun scaleInt(value: Int, factor: Int, divisor: Int, offset: Int): Int = value * factor / divisor + offset
    /**
     * Example: lerpScaled(5f, 1f, 2f, 3f) is (5 - 1) * 2 + 3 = 11.
     */
    @JvmStatic fun lerpScaled(value: Float, source: Float, end: Float, start: Float): Float = (value - source) * end + start
    @JvmStatic fun setViewVisibility(newA: TextView, newB: String?, newAError: TextView, newBError: String?, visibility: Int) {
        newA.visibility = visibility
    }
}
