/*
 * Mirrors the latest value a flow emits so callers can read it synchronously; collection is
 * launched in the given scope at construction.
 */
package com.cydario.shared.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class LatestFlowValueHolder<T>(scope: CoroutineScope,
                               flow: Flow<T>,
                               initialValue: T) {

    private val _stateFlow: MutableStateFlow<T> = MutableStateFlow(initialValue)

    init {
        scope.launch {
            flow.collect { newValue ->
                updateValue(value = newValue)
            }
        }
    }

    /**
     * Returns initialValue until the flow's first emission arrives.
     */
    fun getValue(): T {
        return _stateFlow.value
    }

    private fun updateValue(value: T) {
        _stateFlow.value = value
    }

}
