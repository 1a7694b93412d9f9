package ru.alneria.sdk.androidauto

import android.graphics.Point
import android.util.Size
import android.view.Gravity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CopyrightRulesTest {
    private fun place(gravity: Int, margins: CopyrightMargins, ltr: Boolean = true) =
        calculateCopyrightPosition(Size(800, 400), Size(45, 24), gravity, margins, ltr)

    @Test
    fun placedPerGravityFromTheBottomLeft() {
        val bottomEnd = CopyrightMargins(right = 20, bottom = 20)
        // Bottom-end gives x = 800 - 45 - 20 = 735 and y = 20; right to left, the end is the left
        // edge, where no margin is given, so x = 0; centred gives (800 - 45) / 2 = 377 and (400 -
        // 24) / 2 = 188; top with margin 10 gives y = 400 - 24 - 10 = 366.
        assertEquals(Point(735, 20), place(Gravity.BOTTOM or Gravity.END, bottomEnd))
        assertEquals(Point(0, 20), place(Gravity.BOTTOM or Gravity.END, bottomEnd, ltr = false))
        assertEquals(Point(377, 188), place(Gravity.CENTER, bottomEnd))
        assertEquals(Point(10, 366), place(Gravity.TOP or Gravity.START, CopyrightMargins(left = 10, top = 10)))
        // margins are clamped to the screen
        assertEquals(Point(0, 376), place(Gravity.BOTTOM or Gravity.RIGHT, CopyrightMargins(right = 9999, bottom = 9999)))
    }

    @Test
    fun sizeScalesWithTheScreen() {
        // The screen is twice the 800 by 400 reference, so 45 by 24 doubles to 90 by 48.
        assertEquals(Size(90, 48), calculateCopyrightSize(Size(1600, 800), Size(800, 400), Size(45, 24)))
    }
}
