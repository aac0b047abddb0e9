/*
 * Shows one tutorial page with a title and an optional detail text, both from string resources
 * passed to newInstance, and forwards taps on the page to the host TutorialActivity's
 * onClickVideo. The page name and action kept in the arguments are also returned by getGAScreen
 * and getGAAction, and the name is set as the root view's tag.
 */
package com.calnotor.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.calnotor.R;
import com.calnotor.activity.TutorialActivity;

public class TutorialTextFragment extends Fragment {
    
    private static final String TAG = TutorialTextFragment.class.getName();
    private static final String ARGS_NAME = "ARGS_NAME";
    private static final String ARGS_ACTION = "ARGS_ACTION";

    private static final String ARGS_TITLE = "ARGS_TITLE";
    private static final String ARGS_TEXT = "ARGS_TEXT";
    
    public static TutorialTextFragment newInstance(@NonNull final String name,
                                                @NonNull final String action,
                                                final @StringRes int titleId,
                                                final @StringRes int textId) {
        TutorialTextFragment fragment = new TutorialTextFragment();
        final Bundle args = new Bundle();
        args.putString(ARGS_NAME, name);
        args.putString(ARGS_ACTION, action);
        args.putInt(ARGS_TITLE, titleId);
        args.putInt(ARGS_TEXT, textId);
        fragment.setArguments(args);
        
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        // Requires the arguments set by newInstance; without them the view can't be filled, so a
        // NullPointerException is thrown.
        if (args == null) {
            throw new NullPointerException();
        }
        final String name = args.getString(ARGS_NAME);
        final int textId = args.getInt(ARGS_TEXT);
        View rootView = inflater.inflate(R.layout.fragment_tutorial_text, container, false);
        rootView.setTag(name);

        TextView textView = rootView.findViewById(R.id.title_text);
        textView.setText(args.getInt(ARGS_TITLE));

        textView = rootView.findViewById(R.id.detail_text);
        // A text id of 0 means no detail text, so the field is cleared instead of looking up
        // resource 0.
        if (textId == 0) {
            textView.setText("");
        } else {
            textView.setText(textId);
        }
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, name + " onClick()");
                final FragmentActivity activity = getActivity();
                // Taps do nothing under any other host activity.
                if (activity instanceof TutorialActivity) {
                    ((TutorialActivity)activity).onClickVideo();
                }
            }
        });

        return rootView;
    }
    
    /**
     * Returns the page name given to newInstance, or null when the fragment has no arguments.
     */
    public String getGAScreen() {
        final Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARGS_NAME);
        } else {
            return null;
        }
    }

    /**
     * Returns the action given to newInstance, or null when the fragment has no arguments.
     */
    public String getGAAction() {
        final Bundle args = getArguments();
        if (args != null) {
            return args.getString(ARGS_ACTION);
        } else {
            return null;
        }
    }

}
