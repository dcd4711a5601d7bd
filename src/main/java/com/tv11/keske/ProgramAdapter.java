/*
 * RecyclerView adapter that turns a JSON array of program objects into focusable cards showing a
 * poster and a title. setPrograms replaces the whole list and redraws it. onBindViewHolder loads
 * each poster with Picasso and sets a click handler that passes a ProgramItem to the
 * OnProgramClickListener. Each ViewHolder also reacts to focus by drawing a rounded green border
 * and scaling the card up, then removing both when focus leaves.
 */
package com.tv11.keske;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ProgramViewHolder> {

    private final Context context;
    private final OnProgramClickListener listener;
    /**
     * Owned by the adapter and refilled only by setPrograms.
     */
    private final ArrayList<ProgramItem> programs = new ArrayList<>();
    private static final String TAG = "ProgramAdapter";

    public interface OnProgramClickListener {
        void onProgramClick(ProgramItem program);
    }

    public ProgramAdapter(Context context, OnProgramClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setPrograms(JSONArray programArray) {
        // Clearing first makes each call replace the list instead of appending to it. Entries that
        // are not JSON objects are skipped, so [obj, "x", obj] yields two cards, and positions can
        // differ from array indexes.
        programs.clear();
        for (int i = 0; i < programArray.length(); i++) {
            JSONObject obj = programArray.optJSONObject(i);
            if (obj != null) {
                ProgramItem item = new ProgramItem();
                // Missing fields fall back to defaults; for example, a program without a title
                // shows "Onbekend". The image URL comes from the poster key.
                item.id = obj.optString("id", "");
                item.title = obj.optString("title", "Onbekend");
                item.thumbnail = obj.optString("poster", "");
                item.isLiveStream = obj.optBoolean("is_live", false);
                Log.d(TAG, "Program: " + item.title + " | Poster URL: '" + item.thumbnail + "'");
                programs.add(item);
            }
        }
        // Every card is rebound, because the whole list may have changed.
        notifyDataSetChanged();
        Log.d(TAG, "Total programs loaded: " + programs.size());
    }

    @NonNull
    @Override
    public ProgramViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.program_card, parent, false);
        // The card must be focusable, or the holder's focus listener would never fire.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);

        return new ProgramViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProgramViewHolder holder, int position) {
        ProgramItem program = programs.get(position);
        holder.titleView.setText(program.title);

        Log.d(TAG, "Loading image for: " + program.title + " | URL: " + program.thumbnail);

        // An empty string is the default when poster is missing, so it is checked along with null.
        if (program.thumbnail != null && !program.thumbnail.isEmpty()) {
            // fit waits until the ImageView has its size and resizes the image to it. centerInside
            // then keeps the whole poster visible without cropping.
            Picasso.get()
                .load(program.thumbnail)
                .placeholder(R.drawable.thumbnail_placeholder)
                .error(R.drawable.thumbnail_error)
                .fit() // ✅ make sure small thumbnails are scaled properly
                .centerInside()
                .into(holder.imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "✅ Image loaded successfully for: " + program.title);
                    }
                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, "❌ Failed to load image for: " + program.title + " | Error: " + e.getMessage());
                    }
                });
        } else {
            Log.w(TAG, "⚠️ Empty thumbnail URL for: " + program.title);
            // A recycled card may still have a load pending for its previous program.
            Picasso.get().cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.drawable.thumbnail_placeholder);
        }

        // The click listener is set again on every bind, so a recycled card always opens the
        // program it currently shows.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                // Handle special live streams
                if ("live".equals(program.id)) {
                    // Create a special program item for live
                    ProgramItem liveItem = new ProgramItem();
                    // The ids live and liveplus get a new item with a fixed title and isLiveStream
                    // set to true, whatever the JSON said. The last two branches both pass the
                    // bound program unchanged.
                    liveItem.id = "live";
                    liveItem.title = "📺 Live uitzending";
                    liveItem.thumbnail = program.thumbnail;
                    liveItem.isLiveStream = true;
                    listener.onProgramClick(liveItem);
                } else if ("liveplus".equals(program.id)) {
                    // Create a special program item for liveplus
                    ProgramItem liveplusItem = new ProgramItem();
                    liveplusItem.id = "liveplus";
                    liveplusItem.title = "Kanaal Plus";
                    liveplusItem.thumbnail = program.thumbnail;
                    liveplusItem.isLiveStream = true;
                    listener.onProgramClick(liveplusItem);
                } else if (program.isLiveStream) {
                    // Handle other live streams
                    listener.onProgramClick(program);
                } else {
                    // Regular program
                    listener.onProgramClick(program);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    /**
     * The holder registers itself as the card's focus listener in its constructor.
     */
    public class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnFocusChangeListener {
        ImageView imageView;
        TextView titleView;

        public ProgramViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.program_image);
            titleView = itemView.findViewById(R.id.program_title);
            itemView.setOnFocusChangeListener(this);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focus scales the card from 1.0 to 1.1, and losing focus scales it back from 1.1 to
            // 1.0.
            if (hasFocus) {
                // Add glow effect when focused
                applyFocusGlow(v);
                // Scale up animation
                animateScale(v, 1.0f, 1.1f);
            } else {
                // Remove glow effect when not focused
                removeFocusGlow(v);
                // Scale down animation
                animateScale(v, 1.1f, 1.0f);
            }
        }

        private void applyFocusGlow(View view) {
            // Create glow effect using a background drawable
            android.graphics.drawable.GradientDrawable glow = new android.graphics.drawable.GradientDrawable();
            // The focused card's background is replaced by a 6 px stroke with 16 px corners, and
            // it is set to none when focus leaves.
            glow.setStroke(6, 0xFF10B981); // Green border (6px width)
            glow.setCornerRadius(16f);
            view.setBackground(glow);
        }

        private void removeFocusGlow(View view) {
            // Remove the glow effect
            view.setBackground(null);
        }

        private void animateScale(View view, float fromScale, float toScale) {
            // The pivot is the card's centre, at half its own width and height. setFillAfter keeps
            // the final scale after the 150 ms run, because a view animation otherwise snaps back.
            // Only drawing changes, not layout, so neighbouring cards are not pushed aside.
            android.view.animation.ScaleAnimation scaleAnimation = new android.view.animation.ScaleAnimation(
                fromScale, toScale, fromScale, toScale,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
                android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f
            );
            scaleAnimation.setDuration(150);
            scaleAnimation.setFillAfter(true);
            view.startAnimation(scaleAnimation);
        }
    }

    /**
     * Plain mutable holder. setPrograms and the click handler fill it through the no-argument
     * constructor.
     */
    public static class ProgramItem {
        public String id;
        public String title;
        public String thumbnail;
        public boolean isLiveStream;

        public ProgramItem() {}

        public ProgramItem(String id, String title, String thumbnail, boolean isLiveStream) {
            this.id = id;
            this.title = title;
            this.thumbnail = thumbnail;
            this.isLiveStream = isLiveStream;
        }
    }
}
