/*
 * Checks that CompositeButton, built from an attribute set, passes its custom attributes on to its
 * child views: the label text and colour reach the label view, and the image width and height
 * become the image view's layout size.
 */
package tek.games.net.jigsawpuzzle.ui.components;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tek.games.net.jigsawpuzzle.R;

@RunWith(RobolectricTestRunner.class)
public class CompositeButtonTest {

    @Test
    public void styleableAttributesReachTheirViews() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The sizes are given in px so the layout values asserted below are the raw numbers 30 and
        // 20 at any display density; a dp value would be scaled first.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.labelText, "@string/app_language_german")
                .addAttribute(R.attr.labelColor, "#FF00FF00")
                .addAttribute(R.attr.imageWidth, "30px")
                .addAttribute(R.attr.imageHeight, "20px")
                .build();
        // The button gets no parent, so every value checked below comes from the attribute set
        // alone.
        CompositeButton button = new CompositeButton(activity, attrs);

        LabelView label = button.findViewById(R.id.compositeButtonText);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(activity.getString(R.string.app_language_german), label.getText().toString());
        // The attribute string #FF00FF00 parses to the int 0xFF00FF00, which is opaque green.
        assertEquals(0xFF00FF00, label.getCurrentTextColor());
        View image = button.findViewById(R.id.compositeButtonImage);
        assertEquals(30, image.getLayoutParams().width);
        assertEquals(20, image.getLayoutParams().height);
    }
}
