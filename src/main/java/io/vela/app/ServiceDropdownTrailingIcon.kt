/*
 * Draws the dropdown's trailing arrow icon. Because openState is read on each composition, the
 * icon redraws whenever that open flag changes.
 */
package io.vela.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ServiceDropdownTrailingIcon(
  private val openState: MutableState<Boolean>,
) {
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke() {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = openState.value)
  }
}
