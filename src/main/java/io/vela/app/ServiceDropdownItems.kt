/*
 * Builds the service dropdown's entries, one menu item per (id, label) pair, with only the label
 * shown.
 */
package io.vela.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ServiceDropdownItems(
  private val services: List<Pair<String, String>>,
  private val onChange: (String) -> Unit,
  private val openState: MutableState<Boolean>,
) {
  @Composable
  operator fun invoke(@Suppress("unused") columnScope: ColumnScope) {
    // Items follow the list's order, and an empty list gives no items. A click reports the id, not
    // the label, and then closes the menu.
    services.forEach { (id, label) ->
      DropdownMenuItem(
        text = { Text(label) },
        onClick = {
          onChange(id)
          openState.value = false
        },
      )
    }
  }
}
