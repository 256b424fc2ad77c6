package io.vela.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class MainActivityKtApp2ExternalSyntheticLambda5(
    private val action: Function0<Any?>,
    private val scope: CoroutineScope,
    private val service: MutableState<String>,
    private val token: MutableState<String>,
    private val email: MutableState<String>,
    private val ctx: Context,
    private val fourthState: MutableState<String>,
    private val fifthState: MutableState<String>
) : Function0<Any?> {
    /**
     * All eight captured values go to the callee in declaration order, so reordering these
     * constructor parameters changes which state each argument fills.
     */
    override fun invoke(): Any? {
        return `MainActivityKt$App$2`.`$r8$lambda$U8lFVBZPnP8G_nKkuXKlfGNubh0`(
            action, scope, service, token, email, ctx, fourthState, fifthState
        )
    }
}
