package com.dordavel.channel.plugin.android.store;

import io.channel.plugin.android.model.entity.ProfileEntity;

import java.util.Collections;
import java.util.List;

/**
 * The people known to the plug-in, whose names and avatars messages show; none until they are set.
 */
public class ProfileStore {

    private static final ProfileStore instance = new ProfileStore();

    /**
     * The starting list is immutable, so replace the whole list with set. ProfileSelector searches
     * it item by item.
     */
    public final State<List<ProfileEntity>> profiles = new State<>(Collections.emptyList());

    public static ProfileStore get() {
        return instance;
    }
}
