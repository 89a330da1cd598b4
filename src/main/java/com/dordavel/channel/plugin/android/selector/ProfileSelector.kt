package com.dordavel.channel.plugin.android.selector

import com.dordavel.channel.plugin.android.store.ProfileStore
import io.channel.plugin.android.model.entity.ProfileEntity

object ProfileSelector {

    /**
     * The known person of that type and id, or null when the store holds none.
     */
    @JvmStatic
    fun getProfile(personType: String?, personId: String?): ProfileEntity? =
        ProfileStore.get().profiles.get().firstOrNull { it.personType == personType && it.id == personId }
}
