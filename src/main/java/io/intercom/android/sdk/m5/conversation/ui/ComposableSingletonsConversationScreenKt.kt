/*
 * Keeps one shared instance of each composable lambda for the conversation screen, built when the
 * object is first used, so callers can reuse the same function objects across recompositions. Each
 * field wraps a singleton block via composableLambdaInstance with tracking turned off, and each
 * getter returns its field.
 */
package io.intercom.android.sdk.m5.conversation.ui

import androidx.compose.material.SnackbarData
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Holds the cached composable lambdas used by the conversation screen.
object `ComposableSingletons$ConversationScreenKt` {
    /**
     * Takes the snackbar data plus the Composer and change flags; the method reference adapts the
     * wrapped lambda to this three-argument function type.
     */
    @JvmField
    var lambda_1: (SnackbarData, Composer, Int) -> Unit = composableLambdaInstance(1054749428,
        false, `ComposableSingletons$ConversationScreenKt$1`.INSTANCE)::invoke

    /**
     * This and the following three fields take only the Composer and change flags, so the wrapped
     * lambda is cast straight to the two-argument function type.
     */
    @JvmField
    var lambda_2: (Composer, Int) -> Unit = composableLambdaInstance(-1774546528,
        false, `ComposableSingletons$ConversationScreenKt$2`.INSTANCE) as (Composer, Int) -> Unit

    @JvmField
    var lambda_3: (Composer, Int) -> Unit = composableLambdaInstance(1448885348,
        false, `ComposableSingletons$ConversationScreenKt$3`.INSTANCE) as (Composer, Int) -> Unit

    @JvmField
    var lambda_4: (Composer, Int) -> Unit = composableLambdaInstance(-166217544,
        false, `ComposableSingletons$ConversationScreenKt$4`.INSTANCE) as (Composer, Int) -> Unit

    @JvmField
    var lambda_5: (Composer, Int) -> Unit = composableLambdaInstance(-2080970892,
        false, `ComposableSingletons$ConversationScreenKt$5`.INSTANCE) as (Composer, Int) -> Unit

    /**
     * The fields are var, so if one is reassigned, its getter returns the new value from then on.
     */
    internal fun getLambda_1(): (SnackbarData, Composer, Int) -> Unit {
        return lambda_1
    }

    internal fun getLambda_2(): (Composer, Int) -> Unit {
        return lambda_2
    }

    internal fun getLambda_3(): (Composer, Int) -> Unit {
        return lambda_3
    }

    internal fun getLambda_4(): (Composer, Int) -> Unit {
        return lambda_4
    }

    internal fun getLambda_5(): (Composer, Int) -> Unit {
        return lambda_5
    }
}
