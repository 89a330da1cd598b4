/*
 * Checks that ChLoadWrapperLayout shows one view at a time for each LoadState: the content, a
 * default error or progress view, or one of three wrappers holding custom views. The refresh
 * button of the default error view must call the listener set on the layout. Custom views are
 * taken from a ch_emptyView attribute or from children whose layout params carry
 * ch_layout_lwl_contentType; children without it end up in the content wrapper. Visibility is read
 * straight from the binding's views.
 */
package io.channel.plugin.android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.dordavel.channel.plugin.android.R;
import com.dordavel.channel.plugin.android.databinding.ChPluginLayoutLoadWrapperBinding;
import com.dordavel.channel.plugin.android.enumerate.LoadState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class ChLoadWrapperLayoutTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A started activity gives the layout a themed context to inflate its binding in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * One character per view, V when VISIBLE and - for both INVISIBLE and GONE; for example
     * "--V---" means only the third view shows.
     */
    private static String shown(View... views) {
        StringBuilder result = new StringBuilder();
        for (View view : views) {
            result.append(view.getVisibility() == View.VISIBLE ? 'V' : '-');
        }
        return result.toString();
    }

    @Test
    public void switchesBetweenContentAndTheDefaultViewsWithRefresh() {
        ChLoadWrapperLayout wrapper = new ChLoadWrapperLayout(activity);
        ChPluginLayoutLoadWrapperBinding b = wrapper.getBinding();
        // An array, since the lambda cannot change a local int.
        int[] refreshes = {0};
        wrapper.setOnErrorRefreshClickListener(() -> {
            refreshes[0]++;
            // The listener is a Kotlin function returning Unit, so from Java it must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });

        // content, default error, default progress, and the three custom-view wrappers
        View[] views = {b.chLayoutLoadWrapperContent, b.chErrorLoadWrapperDefault, b.chProgressLoadWrapperDefault,
                b.chLayoutLoadWrapperError, b.chLayoutLoadWrapperEmpty, b.chLayoutLoadWrapperProgress};
        // Before any state is set, only the content shows.
        assertEquals("V-----", shown(views));
        wrapper.setLoadState(LoadState.LOADING);
        // No custom progress view was given, so the default progress view shows.
        assertEquals("--V---", shown(views));
        wrapper.setLoadState(LoadState.ERROR);
        assertEquals("-V----", shown(views));
        // The click reaches the listener through the default error view's own button.
        b.chErrorLoadWrapperDefault.findViewById(R.id.ch_buttonErrorRefresh).performClick();
        assertEquals(1, refreshes[0]);
        // EMPTY has no default view: only the content hides.
        wrapper.setLoadState(LoadState.EMPTY);
        assertEquals("------", shown(views));
        wrapper.setLoadState(LoadState.IDLE);
        // IDLE brings back the content and hides every other view.
        assertEquals("V-----", shown(views));
    }

    @Test
    public void takesCustomViewsFromAttributesAndTaggedChildren() {
        // The empty view is given as a layout in the attributes; it is inflated into the empty
        // wrapper, giving it one child.
        ChLoadWrapperLayout wrapper = new ChLoadWrapperLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ch_emptyView, "@layout/ch_plugin_view_settings_header")
                .build());
        ChPluginLayoutLoadWrapperBinding b = wrapper.getBinding();
        TextView progress = new TextView(activity);
        // generateLayoutParams reads contentType progress, so addView moves this child into the
        // progress wrapper.
        wrapper.addView(progress, wrapper.generateLayoutParams(Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "match_parent")
                .addAttribute(android.R.attr.layout_height, "match_parent")
                .addAttribute(R.attr.ch_layout_lwl_contentType, "progress")
                .build()));
        TextView content = new TextView(activity);
        // Plain layout params carry no content type, so the child goes into the content wrapper.
        wrapper.addView(content, new ChLoadWrapperLayout.LayoutParams(-1, -1));

        assertSame(b.chLayoutLoadWrapperProgress, progress.getParent());
        assertSame(b.chLayoutLoadWrapperContent, content.getParent());
        assertEquals(1, b.chLayoutLoadWrapperEmpty.getChildCount());

        wrapper.setLoadState(LoadState.LOADING);
        // A custom view shows through its wrapper; the default view stays hidden.
        assertEquals(View.VISIBLE, b.chLayoutLoadWrapperProgress.getVisibility());
        // A custom progress view exists, so the default one stays GONE.
        assertEquals(View.GONE, b.chProgressLoadWrapperDefault.getVisibility());
        wrapper.setLoadState(LoadState.EMPTY);
        // Leaving LOADING hides the progress wrapper again.
        assertEquals(View.GONE, b.chLayoutLoadWrapperProgress.getVisibility());
        assertEquals(View.VISIBLE, b.chLayoutLoadWrapperEmpty.getVisibility());
    }
}
