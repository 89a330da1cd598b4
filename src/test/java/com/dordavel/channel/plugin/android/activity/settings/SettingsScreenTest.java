/*
 * These tests inflate the settings screen binding into a plain Robolectric activity after seeding
 * the language and channel stores. They check that the header shows the channel from the store and
 * follows later store changes only while the screen is attached. header(id) reads the text of a
 * view inside the settings header.
 */
package com.dordavel.channel.plugin.android.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.databinding.ChPluginActivitySettingsBinding;
import com.dordavel.channel.plugin.android.open.option.Language;
import com.dordavel.channel.plugin.android.store.ChannelStore;
import com.dordavel.channel.plugin.android.store.SettingsStore;

import io.channel.plugin.android.model.api.Channel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

    private Activity activity;
    private ChPluginActivitySettingsBinding binding;

    @Before
    public void setUp() {
        SettingsStore.get().language.set(Language.ENGLISH);
        ChannelStore.get().channelState.set(new Channel("ch-1", "Moon Bakery", "https://moon.example"));
        // setup() takes the activity through create, start and resume before the screen becomes
        // its content.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        binding = ChPluginActivitySettingsBinding.inflate(activity.getLayoutInflater());
        activity.setContentView(binding.getRoot());
    }

    private String header(int id) {
        return ((TextView) binding.chViewSettingsHeader.findViewById(id)).getText().toString();
    }

    @Test
    public void inflatesTheScreenAndShowsTheChannelFromTheStore() {
        // The binding's root is the load wrapper itself.
        assertSame(binding.getRoot(), binding.chLoadWrapperSettings);
        // The screen's XML children went into the wrapper's content container.
        View content = binding.chLoadWrapperSettings.getBinding().chLayoutLoadWrapperContent;
        assertSame(binding.chViewSettingsHeader, content.findViewById(R.id.ch_viewSettingsHeader));
        assertEquals("Translate messages", binding.chSwitchSettingsTranslation.getText().toString());

        assertEquals("Moon Bakery", header(R.id.ch_textSettingsChannelName));
        assertEquals("https://moon.example", header(R.id.ch_textSettingsChannelUrl));
        ViewGroup avatar = binding.chViewSettingsHeader.findViewById(R.id.ch_avatarSettingsChannel);
        // The avatar's first child shows the channel name's first letter, "M" for Moon Bakery.
        assertEquals("M", ((TextView) avatar.getChildAt(0)).getText().toString());
    }

    @Test
    public void hidesAnEmptyHomepageAndFollowsTheStoreUntilDetached() {
        View url = binding.chViewSettingsHeader.findViewById(R.id.ch_textSettingsChannelUrl);
        // An empty homepage hides the url view, and a non-empty one shows it again.
        ChannelStore.get().channelState.set(new Channel("ch-1", "Sun Bakery", ""));
        assertEquals(View.GONE, url.getVisibility());
        assertEquals("Sun Bakery", header(R.id.ch_textSettingsChannelName));

        ChannelStore.get().channelState.set(new Channel("ch-1", "Sun Bakery", "https://sun.example"));
        assertEquals(View.VISIBLE, url.getVisibility());

        // Replacing the content detaches the screen. The later change to Star Bakery with no
        // homepage is not applied, so the name and the url visibility stay as they were.
        activity.setContentView(new View(activity));
        ChannelStore.get().channelState.set(new Channel("ch-1", "Star Bakery", ""));
        assertEquals("Sun Bakery", header(R.id.ch_textSettingsChannelName));
        assertEquals(View.VISIBLE, url.getVisibility());
    }
}
