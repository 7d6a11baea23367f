/*
 * Computes a body mass index from the height and weight fields and shows it with a reference
 * weight and one of four text bands. initView wires three controls: back finishes the screen,
 * reset clears the form inside an ad callback, and calculate validates the input, hides the
 * keyboard and passes toShowData to AdHelper.showResultAd. toShowData reads the fields again when
 * that callback runs, so it depends on them still holding the validated text.
 */
package app.bmi

import android.content.Context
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

import core.util.tools.Prefs
import core.util.tools.ClickDelegateFactory
import core.util.tools.StatusBarUtils
import core.util.tools.StringChecks
import core.ad.helper.AdHelper

import java.math.BigDecimal

class BmiActivity : BaseActivity() {
    override fun setLayoutId(): Int {
        return R.layout.activity_bmi
    }

    override fun initData() {
        StatusBarUtils.setStatusBarPadding(this, findViewById<RelativeLayout>(R.id.rl_top))
        StatusBarUtils.setLightStatusBar(this, true)
        AdHelper.loadBanner(this, findViewById<FrameLayout>(R.id.fl_a_container))
    }

    override fun initView(savedInstanceState: Bundle?) {
        Prefs.put("isFirst", true)
        Prefs.put("isFirst1", true)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener {
            finish()
        }
        ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.tv_reset), object : ClickDelegateFactory.OnEventClickListener {
            override fun onEventClick() {
                // The reset runs only when AdHelper.showAdThen invokes this lambda. Until then the
                // result panel and the typed values stay as they were.
                AdHelper.showAdThen(this@BmiActivity) {
                    findViewById<ConstraintLayout>(R.id.con_result).visibility = View.GONE
                    findViewById<EditText>(R.id.et_height).setText("")
                    findViewById<EditText>(R.id.et_weight).setText("")
                }
            }
        })
        ClickDelegateFactory.bindClick(findViewById<TextView>(R.id.bt_js), object : ClickDelegateFactory.OnEventClickListener {
            override fun onEventClick() {
                if (findViewById<EditText>(R.id.et_height).text.toString().length == 0 || findViewById<EditText>(R.id.et_weight).text.toString().length == 0) {
                    Toast.makeText(this@BmiActivity, "条件不足！", Toast.LENGTH_SHORT).show()
                } else {
                    if (!StringChecks.isNumber(findViewById<EditText>(R.id.et_height).text.toString()) || !StringChecks.isNumber(findViewById<EditText>(R.id.et_weight).text.toString())) {
                        Toast.makeText(this@BmiActivity, "输入的数字不合法！", Toast.LENGTH_SHORT).show()
                    } else if (findViewById<EditText>(R.id.et_height).text.toString().toDouble() < 50 || findViewById<EditText>(R.id.et_height).text.toString().toDouble() > 300) {
                        Toast.makeText(this@BmiActivity, "请输入正常的身高！", Toast.LENGTH_SHORT).show()
                    } else if (findViewById<EditText>(R.id.et_weight).text.toString().toDouble() <= 0 || findViewById<EditText>(R.id.et_weight).text.toString().toDouble() > 300) {
                        Toast.makeText(this@BmiActivity, "请输入正常的体重！", Toast.LENGTH_SHORT).show()
                    } else {
                        toHideSoft()
                        AdHelper.showResultAd(this@BmiActivity,
                            {
                                toShowData()
                            }
                        )
                    }
                }
            }
        })
    }

    /**
     * Closes the soft keyboard using the window token of the decor view from peekDecorView, with
     * flags set to 0.
     */
    private fun toHideSoft() {
        val view = window.peekDecorView()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }


    fun toShowData() {
        findViewById<ConstraintLayout>(R.id.con_result).setVisibility(View.VISIBLE)
        //身高的平方
        val heightSquared = BigDecimal(findViewById<EditText>(R.id.et_height).text.toString().toDouble() / 100)
            .multiply(
            BigDecimal(findViewById<EditText>(R.id.et_height).text.toString().toDouble() / 100)
        ) //BMI
        // BMI is weight over the squared height, divided to scale 2 with ROUND_HALF_UP, so height
        // 170 and weight 65 give a square of about 2.89 and a BMI of 22.49. The square is built
        // from BigDecimal(Double), so it carries the double's exact binary value rather than
        // exactly 2.89.
        val bmi = BigDecimal(findViewById<EditText>(R.id.et_weight).text.toString())
            .divide(
                heightSquared,
                2,
                BigDecimal.ROUND_HALF_UP
            )
        // Standard weight is (height − 100) × 0.9 to two decimals and does not use the weight, so
        // a height of 170 gives 63.00.
        findViewById<TextView>(R.id.tv_bmi_value).setText(bmi.toString())
        //标准体重
        findViewById<TextView>(R.id.tv_bz_weight)
            .setText(
                String.format(
                    "%.2f",
                    (findViewById<EditText>(R.id.et_height).text.toString().toDouble() - 100) * 0.9
                )
            );

        // The branches test from low to high, so the bands are below 18.5, from 18.5 up to 23,
        // from 23 up to 30, and 30 or more. A BMI of 22.49 takes the second band.
        when {
            bmi.toDouble() < 18.5 -> {
                findViewById<TextView>(R.id.tv_zk).setText("偏瘦")
                findViewById<TextView>(R.id.tv_jb).setText("低")
                findViewById<TextView>(R.id.tv_hs).setText("你的体型适合当模特")
            }

            bmi.toDouble() < 23.0 -> {
                findViewById<TextView>(R.id.tv_zk).setText("正常")
                findViewById<TextView>(R.id.tv_jb).setText("低")
                findViewById<TextView>(R.id.tv_hs).setText("哇，你的体型好标准")
            }

            bmi.toDouble() < 30.0 -> {
                findViewById<TextView>(R.id.tv_zk).setText("过重")
                findViewById<TextView>(R.id.tv_jb).setText("略高")
                findViewById<TextView>(R.id.tv_hs).setText("您的体型在大唐是标准身材哦")
            }

            else -> {
                findViewById<TextView>(R.id.tv_zk).setText("肥胖")
                findViewById<TextView>(R.id.tv_jb).setText("高")
                findViewById<TextView>(R.id.tv_hs).setText("额～自己开心就好！o(π--π)o")
            }
        }
    }

}
