package com.mirarel.internal.misc.ui;

import android.os.Parcelable;

import androidx.fragment.app.Fragment;

public final class FragmentUtils {

    private FragmentUtils() {
    }

    /** The extra of the intent that started the fragment's activity; null when detached. */
    public static Parcelable getIntentParcelableExtra(Fragment fragment, String key) {
        if (fragment.getActivity() == null) {
            return null;
        }
        return fragment.getActivity().getIntent().getParcelableExtra(key);
    }
}
