/*
 * Holds a social feed row and looks up its name text, round icon, main image and play button once
 * for reuse when binding.
 */
package com.calnotor.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calnotor.R;
import com.calnotor.view.CircleImageView;

public class SocialViewHolder extends RecyclerView.ViewHolder {
  public TextView nameText;
  public CircleImageView iconImage;
  public ImageView mainImage;
  public View playButton;

  public SocialViewHolder(View view) {
    super(view);
    nameText = (TextView) view.findViewById(R.id.name_text);
    iconImage = (CircleImageView) view.findViewById(R.id.icon_image);
    mainImage = (ImageView) view.findViewById(R.id.main_image);
    // Kept as a plain View, so any view type with this id fits.
    playButton = view.findViewById(R.id.play_btn);
  }
}
