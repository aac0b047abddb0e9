/*
 * Holds a header row view for a RecyclerView without looking up any child views.
 */
package com.calnotor.viewholder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SocialHeaderViewHolder extends RecyclerView.ViewHolder {
  public SocialHeaderViewHolder(View view) {
    super(view);
  }
}
