/*
 * Drives the BMI, BMR and height calculator screens under Robolectric. Each test types into
 * fields, clicks through the TestSupport helpers and reads back the figures, toasts and dialogs
 * shown. Tests whose names say "FromHome" open the screen through startFromHome, which also checks
 * that the home entry leads there; the others build the activity directly. Every test builds its
 * own activity, so no state carries over between tests.
 */
package app.bmi

import android.app.Activity
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.click
import com.torrodex.ghbxds.row
import com.torrodex.ghbxds.startFromHome
import com.torrodex.ghbxds.text
import com.torrodex.ghbxds.toast
import com.torrodex.ghbxds.type

import core.ui.dialog.ConditionAlertDialog

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CalculatorsTest {

    /** Opens a selection row's UnitSelectDialog and taps the item at position. */
    private fun pick(activity: Activity, rowId: Int, position: Int) {
        activity.click(rowId)
        // The row click must have opened a UnitSelectDialog as the latest dialog; any other kind
        // fails the cast.
        val dialog = ShadowDialog.getLatestDialog() as UnitSelectDialog
        click(dialog.findViewById<RecyclerView>(R.id.rcv_cly).row(position))
        // One tap must both record the choice and close the dialog.
        assertFalse(dialog.isShowing)
    }

    private fun Activity.texts(vararg ids: Int) = ids.map { text(it) }

    private fun Activity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun bmiFromHomeShowsTheResultAndResetClearsIt() {
        val bmi = startFromHome<BmiActivity>(R.id.tv_bmi)
        bmi.type(R.id.et_height, "170")
        bmi.type(R.id.et_weight, "65")
        bmi.click(R.id.bt_js)
        assertEquals(View.VISIBLE, bmi.visibility(R.id.con_result))
        // The expected 22.49 is 65 / 1.70² = 65 / 2.89, rounded to two places.
        assertEquals(
            listOf("22.49", "63.00", "正常", "低", "哇，你的体型好标准"),
            bmi.texts(R.id.tv_bmi_value, R.id.tv_bz_weight, R.id.tv_zk, R.id.tv_jb, R.id.tv_hs)
        )
        bmi.click(R.id.tv_reset)
        assertEquals(View.GONE, bmi.visibility(R.id.con_result))
        assertEquals(listOf("", ""), bmi.texts(R.id.et_height, R.id.et_weight))
    }

    @Test
    fun bmiChecksItsInputsInOrder() {
        val bmi = Robolectric.buildActivity(BmiActivity::class.java).setup().get()
        // Each case breaks one more rule than it keeps, so its toast shows which check fires:
        // empty height, non-numeric text, a minus sign, a height too low, then a weight too high
        // with a normal height.
        val cases = listOf(
            Triple("", "65", "条件不足！"),
            Triple("abc", "65", "输入的数字不合法！"),
            Triple("-170", "65", "输入的数字不合法！"),
            Triple("40", "65", "请输入正常的身高！"),
            Triple("170", "301", "请输入正常的体重！")
        )
        for ((height, weight, message) in cases) {
            bmi.type(R.id.et_height, height)
            bmi.type(R.id.et_weight, weight)
            bmi.click(R.id.bt_js)
            // The height is passed as the assertion message, so a failure names its case.
            assertEquals(height, message, toast())
            assertEquals(View.GONE, bmi.visibility(R.id.con_result))
        }
    }

    @Test
    fun bmiCategoryBoundsAreExclusiveUpperLimits() {
        val bmi = Robolectric.buildActivity(BmiActivity::class.java).setup().get()
        // At 100 cm the BMI equals the weight.
        bmi.type(R.id.et_height, "100")
        // At 100 cm, 18.49 and 18.5 give different categories, so each bound (18.5, 23, 30)
        // belongs to the category above it.
        for ((weight, category) in listOf("18.49" to "偏瘦", "18.5" to "正常", "23" to "过重", "30" to "肥胖")) {
            bmi.type(R.id.et_weight, weight)
            bmi.click(R.id.bt_js)
            assertEquals(weight, category, bmi.text(R.id.tv_zk))
        }
    }

    /**
     * A null sex or level leaves that row unpicked, so tests can omit either choice.
     */
    private fun bmrWith(weight: String, waist: String, sex: Int?, level: Int?): BmrActivity {
        val bmr = Robolectric.buildActivity(BmrActivity::class.java).setup().get()
        bmr.type(R.id.et_weight, weight)
        bmr.type(R.id.et_height, "175")
        bmr.type(R.id.et_old, "30")
        bmr.type(R.id.et_yw, waist)
        sex?.let { pick(bmr, R.id.rl_select_sex, it) }
        level?.let { pick(bmr, R.id.rl_select_dj, it) }
        return bmr
    }

    @Test
    fun bmrFromHomeShowsBodyFatBmrAndDailyEnergy() {
        val bmr = startFromHome<BmrActivity>(R.id.tv_bmr)
        bmr.type(R.id.et_weight, "70")
        bmr.type(R.id.et_height, "175")
        bmr.type(R.id.et_old, "30")
        bmr.type(R.id.et_yw, "90")
        pick(bmr, R.id.rl_select_sex, 0)
        pick(bmr, R.id.rl_select_dj, 1)
        assertEquals(listOf("男", "轻度运动者/每周1至3天运动"), bmr.texts(R.id.tv_select_sex, R.id.tv_select_dj))
        bmr.click(R.id.bt_js)
        // These fit 10 × 70 + 6.25 × 175 − 5 × 30 + 5 = 1648.75 for the BMR, and 1648.75 × 1.375 =
        // 2267.03 for the daily energy.
        assertEquals(listOf("23.00%", "1648.75大卡", "2267.03大卡"), bmr.texts(R.id.tv_ber_value, R.id.tv_bmr_value, R.id.tv_kll_value))

        bmr.click(R.id.tv_reset)
        assertEquals(View.GONE, bmr.visibility(R.id.ll_result))
        assertEquals(List(6) { "" }, bmr.texts(R.id.et_weight, R.id.et_height, R.id.et_old, R.id.et_yw, R.id.tv_select_sex, R.id.tv_select_dj))
        bmr.type(R.id.et_weight, "70")
        bmr.type(R.id.et_height, "175")
        bmr.type(R.id.et_old, "30")
        bmr.type(R.id.et_yw, "90")
        bmr.click(R.id.bt_js)
        // Retyping the fields without picking again gives the level message. So reset cleared the
        // chosen values and not just their labels, and with both choices missing the level check
        // comes before the sex one.
        assertEquals("请选择运动等级！", toast())
    }

    @Test
    fun bmrWomenBranchUsesItsOwnConstants() {
        val bmr = bmrWith("70", "90", 1, 0)
        bmr.click(R.id.bt_js)
        // With the same inputs this BMR is 166 below the man's (1648.75 − 1482.75), and level 0
        // fits a factor of 1.2: 1482.75 × 1.2 = 1779.30.
        assertEquals(listOf("37.00%", "1482.75大卡", "1779.30大卡"), bmr.texts(R.id.tv_ber_value, R.id.tv_bmr_value, R.id.tv_kll_value))
    }

    @Test
    fun bmrRefusesWithoutSelectionsAndWhenTheWaistDoesNotFitTheFormula() {
        bmrWith("70", "90", 0, null).click(R.id.bt_js)
        assertEquals("请选择运动等级！", toast())
        bmrWith("70", "90", null, 1).click(R.id.bt_js)
        assertEquals("请选择性别！", toast())

        // A 50 waist with 70 kg is the case ConditionAlertDialog covers: the dialog shows and the
        // result block stays hidden.
        val bmr = bmrWith("70", "50", 0, 1)
        bmr.click(R.id.bt_js)
        assertTrue(ShadowDialog.getLatestDialog() is ConditionAlertDialog)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertEquals(View.GONE, bmr.visibility(R.id.ll_result))
    }

    @Test
    fun heightFromHomeGivesTheFiguresInCentimetres() {
        val height = startFromHome<HeightCalcActivity>(R.id.tv_height)
        assertEquals(listOf("cm", "厘米"), height.texts(R.id.tv_height_unit, R.id.tv_select_unit))
        height.type(R.id.et_height, "170")
        height.click(R.id.bt_js)
        // At 170 cm the expected 63.00 fits (170 − 100) × 0.9, and the waist 62.90 fits 170 ×
        // 0.37.
        assertEquals(
            listOf("63.00kg", "62.90cm", "90.10cm", "91.80cm", "52.00cm", "30.60cm"),
            height.texts(R.id.tv_bz_weight, R.id.tv_bz_yw, R.id.tv_bz_xw, R.id.tv_bz_tw, R.id.tv_bz_dt, R.id.tv_bz_xt)
        )
    }

    @Test
    fun heightInInchesConvertsAndResetBringsBackCentimetres() {
        val height = Robolectric.buildActivity(HeightCalcActivity::class.java).setup().get()
        pick(height, R.id.rl_select_unit, 1)
        assertEquals(listOf("in", "英寸"), height.texts(R.id.tv_height_unit, R.id.tv_select_unit))
        height.type(R.id.et_height, "70")
        height.click(R.id.bt_js)
        // Results stay in cm and kg. 70 in is 177.8 cm, and 177.8 × 0.37 = 65.79 while (177.8 −
        // 100) × 0.9 = 70.02, the same rules as at 170 cm.
        assertEquals("65.79cm", height.text(R.id.tv_bz_yw))
        assertEquals("70.02kg", height.text(R.id.tv_bz_weight))

        height.click(R.id.tv_reset)
        assertEquals(View.GONE, height.visibility(R.id.ll_result))
        assertEquals(listOf("cm", "厘米", ""), height.texts(R.id.tv_height_unit, R.id.tv_select_unit, R.id.et_height))
    }

    @Test
    fun heightChecksItsInput() {
        val height = Robolectric.buildActivity(HeightCalcActivity::class.java).setup().get()
        // "1e3" is refused even though it reads as 1000. Both 40 and 251 are refused, so accepted
        // heights lie between them.
        for ((input, message) in listOf("" to "条件不足！", "1e3" to "输入的数字不合法！", "40" to "请输入正常的身高！", "251" to "请输入正常的身高！")) {
            height.type(R.id.et_height, input)
            height.click(R.id.bt_js)
            assertEquals(input, message, toast())
        }
    }
}
