package app.bmi

import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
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
import core.util.tools.ClickDelegateFactory
import core.util.tools.Prefs
import core.util.tools.StatusBarUtils
import core.util.tools.StringChecks

/**
 * 根据身高计算标准体重及各部位参考围度
 */
class HeightCalcActivity : BaseActivity() {
    override fun setLayoutId(): Int {
        return R.layout.activity_height
    }

    override fun initData() {
        AdHelper.loadBanner(this, findViewById<FrameLayout>(R.id.fl_a_container))
    }

    override fun initView(savedInstanceState: Bundle?) {
        StatusBarUtils.setStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setLightStatusBar(this, true)
        Prefs.put("isFirst", true)
        Prefs.put("isFirst1", true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        // The picker opens only once AdHelper.showAdThen runs its callback. Each selection sets
        // tv_height_unit and tv_select_unit together so that they stay in step. toShowData reads
        // tv_height_unit to choose its formulas, so this label decides how the typed number is
        // read.
        ClickDelegateFactory.bindClick(findViewById<RelativeLayout>(R.id.rl_select_unit), object : ClickDelegateFactory.OnEventClickListener {
            override fun onEventClick() {
                AdHelper.showAdThen(this@HeightCalcActivity) {
                    val unitList = arrayListOf("厘米", "英寸")
                    val selectUnitDialog = UnitSelectDialog(this@HeightCalcActivity, unitList, "选择单位")
                    selectUnitDialog.setOnSelectClickListener(object : UnitSelectDialog.OnSelectClickListener {
                        override fun onSelect(position: Int) {
                            // Positions follow the order of unitList: 0 is centimetres and 1 is
                            // inches.
                            when (position) {
                                0 -> {
                                    findViewById<TextView>(R.id.tv_height_unit).text = "cm"
                                    findViewById<TextView>(R.id.tv_select_unit).text = "厘米"
                                }
                                1 -> {
                                    findViewById<TextView>(R.id.tv_height_unit).text = "in"
                                    findViewById<TextView>(R.id.tv_select_unit).text = "英寸"
                                }
                            }

                        }
                    })
                    selectUnitDialog.show()
                }
            }
        })
        findViewById<Button>(R.id.bt_js).setOnClickListener {
            if (findViewById<EditText>(R.id.et_height).text.toString().isEmpty()) {
                Toast.makeText(this, "条件不足！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!StringChecks.isNumber(findViewById<EditText>(R.id.et_height).text.toString())) {
                Toast.makeText(this, "输入的数字不合法！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The bounds are inclusive and apply to the number as typed, whichever unit is
            // selected. For example, 50 and 250 pass, while 49.9 and 250.1 are rejected.
            if (findViewById<EditText>(R.id.et_height).text.toString().toDouble() < 50 || findViewById<EditText>(R.id.et_height).text.toString().toDouble() > 250) {
                Toast.makeText(this, "请输入正常的身高！", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The keyboard is hidden before the result ad. The results are then filled in only
            // from that ad helper's callback.
            toHideSoft()
            AdHelper.showResultAd(this) {
                toShowData()
            }


        }
        // Reset runs after an ad and restores the starting state. It hides the result panel,
        // clears the input and puts the unit labels back to the same "cm" and "厘米" pair that
        // dialog position 0 sets.
        findViewById<TextView>(R.id.tv_reset).setOnClickListener {
            AdHelper.showAdThen(this@HeightCalcActivity) {
                findViewById<ConstraintLayout>(R.id.ll_result).visibility = View.GONE
                findViewById<EditText>(R.id.et_height).setText("")
                findViewById<TextView>(R.id.tv_height_unit).text = "cm"
                findViewById<TextView>(R.id.tv_select_unit).text = "厘米"

            }
        }
    }

    /**
     * The window token comes from the decor view, and passing 0 as the flags hides the keyboard
     * without special options.
     */
    private fun toHideSoft() {
        val v = window.peekDecorView()
        val inputMethodManager =
            this.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)

    }

    /**
     * Shows the result panel first, then rereads the height text and picks a formula set from the
     * unit label. Each of the six values is formatted to two decimals. For example, 170 cm gives
     * (170 - 100) * 0.9 = 63.00 kg, 170 * 0.37 = 62.90 and 170 * 0.26 + 7.8 = 52.00.
     */
    fun toShowData() {
        findViewById<ConstraintLayout>(R.id.ll_result).visibility = View.VISIBLE
        var mBz = ""
        var mYw = ""
        var mXw = ""
        var mTw = ""
        var mDt = ""
        var mXt = ""
        // If the label is neither "cm" nor "in", all six strings stay empty and the views show
        // only their unit suffixes. In this class, the label is only ever set to those two values.
        if (findViewById<TextView>(R.id.tv_height_unit).text == "cm") {
            mBz = String.format("%.2f", ((findViewById<EditText>(R.id.et_height).text.toString().toDouble() - 100) * 0.9))
            mYw = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 0.37))
            mXw = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 0.53))
            mTw = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 0.54))
            mDt = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 0.26 + 7.8))
            mXt = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 0.18))
        } else if (findViewById<TextView>(R.id.tv_height_unit).text == "in") {
            // 英寸先换算为厘米（1 in = 2.54 cm）
            mBz = String.format("%.2f", (((findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 2.54) - 100) * 0.9))
            // The inch branch applies the same coefficients to the converted height. For example,
            // 70 in becomes 177.8 cm, giving (177.8 - 100) * 0.9 = 70.02 kg and 177.8 * 0.37 =
            // 65.79.
            mYw = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 2.54 * 0.37))
            mXw = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 2.54 * 0.53))
            mTw = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 2.54 * 0.54))
            mDt = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 2.54 * 0.26 + 7.8))
            mXt = String.format("%.2f", (findViewById<EditText>(R.id.et_height).text.toString().toDouble() * 2.54 * 0.18))
        }
        // The weight result is the only one shown in kg; the other five values carry a cm suffix,
        // even when the input was in inches.
        findViewById<TextView>(R.id.tv_bz_weight).text = "$mBz" + "kg"
        findViewById<TextView>(R.id.tv_bz_yw).text = "$mYw" + "cm"
        findViewById<TextView>(R.id.tv_bz_xw).text = "$mXw" + "cm"
        findViewById<TextView>(R.id.tv_bz_tw).text = "$mTw" + "cm"
        findViewById<TextView>(R.id.tv_bz_dt).text = "$mDt" + "cm"
        findViewById<TextView>(R.id.tv_bz_xt).text = "$mXt" + "cm"
    }

}
