package functions

/** RxJava's Consumer under the name the settings use. */
typealias Consumer<T> = io.reactivex.rxjava3.functions.Consumer<T>
