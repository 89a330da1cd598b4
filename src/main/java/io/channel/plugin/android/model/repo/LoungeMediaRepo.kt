package io.channel.plugin.android.model.repo

import io.channel.plugin.android.model.api.LoungeMedia

/**
 * The lounge media of the types asked for; empty when the channel has none.
 */
class LoungeMediaRepo(
    val loungeMedia: List<LoungeMedia>,
)
