package ru.alneria.sdk.androidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Size
import android.view.Gravity
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.alneria.sdk.map.ProductType

/**
 * класс для управления состоянием копирайта на экране.
 * @param context контекст к которому привязывается копирайт
 */
internal class Copyright(private val context: Context) {

    /**
     * This is read once at construction, so later changes of layout direction are not picked up.
     */
    private val isLtrLayout = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR

    private val baseScreenSize = Size(800, 400)

    private val copyrightBaseSize = Size(45, 24)

    /**
     * Копирайт, который можно отобразить на экране
     */
    private val _copyrightBitmap = MutableStateFlow<Bitmap?>(null)
    val copyrightBitmap = _copyrightBitmap.asStateFlow()

    /**
     * позиция, которую надо использовать при рендеринге для отображения копирайта
     */
    private val _rendererPosition = MutableStateFlow(Point(0, 0))
    val rendererPosition = _rendererPosition.asStateFlow()

    /**
     * Размер экрана, на который выводится изображение
     */
    var screenSize: Size = Size(0, 0)
        set(value) {
            // An unchanged size returns early, so the bitmap is not rebuilt. A negative side
            // throws IllegalArgumentException, but zero is accepted and leaves no bitmap.
            if (value == field)
                return
            require(value.width >= 0 && value.height >= 0) {
                "Invalid screen size $value"
            }
            field = value
            updateCopyrightPositionAndBitmap()
        }

    /**
     * Позиция для отображения копирайта
     */
    var position: CopyrightPosition =
        CopyrightPosition(
            gravity = Gravity.BOTTOM or Gravity.END,
            margins = CopyrightMargins(right = 20, bottom = 20)
        )
        set(value) {
            if (value == field)
                return
            require(
                value.margins.left >= 0 && value.margins.top >= 0 &&
                    value.margins.right >= 0 && value.margins.bottom >= 0
            ) {
                "Invalid copyright margins ${value.margins}"
            }
            field = value
            // Only the position is recalculated, because the bitmap size does not depend on
            // position.
            updateCopyrightPosition()
        }

    /**
     * Тип продукта, для которого надо сгенерировать копирайт
     */
    var productType: ProductType = ProductType.DGIS
        set(value) {
            if (value == field)
                return
            field = value
            // The product type selects the drawable, so the bitmap is rebuilt.
            updateCopyrightPositionAndBitmap()
        }

    /**
     * Признак того, что копирайт должен быть размещен на экране
     */
    var visible = false
        set(value) {
            if (value == field)
                return
            field = value
            // This publishes the cached bitmap, which stays null until screenSize or productType
            // has changed at least once.
            _copyrightBitmap.value = if (value) bitmap else null
        }

    private var bitmap: Bitmap? = null

    private fun updateCopyrightPosition() {
        val copyrightSize = calculateCopyrightSize(
            screenSize = screenSize,
            baseScreenSize = baseScreenSize,
            copyrightBaseSize = copyrightBaseSize
        )
        _rendererPosition.value = calculateCopyrightPosition(
            screenSize = screenSize,
            copyrightSize = copyrightSize,
            gravity = position.gravity,
            copyrightMargins = position.margins,
            isLtrLayout = isLtrLayout,
        )
    }

    private fun updateCopyrightPositionAndBitmap() {
        val copyrightSize = calculateCopyrightSize(
            screenSize = screenSize,
            baseScreenSize = baseScreenSize,
            copyrightBaseSize = copyrightBaseSize
        )
        // The bitmap is regenerated even while hidden, so setting visible later publishes it
        // without redrawing. A size that scales to zero on either side gets no bitmap.
        if (copyrightSize.width > 0 && copyrightSize.height > 0)
            bitmap = createCopyrightBitmap(copyrightSize, productType, context)
        else
            bitmap = null
        _rendererPosition.value = calculateCopyrightPosition(
            screenSize = screenSize,
            copyrightSize = copyrightSize,
            gravity = position.gravity,
            copyrightMargins = position.margins,
            isLtrLayout = isLtrLayout,
        )
        // While hidden the flow keeps null, and the new bitmap is published only once visible.
        if (visible)
            _copyrightBitmap.value = bitmap
    }
}
