/*
 * Small general helpers: a scoped resource runner, iteration over a generator until it yields
 * null, equality-gated blocks, null checks, and validators that either return a value or call a
 * raise block typed Nothing.
 */
package app.codec

/**
 * Opens a fresh scope, passes it to code, and closes everything registered there, whether code
 * returns or throws.
 */
fun <T> use(code: (CloseableScope) -> T): T =
    CloseableScope().use(code)

/**
 * Calls generator repeatedly and hands each result to block, stopping at the first null.
 */
inline fun <T : Any> forEachGenerated(
    crossinline generator: () -> T?,
    block: (T) -> Unit,
) = generateSequence { generator() }.forEach(block)

/**
 * The unchecked cast relies only on equality to give the receiver type U.
 */
@Suppress("UNCHECKED_CAST")
inline fun <T, U : T> T.ifEqual(value: U, block: (U) -> Unit) {
    if (this == value) block(this as U)
}

inline fun <T, U : T> T.ifNotEqual(value: U, block: (T) -> Unit) {
    if (this != value) block(this)
}

fun Any?.isNotNull() = (this != null)

fun Any?.isNull() = (this == null)

fun <T> T.containsIn(vararg data: T) =
    data.contains(this)

inline fun <reified T : Any> simpleNameOfAny(): String =
    T::class.java.simpleName ?: StringDecoder.decodeStringExtended("", 'b', '\u0003', '\u0001')

fun Any.simpleClassName() =
    this.javaClass.simpleName ?: StringDecoder.decodeStringExtended("", '\'', '\u00d6', '\u0003')

fun <T> T.singletonIterable(): Iterable<T> {
    return listOf(this)
}

fun CharSequence?.isNullOrEmpty(): Boolean {
    return (this == null || this.isEmpty())
}

/**
 * A null value or a failed predicate reaches raiseBlock, which must throw because it returns
 * Nothing.
 */
inline fun <T : Any> requireValid(
    value: T?,
    predicate: (T) -> Boolean = { true },
    raiseBlock: () -> Nothing,
): T = if (value != null && predicate(value)) value else raiseBlock()

inline fun <T, U : Any> pairIfValid(
    value1: T?,
    value2: U?,
    predicate: (T, U) -> Boolean = { _, _ -> true },
    raiseBlock: () -> Nothing,
): Pair<T, U> =
    if (value1 != null && value2 != null && predicate(value1, value2)) {
        value1 to value2
    } else raiseBlock()
inline fun <T : Any> T?.requireNotNullOr(
    predicate: (T) -> Boolean = { true },
    raiseBlock: () -> Nothing,
): T = if (this != null && predicate(this)) this else raiseBlock()

inline fun Boolean.trueOrElse(raiseBlock: () -> Nothing): Boolean =
    if (this) this else raiseBlock()
inline fun (() -> Boolean).booleanOrElse(raiseBlock: () -> Nothing): Boolean {
    val value = this()

    return if (value) value else raiseBlock()
}
/**
 * A Boolean receiver is checked before the type test, so false always raises, even when T is
 * Boolean.
 */
@Suppress("UNCHECKED_CAST")
inline fun <reified T> T.castOrElse(raiseBlock: () -> Nothing): T {
    return when (this) {
        is Boolean -> this.trueOrElse(raiseBlock) as T
        is T -> this
        else -> raiseBlock()
    }
}
