package ru.alneria.sdk.androidauto

/**
 * Отступы копирайта от краёв экрана, в пикселях
 */
data class CopyrightMargins(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0)
