/*
 * Builds the font picker for a text decoration. onCreateView inflates a grid into the container
 * and fills it with titles from FontManager, drawing each title in its own typeface. A tap applies
 * the chosen font to the TextDecorationView, and the entry matching the view's current typeface is
 * checked on open. Grid position is the shared key: getFontTitles, getTypeface(position) and
 * getIndex(typeface) index the same font list.
 */
package com.calnotor.edit;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.calnotor.R;
import com.calnotor.activity.EditMainActivity2;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.FontManager;
import com.calnotor.view.TextDecorationView;

public class FontToolState implements ToolState {

    private static FontToolState sSingleton = new FontToolState();
    /**
     * Set on each onCreateView and read later by the adapter and click listener, which run after
     * this method returns.
     */
    private FontManager mFontManager;

    private FontToolState() {
    }

    public static FontToolState getInstance() {
        return sSingleton;
    }

    @Override
    public View onCreateView(ToolStateContext toolStateContext, ViewGroup container) {
        final EditMainActivity2 activity = (EditMainActivity2) toolStateContext.getActivity();
        final TextDecorationView textDecorView = (TextDecorationView) toolStateContext.getDecorationView();

        // Both the activity and the text decoration view are required; without either nothing is
        // inflated.
        if (activity == null || textDecorView == null) {
            return null;
        }

        View view = null;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            // As in the filter menu, the old content is cleared and the height set to wrap; with a
            // non-null container inflate returns the container itself.
            if (container != null) {
                container.removeAllViews();
                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            view = inflater.inflate(R.layout.edit_effect_menu_text_font, container);

            if (view != null) {

                mFontManager = FontManager.getInstance(activity);

                final GridView gridView = (GridView) view.findViewById(android.R.id.list);
                final String fonts[] = mFontManager.getFontTitles();

                gridView.setAdapter(new ArrayAdapter<String>(activity, R.layout.edit_effect_menu_text_font_list_item, android.R.id.text1, fonts) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // The base adapter builds the row and sets its title; the override only
                        // swaps the typeface so each title previews its font.
                        View v = super.getView(position, convertView, parent);
                        if (v != null) {
                            TextView textView = (TextView) v.findViewById(android.R.id.text1);

                            if (textView != null) {
                                textView.setTypeface(mFontManager.getTypeface(position));
                            }
                        }

                        return v;
                    }
                });

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                        // The font is applied to the decoration view right away, with no confirm
                        // step, and an event is logged.
                        textDecorView.setTypeface(mFontManager.getTypeface(position));
                        FAUtil.sendEvent("pic_text_font");
                    }
                });

                Typeface typeface = textDecorView.getTypeface();

                if (typeface != null) {
                    // A negative index means the current typeface is not in the list, so nothing
                    // is checked; otherwise the check is posted to run after the grid has been set
                    // up.
                    final int position = mFontManager.getIndex(typeface);
                    if (position >= 0) {
                        gridView.post(new Runnable() {
                            @Override
                            public void run() {
                                gridView.setItemChecked(position, true);
                            }
                        });
                    }
                }

            }
        }

        return view;
    }
}
