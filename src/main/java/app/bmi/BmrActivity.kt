/*
 * Turns height, weight, age and waist entries plus two dialog choices (activity level and sex)
 * into an estimated body fat percentage, a basal metabolic rate and a daily energy need. initView
 * wires the handlers: the two selection dialogs store the chosen index in mDJPosition and
 * mSexPosition, with -1 meaning nothing chosen yet. The calculate button checks the inputs in a
 * fixed order and rejects waist and weight pairs that give a negative fat estimate. Only after
 * that does it hand toShowData to AdHelper.showResultAd. Reset clears every field and puts both
 * indexes back to -1.
 */
package app.bmi

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout

import com.hzxc.qr.ksewm.R
import com.torrodex.ghbxds.xvzgds.BaseActivity

import core.ad.helper.AdHelper
import core.ui.dialog.ConditionAlertDialog
import core.util.tools.ClickDelegateFactory
import core.util.tools.StatusBarUtils
import core.util.tools.Prefs
import core.util.tools.StringChecks

import java.math.BigDecimal

import kotlinx.android.synthetic.main.activity_ml.*

class BmrActivity : BaseActivity() {
    // Index into the sex list, where 0 is male and 1 is female; -1 means unset, and calculate
    // refuses to run while it is -1.
    var mSexPosition = -1
    // Index 0 to 4 into the activity list, which toShowData maps to a multiplier; -1 means unset.
    var mDJPosition = -1
    override fun setLayoutId(): Int {
        return R.layout.activity_ml
    }
    override fun initData() {
        AdHelper.loadBanner(this, findViewById<FrameLayout>(R.id.fl_a_container))
    }
    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setLightStatusBar(this, true)
        // Both flags are written as true every time the screen is built; nothing in this class
        // reads them.
        Prefs.put("isFirst", true)
        Prefs.put("isFirst1", true)
        val ivBack: ImageView = findViewById(R.id.iv_back)
        ivBack.setOnClickListener(View.OnClickListener { finish() })
        val rlSelectDJ = findViewById<RelativeLayout>(R.id.rl_select_dj)
        ClickDelegateFactory.bindClick(rlSelectDJ, object : ClickDelegateFactory.OnEventClickListener {
            override fun onEventClick() {
                AdHelper.showAdThen(this@BmrActivity) {
                    // The order of these five entries fixes the index stored in mDJPosition, which
                    // toShowData maps to 1.2, 1.375, 1.55, 1.725 and 1.9, so reordering them
                    // silently changes the multiplier.
                    val list = ArrayList<String>()
                    list.add("无运动习惯者/久坐族")
                    list.add("轻度运动者/每周1至3天运动")
                    list.add("中度运动者/每周3至5天运动")
                    list.add("激烈运动者/每周6至7天运动")
                    list.add("超激烈运动者/体力活工作/每天训练2次")
                    val selectDialog = UnitSelectDialog(this@BmrActivity, list, "运动量等级")
                    selectDialog.setOnSelectClickListener(object : UnitSelectDialog.OnSelectClickListener {
                        override fun onSelect(position: Int) {
                            val tv: TextView = findViewById(R.id.tv_select_dj)
                            tv.setText(list[position])
                            mDJPosition = position
                        }
                    })
                    selectDialog.show()
                }
            }
        })
        val rlSelectSex = findViewById<RelativeLayout>(R.id.rl_select_sex)
        ClickDelegateFactory.bindClick(rlSelectSex, object : ClickDelegateFactory.OnEventClickListener {
            override fun onEventClick() {
                AdHelper.showAdThen(this@BmrActivity) {
                    // Index 0 must stay male and 1 female, because both the calculate check and
                    // toShowData branch on these positions.
                    val list = ArrayList<String>()
                    list.add("男")
                    list.add("女")
                    val selectDialog = UnitSelectDialog(this@BmrActivity, list, "性别")
                    selectDialog.setOnSelectClickListener(object : UnitSelectDialog.OnSelectClickListener {
                        override fun onSelect(position: Int) {
                            val tv: TextView = findViewById(R.id.tv_select_sex)
                            tv.setText(list[position])
                            mSexPosition = position
                        }
                    })
                    selectDialog.show()
                }
            }
        })
        val btJs: TextView = findViewById(R.id.bt_js)
        ClickDelegateFactory.bindClick(btJs, object : ClickDelegateFactory.OnEventClickListener {
            override fun onEventClick() {
                if (et_height.text.toString().length == 0 || et_weight.text.toString().length == 0 || et_old.text.toString().length == 0 || et_yw.text.toString().length == 0) {
                    Toast.makeText(this@BmrActivity, "条件不足！", Toast.LENGTH_SHORT).show()
                    return
                }
                if (!StringChecks.isNumber(et_height.text.toString()) || !StringChecks.isNumber(et_weight.text.toString()) || !StringChecks.isNumber(et_old.text.toString()) || !StringChecks.isNumber(et_yw.text.toString())) {
                    Toast.makeText(this@BmrActivity, "输入的数字不合法！", Toast.LENGTH_SHORT).show()
                    return
                }
                // The accepted ranges are height 50 to 300, weight above 0 up to 300, age 0 to 150
                // and waist above 0 up to 100. The weight must be positive because toShowData
                // divides by it.
                if (et_height.text.toString()
                        .toDouble() < 50 || et_height.text.toString().toDouble() > 300
                ) {
                    Toast.makeText(this@BmrActivity, "请输入正常的身高！", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_weight.text.toString()
                        .toDouble() <= 0 || et_weight.text.toString().toDouble() > 300
                ) {
                    Toast.makeText(this@BmrActivity, "请输入正常的体重！", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_old.text.toString()
                        .toDouble() < 0 || et_old.text.toString().toDouble() > 150
                ) {
                    Toast.makeText(this@BmrActivity, "请输入正常的年龄！", Toast.LENGTH_SHORT).show()
                    return
                }
                if (et_yw.text.toString()
                        .toDouble() <= 0 || et_yw.text.toString().toDouble() > 100
                ) {
                    Toast.makeText(this@BmrActivity, "请输入正常的腰围！", Toast.LENGTH_SHORT).show()
                    return
                }
                // Activity level is checked before sex, so a user missing both only sees the
                // activity prompt.
                if (mDJPosition == -1) {
                    Toast.makeText(this@BmrActivity, "请选择运动等级！", Toast.LENGTH_SHORT).show()
                    return
                }
                if (mSexPosition == -1) {
                    Toast.makeText(this@BmrActivity, "请选择性别！", Toast.LENGTH_SHORT).show()
                    return
                }
                toHideSoft()
                // A negative body fat estimate means the inputs don't fit the formula
                when (mSexPosition) {
                    // Example for male: with waist 80 and weight 70, 80*0.74 = 59.2 and
                    // 70*0.082+44.74 = 50.48, so 8.72 passes. A waist of 60 gives 44.4-50.48 =
                    // -6.08, which opens the alert and stops the calculation.
                    0 -> if (et_yw.text.toString()
                            .toDouble() * 0.74 - (et_weight.text.toString().toDouble() * 0.082 + 44.74) < 0
                    ) {
                        val conditionAlertDialog = ConditionAlertDialog(this@BmrActivity)
                        conditionAlertDialog.show()
                        return
                    }
                    // The female check uses the same formula with 34.89 in place of 44.74,
                    // matching the female branch in toShowData.
                    1 -> if (et_yw.text.toString()
                            .toDouble() * 0.74 - (et_weight.text.toString().toDouble() * 0.082 + 34.89) < 0
                    ) {
                        val conditionAlertDialog = ConditionAlertDialog(this@BmrActivity)
                        conditionAlertDialog.show()
                        return
                    }
                }
                // The result panel is filled only from this callback, never directly after
                // validation.
                AdHelper.showResultAd(this@BmrActivity) { toShowData() }
            }
        })
        val tvReset: TextView = findViewById(R.id.tv_reset)
        tvReset.setOnClickListener { AdHelper.showAdThen(this) {
            val llResult = findViewById<ConstraintLayout>(R.id.ll_result)
            llResult.setVisibility(View.GONE)
            val etHeight = findViewById<EditText>(R.id.et_height)
            etHeight.setText("")
            val etWeight = findViewById<EditText>(R.id.et_weight)
            etWeight.setText("")
            val etOld = findViewById<EditText>(R.id.et_old)
            etOld.setText("")
            val etYw = findViewById<EditText>(R.id.et_yw)
            etYw.setText("")
            val tvSelectDJ = findViewById<TextView>(R.id.tv_select_dj)
            tvSelectDJ.setText("")
            val tvSelectSex = findViewById<TextView>(R.id.tv_select_sex)
            tvSelectSex.setText("")
            // Resetting to the -1 sentinel forces the user to choose again before the next
            // calculation.
            mDJPosition = -1
            mSexPosition = -1
        } }
    }
    // This reads the text fields again rather than taking values from the caller, so it relies on
    // calculate having already validated them.
    private fun toShowData() {
        val llResult = findViewById<ConstraintLayout>(R.id.ll_result)
        llResult.setVisibility(View.VISIBLE)
        var BER = ""
        var bmr = 0.0
        // Body fat from waist and weight; BMR by the Mifflin-St Jeor formula
        when (mSexPosition) {
            0 -> {
                var value =
                    et_yw.text.toString().toDouble() * 0.74 - (et_weight.text.toString()
                        .toDouble() * 0.082 + 44.74)
                // The fat value is divided by weight and rounded half-up to 2 decimal places
                // before multiplying by 100, so the percentage has whole-number resolution. For
                // example, 8.72/70 = 0.1245… rounds to 0.12 and is shown as 12.00.
                BER = BigDecimal(value).divide(
                    BigDecimal(et_weight.text.toString()),
                    2,
                    BigDecimal.ROUND_HALF_UP
                ).multiply(BigDecimal(100)).toString()
                // Male BMR example: weight 70, height 175 and age 30 give 700+1093.75-150+5 =
                // 1648.75.
                bmr = et_weight.text.toString()
                    .toDouble() * 10 + et_height.text.toString().toDouble() * 6.25 - et_old.text.toString()
                    .toDouble() * 5 + 5
            }
            1 -> {
                var value2 =
                    et_yw.text.toString().toDouble() * 0.74 - (et_weight.text.toString()
                        .toDouble() * 0.082 + 34.89)
                BER = BigDecimal(value2).divide(
                    BigDecimal(et_weight.text.toString()),
                    2,
                    BigDecimal.ROUND_HALF_UP
                ).multiply(BigDecimal(100)).toString()
                // The female BMR differs from the male one only by the final -161 instead of +5.
                bmr = et_weight.text.toString()
                    .toDouble() * 10 + et_height.text.toString().toDouble() * 6.25 - et_old.text.toString()
                    .toDouble() * 5 - 161
            }
        }
        // Daily energy need: BMR times the activity level factor
        var kll = 0.0
        // Any index outside 0 to 4 leaves kll at 0.0. For example, 1648.75 with index 2 gives
        // 1648.75*1.55 = 2555.5625, which is shown as 2555.56.
        when (mDJPosition) {
            0 -> kll = bmr * 1.2
            1 -> kll = bmr * 1.375
            2 -> kll = bmr * 1.55
            3 -> kll = bmr * 1.725
            4 -> kll = bmr * 1.9
        }
        val tvBerValue = findViewById<TextView>(R.id.tv_ber_value)
        tvBerValue.setText("$BER%")
        val tvBmrValue = findViewById<TextView>(R.id.tv_bmr_value)
        // String.format with no locale argument formats with the default locale, so the decimal
        // separator follows the device setting.
        tvBmrValue.setText(String.format("%.2f", bmr) + "大卡")
        val tvKllValue = findViewById<TextView>(R.id.tv_kll_value)
        tvKllValue.setText(String.format("%.2f", kll) + "大卡")
    }
    private fun toHideSoft() {
        // peekDecorView returns the existing decor view without creating one, and its window token
        // identifies the window whose keyboard is hidden; flag 0 requests no special hide mode.
        val view: View = window.peekDecorView()
        val hideInputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        hideInputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
