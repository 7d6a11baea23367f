/*
 * A fixed warning dialog with a title, a message and a single OK button.
 */
package core.ui.dialog

import android.app.Activity

import androidx.appcompat.app.AlertDialog

/**
 * Tells that the waist and weight give a negative body fat, so the formula does not apply.
 */
class ConditionAlertDialog(activity: Activity) : AlertDialog(activity) {
    init {
        setTitle("条件不符")
        setMessage("输入的腰围和体重不符合体脂计算公式，请检查后重新输入")
        // The handler can be empty because AlertDialog closes itself after any of its buttons is
        // tapped.
        setButton(BUTTON_POSITIVE, "确定") { _, _ -> }
    }
}
