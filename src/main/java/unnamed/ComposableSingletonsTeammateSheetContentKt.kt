/*
 * Holds two Compose lambdas, each built once around the INSTANCE of a matching class, so every
 * reference to a field shares one lambda object.
 */
package unnamed

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

internal object `ComposableSingletons$TeammateSheetContentKt` {
  /**
   * Passing false creates the lambda as untracked, and the integer is its fixed key.
   */
  internal val `lambda-1`: (Composer, Int) -> Unit = composableLambdaInstance(-267320602, false, `ComposableSingletons$TeammateSheetContentKt$1`.INSTANCE) as (Composer, Int) -> Unit

  /**
   * Built the same way as lambda-1, but with its own key and block.
   */
  internal val `lambda-2`: (Composer, Int) -> Unit = composableLambdaInstance(1599216802, false, `ComposableSingletons$TeammateSheetContentKt$2`.INSTANCE) as (Composer, Int) -> Unit
}
