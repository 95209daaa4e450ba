package se.synenia.media.reader.mvi

import android.app.Application
import org.orbitmvi.orbit.ContainerHost
import se.synenia.media.reader.utils.AutoDisposeViewModel
import timber.log.Timber

/**
 * The view model of a screen: the user's actions in, a state and one-off side effects out (orbit's
 * container); an AutoDispose scope until cleared.
 */
abstract class MviViewModel<S : Any, SE : Any, A : Any>(application: Application) :
    AutoDisposeViewModel(application), ContainerHost<S, SE> {
    abstract val logTag: String

    abstract fun onAction(action: A)

    fun postAction(action: A) {
        Timber.tag(logTag).d("%s", action)
        onAction(action)
    }
}
