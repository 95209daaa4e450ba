package se.synenia.media.reader.mvi

import se.synenia.media.reader.fragment.BaseFragment

/**
 * A screen that draws its view model's state and acts on its side effects.
 */
abstract class MviFragment<S : Any, SE : Any> : BaseFragment() {
    abstract fun render(state: S)

    abstract fun handleSideEffect(sideEffect: SE)
}
