/*
 * Calculator screen that doubles as a gate: it builds an infix expression from the digit and
 * operator buttons, and when the digits of the current entry equal the code stored under
 * calPassword, it opens MainActivity. Digits collect in currentInput, which is reparsed into the
 * last element of numbers. Operators go to a parallel list, so numbers and operators alternate,
 * starting with a number. After each change, updateDisplay rewrites the formula text and evaluate
 * recomputes a preview in which × and ÷ bind tighter than + and -. With no stored code,
 * MainActivity opens directly.
 */
package com.calvator.dawnvpn

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import util.NumberUtils

class Calue : AppCompatActivity() ,View.OnClickListener{
    /**
     * Holds the digits of the entry being typed. It is cleared when an operator starts a new entry
     * and refilled from the last number when deleteLast removes an operator. The password is
     * compared against it.
     */
    private val currentInput = StringBuilder()  // 当前正在输入的数字
    /**
     * numbers.size is always operators.size or one more, so numbers[i] precedes operators[i].
     */
    private val numbers = mutableListOf<Long>()  // 数字列表
    private val operators = mutableListOf<String>()  // 运算符列表
    /**
     * True when the next digit must open a new element in numbers instead of extending the last
     * one.
     */
    private var startNewNumber = true  // 是否开始新的数字输入
    private var password: String? = ""

    override fun onClick(v: View?) {
        // Only the ten digit buttons register this activity as their listener, so every click that
        // reaches here is a digit.
        onDigitInput(v as View)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calue)

