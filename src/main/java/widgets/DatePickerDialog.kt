/*
 * Builds and at once shows an AlertDialog with day, month and year NumberPickers, started from a
 * dd.MM.yyyy string or today. Month and year changes recompute the day range, and the OK button
 * gets a DatePickerListener built from this instance and the listener. createNumberPicker styles
 * each picker through reflection, ignoring failures.
 */
package widgets

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.NumberPicker
import androidx.core.content.ContextCompat
import app.scan.input.DatePickerListener
import callbacks.NoArgCallback
import com.renvotro.tsd.R
import java.util.Calendar
import kotlin.math.max
import kotlin.math.min

/**
 * Диалог выбора даты — три NumberPicker'а «день / месяц / год» в одном диалоге с
 * OK/Отмена.
 *
 * [neutralText] — необязательная третья кнопка диалога; по её нажатию вызывается [onNeutral].
 */
class DatePickerDialog(
    context: Context,
    initialDate: String,
    listener: ((String) -> Unit)?,
    neutralText: String? = null,
    onNeutral: NoArgCallback? = null,
    onDismiss: NoArgCallback? = null
) {

    /**
     * internal rather than private, so module code given this instance can read the chosen values.
     */
    internal val dayPicker: NumberPicker
    internal val monthPicker: NumberPicker
    internal val yearPicker: NumberPicker
    /**
     * Index matches the zero-based Calendar.MONTH, so picker values map directly.
     */
    private val monthNames = arrayOf(
        "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"
    )

    init {
        val now = Calendar.getInstance()
        // The clone keeps today, with its time of day, when the string lacks exactly three
        // dot-separated parts.
        val initialCal = (now.clone() as Calendar).apply {
            val parts = initialDate.trim().split(".")
            if (parts.size == 3) {
                try {
                    set(parts[2].toInt(), parts[1].toInt() - 1, parts[0].toInt())
                } catch (e: Exception) {
                    // A non-numeric part throws NumberFormatException and the current date is
                    // restored.
                    time = now.time
                }
            }
        }

        val pickerHeight = context.resources.getDimensionPixelSize(R.dimen.skv_picker_height)
        // Pixels divided by scaledDensity give sp; createNumberPicker multiplies back, e.g. 48 px
        // at density 3 gives 16, then 48 px again.
        val pickerTextSp = context.resources.getDimension(R.dimen.text_list_item) / context.resources.displayMetrics.scaledDensity
        val pickerTextColor = ContextCompat.getColor(context, R.color.on_surface_default)
        dayPicker = createNumberPicker(context, pickerTextSp, pickerTextColor)
        monthPicker = createNumberPicker(context, pickerTextSp, pickerTextColor)
        yearPicker = createNumberPicker(context, pickerTextSp, pickerTextColor)

        dayPicker.minValue = 1
        // The range comes from the initial month, e.g. 28 or 29 for February.
        dayPicker.maxValue = initialCal.getActualMaximum(Calendar.DAY_OF_MONTH)
        dayPicker.value = initialCal.get(Calendar.DAY_OF_MONTH)
        dayPicker.setFormatter { "%02d".format(it) }

        monthPicker.minValue = 0
        monthPicker.maxValue = 11
        monthPicker.displayedValues = monthNames
        monthPicker.value = initialCal.get(Calendar.MONTH)

        // Current year ±10, widened to the initial year: one 15 years back lowers the minimum to
        // current minus 15.
        yearPicker.minValue = min(now.get(Calendar.YEAR) - 10, initialCal.get(Calendar.YEAR))
        yearPicker.maxValue = max(now.get(Calendar.YEAR) + 10, initialCal.get(Calendar.YEAR))
        yearPicker.value = initialCal.get(Calendar.YEAR)

        // При смене месяца или года пересчитывается допустимое число дней в месяце,
        // а выбранный день не должен выходить за него (например 31 мая -> июнь).
        val onMonthYearChanged: () -> Unit = {
            val cal = Calendar.getInstance().apply {
                set(Calendar.YEAR, yearPicker.value)
                set(Calendar.MONTH, monthPicker.value)
                set(Calendar.DAY_OF_MONTH, 1)
            }
            dayPicker.maxValue = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
        }
        // The callback builds its Calendar at day 1, so today's day cannot roll the month over (31
        // would push February into March); lowering maxValue makes NumberPicker clamp a larger
        // selected day.
        monthPicker.setOnValueChangedListener { _, _, _ -> onMonthYearChanged() }
        yearPicker.setOnValueChangedListener { _, _, _ -> onMonthYearChanged() }

        // Zero widths with weights 1 : 1.6 : 1.2 split the row, giving the month name about 42%.
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            setPadding(context.resources.getDimensionPixelSize(R.dimen.skv_bet_padding), 0, context.resources.getDimensionPixelSize(R.dimen.skv_bet_padding), 0)
            addView(dayPicker, LinearLayout.LayoutParams(0, pickerHeight, 1f))
            addView(monthPicker, LinearLayout.LayoutParams(0, pickerHeight, 1.6f))
            addView(yearPicker, LinearLayout.LayoutParams(0, pickerHeight, 1.2f))
        }

        // With a null listener OK only closes the dialog, as Cancel does.
        val dialog = android.app.AlertDialog.Builder(context)
            .setView(container)
            // The chosen date goes to the listener as dd.MM.yyyy.
            .setPositiveButton(android.R.string.ok, listener?.let { DatePickerListener(this, it) })
            .setNegativeButton(android.R.string.cancel, null)
            .apply {
                // The neutral button exists only when text is given; with a null onNeutral it just
                // closes.
                if (neutralText != null) {
                    setNeutralButton(neutralText) { _, _ -> onNeutral?.invoke() }
                }
            }
            .create()
        dialog.setOnDismissListener { onDismiss?.invoke() }
        dialog.window?.setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
        // Showing happens in the constructor, so creating an instance displays the dialog.
        dialog.show()
    }

    companion object {

        private fun createNumberPicker(context: Context, textSizeSp: Float, textColor: Int): NumberPicker {
            return NumberPicker(context).apply {
                // Встроенное поле ввода не получает фокус, поэтому клавиатура не появляется.
                descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // Размер и цвет текста колеса задаются через приватное поле mSelectorWheelPaint.
                try {
                    val paintField = NumberPicker::class.java.getDeclaredField("mSelectorWheelPaint").apply {
                        isAccessible = true
                    }
                    (paintField.get(this) as android.graphics.Paint).apply {
                        this.textSize = textSizeSp * context.resources.displayMetrics.scaledDensity
                        color = textColor
                    }
                } catch (_: Exception) { }
                // setDividerColor доступен с API 29 и вызывается через рефлексию.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    try {
                        // Calls the public API 29 setter via getMethod; any failure keeps the
                        // default divider.
                        NumberPicker::class.java.getMethod("setDividerColor", Int::class.javaPrimitiveType)
                            .invoke(this, ContextCompat.getColor(context, R.color.divider_default))
                    } catch (_: Exception) { }
                }
            }
        }
    }
}
