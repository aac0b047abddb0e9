/*
 * Robolectric tests of TextDecorationView inside the editor activity's own layout. setUp inflates
 * that layout, finds the text view and its edit field, adds a new TextStamp and idles the main
 * looper. Leaving input mode copies the field's text into the stamp. Blank text leaves the stamp
 * empty and counts as no text entered.
 */
package com.calnotor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.calnotor.R;
import com.calnotor.model.TextStamp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Text on the photo: the editor's text view takes typed text into its stamp. */
@RunWith(RobolectricTestRunner.class)
public class TextDecorationViewTest {
    private TextDecorationView textView;
    private DecorationEditText editText;
    private TextStamp stamp;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before setContentView so the layout's themed attributes resolve when it
        // is inflated.
        activity.setTheme(R.style.AppTheme_NoActionBar);
        // the editor screen's own layout holds the text view beside its edit field
        activity.setContentView(R.layout.activity_edit_main);
        textView = activity.findViewById(R.id.sphere_main_text);
        editText = activity.findViewById(R.id.sphere_main_edit_text);
        stamp = new TextStamp();
        textView.addObject(stamp);
        // Idling runs anything addObject posted to the main looper, so input mode is in place when
        // each test starts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void typedTextBecomesTheStampText() {
        // adding a text object opens the input field at once
        assertTrue(textView.isInputMode());
        assertEquals(View.VISIBLE, activityView(R.id.sphere_main_edit_text_scroll).getVisibility());
        editText.setText("Hello");
        // Leaving input mode is the step that copies the field into the stamp and hides the scroll
        // container with GONE.
        textView.setInputMode(false);
        assertEquals("Hello", stamp.getTextString());
        assertTrue(textView.isInputText());
        assertEquals(View.GONE, activityView(R.id.sphere_main_edit_text_scroll).getVisibility());
    }

    @Test
    public void blankInputLeavesTheHint() {
        // Whitespace alone counts as blank: the stamp text stays empty and isInputText is false.
        editText.setText("   ");
        textView.setInputMode(false);
        assertEquals("", stamp.getTextString());
        assertFalse(textView.isInputText());
    }

    private View activityView(int id) {
        // Ids are looked up under the text view's parent, so the scroll container must be inside
        // that same parent.
        return ((View) textView.getParent()).findViewById(id);
    }
}
