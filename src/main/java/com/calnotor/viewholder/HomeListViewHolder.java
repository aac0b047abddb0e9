/*
 * Base for home list rows: it finds the image, check mark, selection number, movie duration,
 * edited mark and share button views shared by the row layouts, and keeps the row's selection
 * state. setSelected records the type and number and then redraws through updateSelected, which
 * picks the check mark icon and whether the number is shown. Each new holder starts unselected.
 */
package com.calnotor.viewholder;

import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;

public abstract class HomeListViewHolder extends RecyclerView.ViewHolder {
    public ImageView imageView;
    protected ImageView checkMark;
    public TextView selectedNoText;
    public TextView movieDuration;
    public ImageView editedMark;
    public ImageButton shareButton;

    public Uri imageUri;
    /**
     * Zero-based position in the selection order; it only changes the display for SelectedNo.
     */
    int selectedNo = 0;
    SelectedType selectedType = SelectedType.None;

    public enum SelectedType {
        None,
        SelectedCheck,
        SelectedStart,
        SelectedNo,
    }

    public HomeListViewHolder(View view) {
        super(view);
        imageView = (ImageView) view.findViewById(R.id.image_view);
        checkMark = (ImageView) view.findViewById(R.id.check_mark);
        selectedNoText = (TextView) view.findViewById(R.id.selected_no);
        movieDuration = (TextView) view.findViewById(R.id.movie_duration);
        editedMark = (ImageView) view.findViewById(R.id.edited_mark);
        shareButton = (ImageButton) view.findViewById(R.id.share_button);

        // checkMark is used without a null check, so every layout passed to this constructor needs
        // a check_mark view; selectedNoText may be absent.
        setSelected(SelectedType.None);
    }

    public void setSelected(SelectedType selectType) {
        // Resets the stored number to 0 along with the type.
        setSelected(selectType, 0);
    }

    public void setSelected(SelectedType selectType, int selectedNo) {
        this.selectedType = selectType;
        this.selectedNo = selectedNo;
        updateSelected(selectType, selectedNo);
    }

    /**
     * Subclasses may override this to draw selection differently; the stored fields are already
     * set when it runs.
     */
    protected void updateSelected(SelectedType selectedType, int selectedNo) {
        switch (selectedType) {
            case None:
                checkMark.setVisibility(View.INVISIBLE);
                if ( selectedNoText != null ) {
                    selectedNoText.setVisibility(View.INVISIBLE);
                }
                break;
            case SelectedCheck:
                checkMark.setImageResource(R.drawable.ic_flag_checked);
                checkMark.setVisibility(View.VISIBLE);
                if ( selectedNoText != null ) {
                    selectedNoText.setVisibility(View.INVISIBLE);
                }
                break;
            case SelectedStart:
                checkMark.setImageResource(R.drawable.ic_flag_start);
                checkMark.setVisibility(View.VISIBLE);
                if ( selectedNoText != null ) {
                    selectedNoText.setVisibility(View.INVISIBLE);
                }
                break;
            case SelectedNo:
                checkMark.setImageResource(R.drawable.ic_btn_list_filter_active);
                checkMark.setVisibility(View.VISIBLE);
                if ( selectedNoText != null ) {
                    // Shown one-based: a selectedNo of 0 displays 1, of 2 displays 3.
                    selectedNoText.setText(String.format("%d", selectedNo + 1));
                    selectedNoText.setVisibility(View.VISIBLE);
                }
                break;
        }
    }
}
