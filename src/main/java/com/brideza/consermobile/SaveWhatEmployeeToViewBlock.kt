package com.brideza.consermobile

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

internal suspend fun saveWhatEmployeeToViewBlock(context: Context, viewEmployee: Ref.ObjectRef<*>, viewWhat: ViewWhatService, employeeID: String, employeeDisplayName: String, scope: CoroutineScope, retVal: Ref.BooleanRef) {

    // Element must hold a ViewEmployee, or the cast throws ClassCastException.
    ConSerDatabase.getDatabase(context, scope).viewEmployeeDao().insert(viewEmployee.element as ViewEmployee)
}
