package app.text

import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import kotlin.C.t.b.V.e.q
import kotlin.C.t.b.V.e.z.b
import kotlin.C.t.b.V.m.j0.g_2
import kotlin.C.t.b.V.m.j0.j_2
import l.d.a.x.e_2
import l.d.a.x.i_2

object TextHelpers {
    /**
     * Nullable strings render as the text "null", so concatTwo(null, "x") gives "nullx".
     */
    fun concatTwo(a: String?, b: String?): String = a + b
    fun concatThree(a: String?, b: String?, c: String?): String = a + b + c
    fun concatInt(prefix: String?, value: Int): String = prefix + value
    fun concatLong(prefix: String?, value: Long): String = prefix + value
    fun concatIntText(prefix: String?, value: Int, suffix: String?): String = prefix + value + suffix
    fun concatIntTextInt(prefix: String?, value1: Int, middle: String?, value2: Int): String = prefix + value1 + middle + value2
    fun concatUri(prefix: String?, value: Uri?): String = prefix + value
    fun concatChar(prefix: String?, value: Char): String = prefix + value
    fun concatFragment(prefix: String?, value: Fragment?, suffix: String?): String = prefix + value + suffix
    fun concatClass(prefix: String?, value: Class<*>?): String = prefix + value
    fun concatClassTextInt(prefix: String?, value1: Class<*>?, middle: String?, value2: Int): String = prefix + value1 + middle + value2

    fun builderOf(prefix: String?): StringBuilder = StringBuilder().append(prefix)
    fun builderOfChar(prefix: Char): StringBuilder = StringBuilder().append(prefix)
    fun builderOfPair(a: String?, b: String?): StringBuilder = StringBuilder().append(a).append(b)
    fun builderOfTriple(a: String?, b: String?, c: String?): StringBuilder = StringBuilder().append(a).append(b).append(c)
    fun builderOfIntAndText(prefix: String?, value: Int, suffix: String?): StringBuilder = StringBuilder().append(prefix).append(value).append(suffix)
    fun builderOfString(key: String?, value: String?): Bundle = Bundle().apply { putString(key, value) }

    fun concatLibraryValue(prefix: String?, value: i_2?): String = prefix + value
    fun appendLibraryClassName(value: e_2, builder: StringBuilder): String = builder.append(value.javaClass.name).toString()
    fun builderWithKotlinType(start: String?, value: g_2?, end: String?): StringBuilder = StringBuilder().append(start).append(value).append(end)
    fun builderWithKotlinValue(start: String?, value: j_2?, end: String?): StringBuilder = StringBuilder().append(start).append(value).append(end)
    fun builderWithLibraryValue(start: String?, value: e_2?, end: String?): StringBuilder = StringBuilder().append(start).append(value).append(end)
    /**
     * Appends the KClass toString form, not the plain Class.name that appendLibraryClassName uses.
     */
    fun appendKotlinClassName(value: g_2, builder: StringBuilder): String = builder.append(value::class).toString()
    fun appendKotlinValueClassName(value: j_2, builder: StringBuilder): String = builder.append(value::class).toString()
    /**
     * Capacity only presizes the buffer, so longer content still fits. A negative capacity throws
     * NegativeArraySizeException.
     */
    fun buildWithCapacity(capacity: Int, first: String?, second: String?, third: String?, fourth: String?): StringBuilder =
        StringBuilder(capacity).append(first).append(second).append(third).append(fourth)
    fun concatIntWithCapacity(capacity: Int, prefix: String?, value: Int): String =
        StringBuilder(capacity).append(prefix).append(value).toString()
    fun concatIntTextIntWithCapacity(capacity: Int, prefix: String?, value1: Int, middle: String?, value2: Int): String =
        StringBuilder(capacity).append(prefix).append(value1).append(middle).append(value2).toString()
    fun concatTwoWithCapacity(capacity: Int, a: String?, b: String?): String =
        StringBuilder(capacity).append(a).append(b).toString()
    fun concatThreeWithCapacity(capacity: Int, a: String?, b: String?, c: String?): String =
        StringBuilder(capacity).append(a).append(b).append(c).toString()
    fun appendClassName(clazz: Class<*>, builder: StringBuilder, suffix: String?) {
        builder.append(clazz.name)
        builder.append(suffix)
    }
    fun appendTwoAndGet(builder: StringBuilder, first: String?, second: String?): String = builder.append(first).append(second).toString()
    fun appendThreeAndGet(builder: StringBuilder, first: String?, second: String?, third: String?): String = builder.append(first).append(second).append(third).toString()
    fun appendClassNameToString(clazz: Class<*>, builder: StringBuilder, suffix: String?): String = builder.append(clazz.name).append(suffix).toString()
    /**
     * The list is appended through its toString, for example "[a, b]", or "null" when absent.
     */
    fun appendListAndGet(builder: StringBuilder, list: List<*>?, suffix: String?): String = builder.append(list).append(suffix).toString()
    fun appendBooleanAndGet(builder: StringBuilder, value: Boolean, suffix: String?): String = builder.append(value).append(suffix).toString()

