package ru.talmevan.rouse.presentation.screen.settings

/** Метка периода повтора с правильным русским склонением. */
sealed interface IntervalLabel {
    /** 1 → «час». */
    data object EveryHour : IntervalLabel
    /** 2–4 → «X часа». */
    data class FewHours(val hours: Int) : IntervalLabel
    /** Остальные → «X часов». */
    data class ManyHours(val hours: Int) : IntervalLabel
}

/**
 * Only exactly 1 and 2..4 are matched; every other value, including 0, negatives and 21, becomes
 * ManyHours.
 */
fun intervalLabel(hours: Int): IntervalLabel = when {
    hours == 1 -> IntervalLabel.EveryHour
    hours in 2..4 -> IntervalLabel.FewHours(hours)
    else -> IntervalLabel.ManyHours(hours)
}
