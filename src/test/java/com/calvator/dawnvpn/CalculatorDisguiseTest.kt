/*
 * Tests the settings screen that swaps the app's launcher entry for a calculator, the calculator
 * itself, and the two launcher activities. The screen stores a password and a mode in the default
 * shared preferences and switches which launcher component is enabled; the test reads both back.
 * The calculator reads that password. It starts MainActivity when no password is set, or when a
 * typed number equals it. Each launcher is expected to start its target once and finish in
 * onCreate.
 */
package com.calvator.dawnvpn

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** HiddenMe (the "camouvpn" link), the calculator Calue and the two launchers NetDirect / NetCalue. */
@RunWith(RobolectricTestRunner::class)
class CalculatorDisguiseTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences(null as String?, Context.MODE_PRIVATE)
    /**
     * The component's state as the package manager reports it; DEFAULT means it was never changed.
     */
    private fun state(cls: String) = app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.calvator.dawnvpn.$cls"))
    /**
     * Takes the next recorded activity start off the queue, so each start is seen once. Returns
     * null when none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    @Test
    fun hiddenMeSwitchesTheLauncherToTheCalculatorAndBack() {
        val on = Robolectric.buildActivity(HiddenMe::class.java).setup().get()
        // The switch goes on before the password is typed; save then stores both values and
        // finishes the screen.
        on.findViewById<Switch>(R.id.calesw).performClick()
        on.findViewById<EditText>(R.id.autolock_password).setText("1234")
        on.findViewById<Button>(R.id.save).performClick()
        assertTrue(on.isFinishing)
        assertEquals("1234", prefs.getString("calPassword", null))
        assertEquals("Cale", prefs.getString("HiddenMeModel", null))
        // After saving, only the calculator launcher is enabled and the direct one is disabled.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("NetCalue"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("NetDirect"))

        // Reopened, the screen shows the disguise on; switching it off clears it and restores NetDirect.
        val off = Robolectric.buildActivity(HiddenMe::class.java).setup().get()
        val sw = off.findViewById<Switch>(R.id.calesw)
        assertTrue(sw.isChecked && off.findViewById<EditText>(R.id.autolock_password).isEnabled)
        sw.performClick()
        // Switching off writes empty strings instead of removing the keys, so getString returns ""
        // rather than the null default.
        assertEquals("", prefs.getString("calPassword", null))
        assertEquals("", prefs.getString("HiddenMeModel", null))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("NetCalue"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("NetDirect"))
    }

    @Test
    fun hiddenMeRefusesAnEmptyPassword() {
        val screen = Robolectric.buildActivity(HiddenMe::class.java).setup().get()
        screen.findViewById<Switch>(R.id.calesw).performClick()
        screen.findViewById<Button>(R.id.save).performClick()
        // The empty password is refused with this toast. The key stays absent and the calculator
        // launcher keeps its default state.
        assertEquals("请填写密码", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertNull(prefs.getString("calPassword", null))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state("NetCalue"))
    }

    @Test
    fun calculatorWithoutPasswordOpensTheApp() {
        // No password is stored, so the calculator starts the main screen right at setup.
        Robolectric.buildActivity(Calue::class.java).setup()
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun calculatorComputesAndOpensTheAppOnThePassword() {
        prefs.edit().putString("calPassword", "1234").commit()
        val calc = Robolectric.buildActivity(Calue::class.java).setup().get()
        fun press(vararg ids: Int) = ids.forEach { calc.findViewById<android.view.View>(it).performClick() }
        val formula = calc.findViewById<TextView>(R.id.tv_input_formula)
        val preview = calc.findViewById<TextView>(R.id.tv_preview_result)

        press(R.id.tv_two, R.id.tv_add, R.id.tv_three, R.id.tv_multiply, R.id.tv_four)
        // Operators appear with a leading space. The preview follows precedence, 2 + 3 × 4 = 14,
        // and prints as a Double, hence "14.0".
        assertEquals("2 +3 ×4", formula.text.toString())
        assertEquals("14.0", preview.text.toString())
        press(R.id.iv_back)                     // drops the number 4 ...
        assertEquals("2 +3 ×", formula.text.toString())
        press(R.id.iv_back, R.id.tv_five)       // ... then the ×, and 5 extends the 3
        assertEquals("2 +35", formula.text.toString())
        // 2 + 35 = 37, again shown as a Double.
        assertEquals("37.0", preview.text.toString())
        press(R.id.tv_divide, R.id.tv_zero, R.id.tv_minus, R.id.tv_one)
        // The formula is 2 + 35 ÷ 0 − 1. 35 ÷ 0 is positive infinity in double arithmetic, and
        // adding 2 and subtracting 1 keeps it infinite.
        assertEquals("Infinity", preview.text.toString())
        press(R.id.tv_clear)
        assertEquals("", formula.text.toString())
        // Clear empties the formula and resets the preview to a plain 0.
        assertEquals("0", preview.text.toString())

        // A wrong code is just a number ...
        press(R.id.tv_four, R.id.tv_three, R.id.tv_two, R.id.tv_one)
        // 4321 is not the password, so it is only evaluated and no activity starts.
        assertEquals("4321.0", preview.text.toString())
        assertNull(nextStarted())
        // ... the password typed as one number opens the app.
        press(R.id.tv_add, R.id.tv_one, R.id.tv_two, R.id.tv_three, R.id.tv_four)
        assertEquals(MainActivity::class.java.name, nextStarted().component?.className)
    }

    @Test
    fun calculatorIgnoresAnOperatorWithoutANumber() {
        prefs.edit().putString("calPassword", "1234").commit()
        val calc = Robolectric.buildActivity(Calue::class.java).setup().get()
        fun press(vararg ids: Int) = ids.forEach { calc.findViewById<android.view.View>(it).performClick() }
        // The leading + is dropped because no number comes before it. × right after + is dropped
        // as well, leaving 5 + 2 = 7.
        press(R.id.tv_add, R.id.tv_five, R.id.tv_add, R.id.tv_multiply, R.id.tv_two)
        assertEquals("5 +2", calc.findViewById<TextView>(R.id.tv_input_formula).text.toString())
        assertEquals("7.0", calc.findViewById<TextView>(R.id.tv_preview_result).text.toString())
        // On an empty formula, + is ignored and back removes nothing, so 5 starts a fresh formula.
        press(R.id.tv_clear, R.id.tv_add, R.id.iv_back, R.id.tv_five)
        assertEquals("5", calc.findViewById<TextView>(R.id.tv_input_formula).text.toString())
    }

    @Test
    fun launchersOpenTheirTargetOnceAndLeave() {
        // Each pair links a launcher to the activity it must start.
        for ((launcher, target) in listOf(NetDirect::class.java to MainActivity::class.java, NetCalue::class.java to Calue::class.java)) {
            // Android never resumes an activity that finished in onCreate.
            val entry = Robolectric.buildActivity(launcher).create().get()
            // Exactly one start is recorded: the target, then nothing more.
            assertEquals(target.name, nextStarted().component?.className)
            assertNull(nextStarted())
            // Finished, so Back from the target leaves the app instead of starting the target again.
            assertTrue(entry.isFinishing)
        }
    }
}
