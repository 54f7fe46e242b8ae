/*
 * Click handler that passes its fixed cast member to onPerson when invoked.
 */
package cz.quavimex.tv.ui.screens

import cz.quavimex.tv.data.CastMember

internal class PersonClick(
    private val onPerson: (CastMember) -> Unit,
    private val person: CastMember,
) : () -> Unit {
  override fun invoke() = onPerson(person)
}
