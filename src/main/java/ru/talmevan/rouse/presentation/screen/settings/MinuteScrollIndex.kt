package ru.talmevan.rouse.presentation.screen.settings

/**
 * Индекс первого видимого элемента в ленте минут: на [lead] позиций
 * раньше [current], зажат снизу нулём.
 */
fun minuteScrollIndex(current: Int, lead: Int = 3): Int =
    (current - lead).coerceAtLeast(0)
