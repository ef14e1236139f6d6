/*
 * Bundles a group-creation callback with its candidate app and a name state as a no-argument
 * function.
 */
package com.ralledor.reality.ui

import androidx.compose.runtime.MutableState
import com.ralledor.reality.objects.App3DObject

internal class CreateGroupAction(
    private val onCreateGroup: (String, App3DObject) -> Unit,
    private val candidate: App3DObject,
    private val groupName: MutableState<String>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The name is read at call time, and an empty name falls back to "Group".
        onCreateGroup(groupName.value.ifEmpty { "Group" }, candidate)
    }
}
