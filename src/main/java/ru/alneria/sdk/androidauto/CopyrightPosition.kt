package ru.alneria.sdk.androidauto

/**
 * Позиция копирайта на экране
 * @param gravity гравитация, которая описывает расположение копирайта на экране
 * @param margins отступы для копирайта
 */
data class CopyrightPosition(val gravity: Int, val margins: CopyrightMargins)