        // An empty or missing password skips the calculator. This activity finishes, so Back from
        // MainActivity does not land on a calculator whose buttons were never wired.
        password = getSharedPreferences(null as String?, Context.MODE_PRIVATE)?.getString("calPassword","")
        if(password.isNullOrEmpty()){
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        findViewById<TextView>(R.id.tv_clear)?.setOnClickListener { clearAll(it) }
        findViewById<ImageView>(R.id.iv_back)?.setOnClickListener { deleteLast(it) }
        findViewById<TextView>(R.id.tv_divide)?.setOnClickListener { onOperatorClick(it) }
        findViewById<TextView>(R.id.tv_multiply)?.setOnClickListener { onOperatorClick(it) }
        findViewById<TextView>(R.id.tv_minus)?.setOnClickListener { onOperatorClick(it) }
        findViewById<TextView>(R.id.tv_add)?.setOnClickListener { onOperatorClick(it) }
        findViewById<TextView>(R.id.tv_seven)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_eight)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_nine)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_four)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_five)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_six)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_one)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_two)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_three)?.setOnClickListener(this)
        findViewById<TextView>(R.id.tv_zero)?.setOnClickListener(this)


    }

    /**
     * Removes a whole item, not a single digit. A trailing number is dropped entirely. A trailing
     * operator is dropped and the number before it is copied back into currentInput, so later
     * digits extend it: 12 +, then delete, then 3 gives 123.
     */
    private fun deleteLast(view: View) {
        if (numbers.size > operators.size) {
            if (numbers.size > 0) {
                numbers.removeLast()
                startNewNumber = true
                currentInput.clear()
            }
        } else {
            if (operators.size > 0) {
                operators.removeLast()
                startNewNumber = false
                if (numbers.size > 0) {
                    currentInput.append(numbers.last())
                }
            }
        }
        updateDisplay()
        evaluate()
    }



    /**
     * Works left to right in Float. When + or - is followed by × or ÷, the whole multiplicative
     * run is first folded into temp and then combined. Example: numbers [2,3,4,5] with operators
     * [+,×,+] gives 3×4 = 12, then 2+12 = 14, then 14+5 = 19. An operator with no number after it,
     * such as a trailing ×, is skipped by the bounds checks.
     */
    private fun evaluate() {
        if (numbers.size > 0) {
            var result = numbers[0].toFloat()//第一个数

            if(operators.size > 0){
                var operatorIndex = 0

                while (operatorIndex != operators.size){
                    when (operators[operatorIndex]) {
                        "×" -> {
                            if (operatorIndex + 1 < numbers.size) {
                                result = applyOperator(result, operators[operatorIndex], numbers[operatorIndex+1].toFloat())
                            }

                        }
                        "÷" -> {
                            if (operatorIndex + 1 < numbers.size) {
                                result = applyOperator(result, operators[operatorIndex], numbers[operatorIndex+1].toFloat())
                            }
                        }
                        else -> {
                            if (operatorIndex != operators.size -1 && operatorIndex + 1 < numbers.size && (operators[operatorIndex + 1] == "×" || operators[operatorIndex + 1] == "÷")) {
                                var temp = numbers[operatorIndex+1].toFloat()
                                var nextIndex = operatorIndex+1
                                // The run continues while a number follows and the operator in
                                // front of it is × or ÷. The break ends the run once every
                                // operator has been consumed.
                                while (nextIndex + 1 < numbers.size && (operators[nextIndex] == "×" || operators[nextIndex] == "÷")) {
                                    nextIndex++
                                    temp = applyOperator(temp, operators[nextIndex-1], numbers[nextIndex].toFloat())
                                    if (nextIndex == operators.size) {
                                        break
                                    }
                                }
                                result = applyOperator(result, operators[operatorIndex], temp)
                                // Points at the last operator folded into temp, so the increment
                                // below moves past the whole run.
                                operatorIndex = nextIndex-1
                            } else {
                                if (operatorIndex < numbers.size -1) {

                                    result = applyOperator(result, operators[operatorIndex], numbers[operatorIndex + 1].toFloat())
                                }
                            }
                        }
                    }

                    operatorIndex++
                }
            }


            // Shown as a Float string, so a whole result reads like 14.0.
            findViewById<TextView>(R.id.tv_preview_result)?.text = "$result"
        } else {
            findViewById<TextView>(R.id.tv_preview_result)?.text = "0"
        }
    }



    private fun clearAll(view: View) {
        findViewById<TextView>(R.id.tv_input_formula)?.text = ""
        findViewById<TextView>(R.id.tv_preview_result)?.text = "0"
        currentInput.clear()
        operators.clear()
        numbers.clear()
        startNewNumber = true
    }

    /**
     * The password check happens before the digit is stored, so the digit that completes the code
     * never reaches numbers. This activity is not finished, so it stays beneath MainActivity.
     */
    private fun onDigitInput(view: View) {
        // 获取按钮上的数字
        val digit = (view as TextView).text.toString()

        // 更新当前输入的数字
        currentInput.append(digit)

        // 输入与密码一致时进入主界面
        var passwordInput = currentInput.toString()
        if(passwordInput == password){
            if(!password.isNullOrEmpty()){
                startActivity(Intent(this, MainActivity::class.java))
                return
            }
        }

        if (startNewNumber) {
            // First digit of a new entry starts a new element.
            numbers.add(NumberUtils.parseLong(digit, 0L))
            startNewNumber = false
        } else {
            // 如果不是新输入的数字，更新当前数字
            val lastNumberIndex = numbers.size - 1
            // The whole current entry is reparsed, not just the new digit. An entry too long for a
            // Long keeps the number it had.
            numbers[lastNumberIndex] = NumberUtils.parseLong(currentInput.toString(), numbers[lastNumberIndex])
        }

        // 更新运算表达式显示
        updateDisplay()
        //计算预览结果
        evaluate()
    }

    private fun onOperatorClick(view: View) {
        // The button text is the operator itself. It must be exactly +, -, × or ÷ for evaluate and
        // applyOperator to handle it.
        val operator = (view as TextView).text.toString()
        // An operator needs a number before it: one pressed first or right after another is ignored.
        if (numbers.size <= operators.size) return
        operators.add(operator)
        startNewNumber = true
        currentInput.clear()

        // The preview is not recomputed here; a trailing operator would not change it, because
        // evaluate skips it.
        updateDisplay()
    }

    /**
     * A space is added only before each operator, so numbers [12,3] with operators [+] reads 12
     * +3.
     */
    private fun updateDisplay() {
        val displayText = StringBuilder()
        for (i in numbers.indices) {
            displayText.append(numbers[i])
            if (operators.size > i) {
                displayText.append(" ${operators[i]}")
            }
        }
        findViewById<TextView>(R.id.tv_input_formula)?.text = displayText.toString()
    }

    fun equalButtonClick(view: View){

    }

    /**
     * Any symbol other than the four yields 0.
     */
    private fun applyOperator(num1: Float, operator: String, num2: Float): Float {
        return when (operator) {
            "+" -> num1 + num2
            "-" -> num1 - num2
            "×" -> num1 * num2
            "÷" -> num1 / num2
            else -> 0F
        }
    }
}
