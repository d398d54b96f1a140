package com.belvetec.ang.ui.avlodon

import android.os.Build
import androidx.compose.ui.graphics.Color

/** Avlodon palette: dark-blue background, cyan/blue/violet accents, soft text.
 * Dark/light fully switch via [AvTheme]. Live blur-behind needs API 31+ ([hardwareBlur]). */
object Av {
    /**
     * Getters rather than stored values, so each read re-checks the mode. A plain val would keep
     * the colour chosen at first access.
     */
    private val dark get() = AvTheme.dark
    val bg get() = Color(if (dark) 0xFF070A12 else 0xFFE8EDF5)       // тёмно-синий фон
    val bg2 get() = Color(if (dark) 0xFF101625 else 0xFFF9FBFE)
    val blue get() = Color(if (dark) 0xFF287BFF else 0xFF1F6BFF)     // основной
    val cyan get() = Color(if (dark) 0xFF00D4FF else 0xFF0098D4)     // неоновый cyan
    val success get() = Color(if (dark) 0xFF20DFA0 else 0xFF0E9F6E)
    val warn get() = Color(if (dark) 0xFFFFB547 else 0xFFD98200)
    val danger get() = Color(if (dark) 0xFFFF5C7A else 0xFFE0344E)
    val text get() = Color(if (dark) 0xFFFFFFFF else 0xFF0E1726)
    val textDim get() = Color(if (dark) 0xFF929DB2 else 0xFF5E6B7E)
    /**
     * The divider is the text colour at low alpha rather than an opaque shade, so it blends over
     * either background.
     */
    val line get() = if (dark) Color.White.copy(alpha = 0.16f) else Color(0xFF0E1726).copy(alpha = 0.10f)
    val violet get() = Color(if (dark) 0xFF7A5CFF else 0xFF8C74FF)   // фиолетовый акцент

    /** Live blur behind panels — API 31+ only. */
    val hardwareBlur: Boolean get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
}
