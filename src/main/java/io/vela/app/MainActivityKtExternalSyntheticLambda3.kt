package io.vela.app

import androidx.compose.runtime.Composer

// Restarts the composable with the captured arguments on recomposition.
internal class MainActivityKtExternalSyntheticLambda3(
    private val response: MeResponse,
    private val text1: String,
    private val text2: String,
    private val onFirst: Function1<Any?, Any?>,
    private val text3: String,
    private val onSecond: Function1<Any?, Any?>,
    private val flag: Boolean,
    private val onA: Function0<Any?>,
    private val onB: Function0<Any?>,
    private val onC: Function0<Any?>,
    private val onD: Function0<Any?>,
    private val onE: Function0<Any?>,
    private val onF: Function0<Any?>,
    private val onG: Function0<Any?>,
    private val text4: String,
    private val count: Int,
    private val index: Int
) : Function2<Any?, Any?, Any?> {
    /**
     * p1 must be a Composer and p2 an Int, or the casts throw ClassCastException. The seventeen
     * captured values are forwarded unchanged, in the order they are declared.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return `$r8$lambda$YW1j4X5P1JWXkAb19GJrtaM84s4`(
            response, text1, text2, onFirst, text3, onSecond, flag,
            onA, onB, onC, onD, onE, onF, onG, text4, count, index,
            p1 as Composer, p2 as Int
        )
    }
}
