package ru.alneria.sdk.androidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.Gravity
import androidx.core.content.ContextCompat
import ru.alneria.sdk.R
import ru.alneria.sdk.map.ProductType

/**
 * Расчет позиции копирайта на экране
 * @param screenSize размеры экрана, на котором надо отрисовать копирайт
 * @param gravity позицию, в которой должен быть размещен копирайт
 * @param copyrightSize размеры копирайта
 * @param copyrightMargins отступы копирайта
 * @param isLtrLayout признак того, что выставлено отображение для ltr языков
 * @return координаты для отображения копирайта на экране
 */
internal fun calculateCopyrightPosition(
    screenSize: Size,
    copyrightSize: Size,
    gravity: Int,
    copyrightMargins: CopyrightMargins,
    isLtrLayout: Boolean
): Point {
    // корректируем отступы, чтобы отступы не вышли за границы экрана
    val correctMargins = correctCopyrightMargins(copyrightMargins, copyrightSize, screenSize)

    var left = screenSize.width - copyrightSize.width - correctMargins.right

    // The order matters because Android gravity bits overlap. START contains the LEFT bits, END
    // contains the RIGHT bits, and LEFT and RIGHT both contain CENTER_HORIZONTAL, so the more
    // specific flags are tested first.
    when {
        (gravity and Gravity.START) == Gravity.START -> {
            if (isLtrLayout)
                left = correctMargins.left
        }
        (gravity and Gravity.END) == Gravity.END -> {
            if (!isLtrLayout)
                left = correctMargins.left
        }
        (gravity and Gravity.LEFT) == Gravity.LEFT -> left = correctMargins.left
        (gravity and Gravity.RIGHT) == Gravity.RIGHT -> left = screenSize.width - copyrightSize.width - correctMargins.right
        (gravity and Gravity.CENTER_HORIZONTAL) == Gravity.CENTER_HORIZONTAL -> {
            val centerWithoutMargins = (screenSize.width - copyrightSize.width) / 2
            left = centerWithoutMargins
        }
        else -> left = correctMargins.left
    }

    var top = screenSize.height - copyrightSize.height - correctMargins.top

    // BOTTOM and TOP both contain the CENTER_VERTICAL bits, so centering is tested last.
    when {
        (gravity and Gravity.BOTTOM) == Gravity.BOTTOM -> top = correctMargins.bottom
        (gravity and Gravity.TOP) == Gravity.TOP -> top = screenSize.height - copyrightSize.height - correctMargins.top
        (gravity and Gravity.CENTER_VERTICAL) == Gravity.CENTER_VERTICAL -> {
            val centerWithoutMargins = (screenSize.height - copyrightSize.height) / 2
            top = centerWithoutMargins
        }
        else -> top = correctMargins.bottom
    }

    return Point(left, top)
}

/**
 * Расчет размеров копирайта при заданном размере экрана
 * @param screenSize размеры экрана
 * @param baseScreenSize изначальные размеры экрана
 * @param copyrightBaseSize изначальные размеры копирайта
 */
internal fun calculateCopyrightSize(
    screenSize: Size,
    baseScreenSize: Size,
    copyrightBaseSize: Size
): Size {
    val widthRatio = screenSize.width.toFloat() / baseScreenSize.width.toFloat()
    val heightRatio = screenSize.height.toFloat() / baseScreenSize.height.toFloat()

    val copyrightWidth = (copyrightBaseSize.width * widthRatio).toInt()
    val copyrightHeight = (copyrightBaseSize.height * heightRatio).toInt()

    return Size(copyrightWidth, copyrightHeight)
}

/**
 * Преобразование вектора в битмап.
 * @param drawable вектор для копирайта
 * @param size целевой размер битмапа
 * @return битмап копирайта
 */
internal fun convertVectorDrawableToBitmap(drawable: Drawable, size: Size): Bitmap {
    // Both sides must be positive, because Bitmap.createBitmap throws IllegalArgumentException for
    // zero.
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(bitmap)
    // The drawable is stretched to fill the whole bitmap, whatever its own aspect ratio.
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

/**
 * Скорректировать отступы чтобы копирайт не вышел за границы экрана
 * Отрицательный отступ заменяется на 0, а отступ больше доступного на экране пространства ограничивается этим пространством
 * @param copyrightSize размер копирайта
 * @param screenSize размер экрана
 */
internal fun correctCopyrightMargins(
    margins: CopyrightMargins,
    copyrightSize: Size,
    screenSize: Size
): CopyrightMargins {
    val availableWidth = screenSize.width - copyrightSize.width
    val availableHeight = screenSize.height - copyrightSize.height

    return CopyrightMargins(
        left = margins.left.coerceAtLeast(0).coerceAtMost(availableWidth),
        top = margins.top.coerceAtLeast(0).coerceAtMost(availableHeight),
        right = margins.right.coerceAtLeast(0).coerceAtMost(availableWidth),
        bottom = margins.bottom.coerceAtLeast(0).coerceAtMost(availableHeight),
    )
}

/**
 * Сгенерировать битмап для копирайта карты
 * @param copyrightSize размеры копирайта
 * @param productType тип продукта
 * @param context контекст, внутри которого создаем битмап
 * @return копирайт для отрисовки
 */
internal fun createCopyrightBitmap(
    copyrightSize: Size,
    productType: ProductType,
    context: Context
): Bitmap {
    // `!!` throws NullPointerException if the drawable cannot be loaded.
    val vector = ContextCompat.getDrawable(context, productType.getCopyrightDrawableRes())!!
    return convertVectorDrawableToBitmap(vector, copyrightSize)
}

/**
 * Получить ресурс с векторным изображением, которое отрисовывает копирайт карты
 * @receiver тип продукта
 * @return id ресурса, который является копирайтом
 */
internal fun ProductType.getCopyrightDrawableRes() = when (this) {
    // Used as an expression, this when must cover every ProductType, so a new type does not
    // compile until it has a drawable here.
    ProductType.DGIS -> R.drawable.dgis_ic_2gis
    ProductType.URBI -> R.drawable.dgis_ic_urbi
}