    fun appendIntAndText(builder: StringBuilder, value: Int, suffix: String?): String = builder.append(value).append(suffix).toString()
    /**
     * The set drops duplicates, so it may grow by fewer than four entries. Repeated nulls count as
     * one.
     */
    fun addFourToSet(set: HashSet<String?>, first: String?, second: String?, third: String?, fourth: String?) {
        set.add(first)
        set.add(second)
        set.add(third)
        set.add(fourth)
    }

    /**
     * Unlike the set version, the list keeps duplicates, nulls and insertion order.
     */
    fun addFourToList(list: ArrayList<String?>, first: String?, second: String?, third: String?, fourth: String?) {
        list.add(first)
        list.add(second)
        list.add(third)
        list.add(fourth)
    }
    fun classNameToString(clazz: Class<*>, builder: StringBuilder): String = builder.append(clazz.name).toString()

    /** Stores [listToSave] under [counter] and starts a new list of the given capacity holding [typeKey]. */
    fun putAndCreateList(counter: Int, map: HashMap<Int, ArrayList<String?>?>, listToSave: ArrayList<String?>?, capacity: Int, typeKey: String?): ArrayList<String?> {
        // Any list already stored under counter is replaced.
        map[counter] = listToSave
        val list = ArrayList<String?>(capacity)
        list.add(typeKey)
        return list
    }

    /** Adds [types] to [list], stores [listToSave] under [counter] and returns a new empty list of the given capacity. */
    fun addAndPutList(list: ArrayList<String?>, types: String?, counter: Int, dropdownChoices: HashMap<Int, ArrayList<String?>?>, listToSave: ArrayList<String?>?, keyStartCounter: Int): ArrayList<String?> {
        list.add(types)
        dropdownChoices[counter] = listToSave
        // The capacity is only initial, so the returned list is empty. A negative keyStartCounter
        // throws IllegalArgumentException.
        return ArrayList(keyStartCounter)
    }

    /** Looks up an instance of [clazz] in the given scope. */
    fun resolveDependency(
        koin: l.b.b.l.a,
        message: String?,
        context: l.b.b.i.a,
        key: String?,
        clazz: Class<*>,
        qualifier: l.b.b.j.a?,
        defaultValue: kotlin.y.b.a<*>?
    ): Any? = koin.e(clazz.kotlin, qualifier, defaultValue)
    /**
     * A null string adds the length of "null", so lengthPlus(null, 2) is 6.
     */
    fun lengthPlus(a: String?, b: Int): Int = a.toString().length + b

    fun mergeProtos(dest: q, src: q): q = q.o0(dest).run {
        k(src)
        p()
    }

    fun requireBoolean(value: b.b_2, key: Int, message: String?): Boolean = value.d(key)

    /**
     * Passing a null value removes the key. apply() updates memory at once, writes to disk
     * asynchronously and reports no success result.
     */
    fun saveStringPreference(pref: SharedPreferences, key: String?, value: String?) = pref.edit().run {
        putString(key, value)
        apply()
    }

    /**
     * Integer division truncates before the offset is added, so scaleInt(7, 3, 2, 1) is 21 / 2 + 1
     * = 11. value * factor wraps on Int overflow before the division.
     */
    fun scaleInt(value: Int, factor: Int, divisor: Int, offset: Int): Int = value * factor / divisor + offset
    /**
     * Shifts by source, scales by end, then offsets by start, so lerpScaled(5f, 2f, 3f, 1f) is 3 *
     * 3 + 1 = 10.
     */
    fun lerpScaled(value: Float, source: Float, end: Float, start: Float): Float = (value - source) * end + start
    fun setViewVisibility(newA: TextView, newB: String?, newAError: TextView, newBError: String?, visibility: Int) {
        newA.visibility = visibility
    }
}
