/*
 * Keeps the server's content guide in one replaying subject and the chosen edition's id in shared
 * preferences. Reading contentGuideObservable starts a load when nothing is held or the last load
 * failed. load emits Loading, then Success or Error from a request on the io scheduler.
 * setCurrentEdition re-emits the held state, so subscribers recompute currentEdition.
 */
package flipboard.service

import flipboard.model.ConfigContentGuide
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import rx.CoreActionState

/** The content guide from the server and the edition the user reads. */
object EditionService {
    const val PREF_EDITION = "pref_key_content_guide_edition"

    /**
     * A BehaviorSubject, so each new subscriber gets the latest state at once.
     */
    private val state = BehaviorSubject.create<CoreActionState<ConfigContentGuide>>()

    /** The content guide's state; it is loaded from the server on first use. */
    val contentGuideObservable: Observable<CoreActionState<ConfigContentGuide>>
        get() {
            // Loading and Success are not reloaded, so repeated reads while a request runs start
            // no second one.
            if (!state.hasValue() || state.value is CoreActionState.Error) load()
            return state
        }

    val editions: List<ConfigContentGuide.Edition>
        get() = ((state.value as? CoreActionState.Success)?.value?.editions).orEmpty()

    /** The edition picked by the user, else the guide's first; null until the guide is loaded. */
    val currentEdition: ConfigContentGuide.Edition?
        get() {
            val id = SharedPreferencesProvider.sharedPreferences.getString(PREF_EDITION, null)
            // A saved id missing from the guide falls back to its first edition.
            return editions.firstOrNull { it.id == id } ?: editions.firstOrNull()
        }

    fun setCurrentEdition(edition: ConfigContentGuide.Edition) {
        SharedPreferencesProvider.sharedPreferences.edit().putString(PREF_EDITION, edition.id).apply()
        state.value?.let { state.onNext(it) }
    }

    private fun load() {
        state.onNext(CoreActionState.Loading)
        FlipboardManager.instance.flapClient.api.getContentGuideConfig()
                .subscribeOn(Schedulers.io())
                .subscribe({ state.onNext(CoreActionState.Success(it)) }, { state.onNext(CoreActionState.Error(it)) })
    }
}
