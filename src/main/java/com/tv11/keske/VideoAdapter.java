/*
 * Feeds a RecyclerView with video cards built from a season-grouped JSON object and shows them in
 * batches. setVideos flattens every season array into allAvailableVideos, puts a back card first
 * in displayedVideos and appends the first 20 videos. Each click on the trailing load-more card
 * appends 15 more. currentLoadedCount links the two lists, because it counts how many entries of
 * allAvailableVideos have already been copied into displayedVideos. Video and back card clicks go
 * to OnVideoClickListener, but the adapter handles load-more itself.
 */
package com.tv11.keske;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

    private static final String TAG = "VideoAdapter";
    /**
     * Size of the first batch, used only when nothing has been loaded yet.
     */
    private static final int INITIAL_LOAD_COUNT = 20;
    /**
     * Size of each later batch added by a load-more click.
     */
    private static final int LOAD_MORE_COUNT = 15;

    private Context context;
    private OnVideoClickListener listener;
    /**
     * Holds exactly what the grid shows: the back card at index 0, then the loaded videos, then a
     * load-more card at the end if more remain.
     */
    private List<VideoItem> displayedVideos;
    private List<VideoItem> allAvailableVideos; // Store all videos for pagination
    /**
     * Index of the next entry in allAvailableVideos to copy, and never larger than its size.
     */
    private int currentLoadedCount = 0;

    public interface OnVideoClickListener {
        void onVideoClick(VideoItem video);
        void onBackClick();
    }

    /**
     * One grid card. The back card uses id -1 with isBackButton and the load-more card uses id -2
     * with isLoadMore. Real videos carry the JSON id, or 0 when it is missing.
     */
    public static class VideoItem {
        public int id;
        public String title;
        public String description;
        public String videoUrl;
        public String thumbnailUrl;
        public boolean isBackButton;
        public boolean isLoadMore;

        public VideoItem(int id, String title, String description, String videoUrl, String thumbnailUrl, boolean isBackButton, boolean isLoadMore) {
            this.id = id;
            this.title = title;
            this.description = description;
            this.videoUrl = videoUrl;
            this.thumbnailUrl = thumbnailUrl;
            this.isBackButton = isBackButton;
            this.isLoadMore = isLoadMore;
        }
    }

    public VideoAdapter(Context context, OnVideoClickListener listener) {
        this.context = context;
        this.listener = listener;
        this.displayedVideos = new ArrayList<>();
        this.allAvailableVideos = new ArrayList<>();
    }

    /**
     * Clears both lists and the counter first, so a second call replaces the content rather than
     * adding to it. For 50 videos the grid gets the back card, 20 videos and a load-more card,
     * which is 22 items.
     */
    public void setVideos(JSONObject videosJson) {
        displayedVideos.clear();
        allAvailableVideos.clear();
        currentLoadedCount = 0;

        // Build flat list of all videos
        buildAllVideosList(videosJson);
        Log.d(TAG, "📋 Total videos available: " + allAvailableVideos.size());

        // Add back button always
        displayedVideos.add(new VideoItem(-1, "⬅️ Terug", "Naar programma's", "", "", true, false));

        // Load initial batch
        loadMoreVideos();

        notifyDataSetChanged();
    }

    /**
     * Seasons appear in the order keys() yields them, and no sorting is applied. Missing fields
     * get default values. An exception stops the parse, but the videos added before it are kept,
     * so a partial list can still be shown.
     */
    private void buildAllVideosList(JSONObject videosJson) {
        try {
            JSONObject seasonsJson = videosJson.getJSONObject("videos_by_season");
            Iterator<String> seasonKeys = seasonsJson.keys();

            // Build flat list of all videos, ignoring season structure
            Log.d(TAG, "📋 Building flat videos list (ignoring season structure)...");

            while (seasonKeys.hasNext()) {
                String seasonKey = seasonKeys.next();
                JSONArray videos = seasonsJson.getJSONArray(seasonKey);

                for (int i = 0; i < videos.length(); i++) {
                    JSONObject video = videos.getJSONObject(i);

                    String title = video.optString("title", "Onbekende video");
                    String description = video.optString("description", "");
                    String videoUrl = video.optString("mp4_url", "");
                    String thumbnailUrl = video.optString("thumbnail", "");
                    int videoId = video.optInt("id", 0);

                    // Debug logging for each video's thumbnail
                    Log.d(TAG, "🖼️ Video ID " + videoId + " (" + title + "):");
                    Log.d(TAG, "   Raw thumbnail from JSON: '" + thumbnailUrl + "'");
                    Log.d(TAG, "   Description: '" + description + "'");
                    Log.d(TAG, "   Thumbnail empty? " + thumbnailUrl.isEmpty());
                    Log.d(TAG, "   Thumbnail length: " + thumbnailUrl.length());

                    allAvailableVideos.add(new VideoItem(videoId, title, description, videoUrl, thumbnailUrl, false, false));
                }
            }

            Log.d(TAG, "📋 Flat videos list built with " + allAvailableVideos.size() + " videos");

        } catch (Exception e) {
            Log.e(TAG, "Error building videos list: " + e.getMessage());
        }
    }

    /**
     * Traced with 50 videos, the first call copies indices 0 to 19 and adds a load-more card
     * showing 30 left. The next call copies 20 to 34 with 15 left, and the third copies 35 to 49
     * and adds no card. With no videos, endIndex is 0 and only the back card remains.
     */
    private void loadMoreVideos() {
        try {
            int loadCount = currentLoadedCount == 0 ? INITIAL_LOAD_COUNT : LOAD_MORE_COUNT;
            int endIndex = Math.min(currentLoadedCount + loadCount, allAvailableVideos.size());

            Log.d(TAG, "📹 Loading more videos:");
            Log.d(TAG, "   Currently loaded: " + currentLoadedCount);
            Log.d(TAG, "   Videos to load: " + loadCount);
            Log.d(TAG, "   Loading from index " + currentLoadedCount + " to " + endIndex);
            Log.d(TAG, "   Total available: " + allAvailableVideos.size());

            // Remove existing "Load More" button if present
            if (displayedVideos.size() > 1) {
                VideoItem lastItem = displayedVideos.get(displayedVideos.size() - 1);
                if (lastItem.isLoadMore) {
                    displayedVideos.remove(displayedVideos.size() - 1);
                    Log.d(TAG, "🗑️ Removed existing 'Load More' button");
                }
            }

            // Add new videos
            for (int i = currentLoadedCount; i < endIndex; i++) {
                VideoItem video = allAvailableVideos.get(i);
                displayedVideos.add(video);
                Log.d(TAG, "➕ Added video " + (i + 1) + ": " + video.title + " (ID: " + video.id + ")");
            }

            // Moving the counter here makes the next call continue where this one stopped.
            currentLoadedCount = endIndex;

            // Add "Load More" button if there are more videos
            boolean hasMoreVideos = currentLoadedCount < allAvailableVideos.size();
            if (hasMoreVideos) {
                int remainingCount = allAvailableVideos.size() - currentLoadedCount;
                displayedVideos.add(new VideoItem(-2, "⬇️ Meer laden...", "Nog " + remainingCount + " video's", "", "", false, true));
                Log.d(TAG, "➕ Added 'Load More' button - " + remainingCount + " videos remaining");
            }

            Log.d(TAG, "📹 Now showing " + currentLoadedCount + " videos total, hasMore: " + hasMoreVideos);

        } catch (Exception e) {
            Log.e(TAG, "Error loading more videos: " + e.getMessage());
        }
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_video_card, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // Because recycled views are reused, every branch below sets both views' visibility so
        // that no state from the previous item remains.
        VideoItem video = displayedVideos.get(position);

        holder.titleText.setText(video.title);
        holder.descriptionText.setText(video.description);

        if (video.isBackButton) {
            holder.iconText.setText("⬅️");
            holder.iconText.setVisibility(View.VISIBLE);
            holder.thumbnailImage.setVisibility(View.GONE);
        } else if (video.isLoadMore) {
            holder.iconText.setText("⬇️");
            holder.iconText.setVisibility(View.VISIBLE);
            holder.thumbnailImage.setVisibility(View.GONE);
        } else {
            holder.iconText.setVisibility(View.GONE);
            holder.thumbnailImage.setVisibility(View.VISIBLE);

            // Load thumbnail using Picasso
            if (!video.thumbnailUrl.isEmpty()) {
                Log.d(TAG, "🖼️ Loading thumbnail for video " + video.id + ": " + video.thumbnailUrl);

                Picasso.get()
                    .load(video.thumbnailUrl)
                    .resize(320, 180) // 16:9 ratio
                    .centerCrop()
                    .placeholder(R.drawable.thumbnail_placeholder)
                    .error(R.drawable.thumbnail_error)
                    .into(holder.thumbnailImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "✅ Thumbnail loaded successfully for video " + video.id);
                        }

                        @Override
                        public void onError(Exception e) {
                            Log.e(TAG, "❌ Failed to load thumbnail for video " + video.id + " (URL: " + video.thumbnailUrl + "): " + e.getMessage());
                        }
                    });
            } else {
                Log.w(TAG, "⚠️ No thumbnail URL for video " + video.id + ", using placeholder");
                Picasso.get().cancelRequest(holder.thumbnailImage);
                holder.thumbnailImage.setImageResource(R.drawable.thumbnail_placeholder);
            }
        }

        // The lambda captures the item bound at this position. A load-more click changes
        // displayedVideos in place and then rebinds the whole list with notifyDataSetChanged.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                if (video.isBackButton) {
                    listener.onBackClick();
                } else if (video.isLoadMore) {
                    Log.d(TAG, "🔄 Load More clicked - loading next batch from index " + currentLoadedCount);
                    loadMoreVideos();
                    notifyDataSetChanged();
                } else {
                    listener.onVideoClick(video);
                }
            }
        });

        // Set focus to first video card (skip back button at position 0)
        if (position == 1) {
            holder.itemView.post(() -> holder.itemView.requestFocus());
        }
    }

    @Override
    public int getItemCount() {
        return displayedVideos.size();
    }

    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView iconText;
        TextView titleText;
        TextView descriptionText;
        ImageView thumbnailImage;

        /**
         * The description text is placed in the view with id video_season.
         */
        public VideoViewHolder(View itemView) {
            super(itemView);
            iconText = itemView.findViewById(R.id.video_icon);
            titleText = itemView.findViewById(R.id.video_title);
            descriptionText = itemView.findViewById(R.id.video_season);
            thumbnailImage = itemView.findViewById(R.id.video_thumbnail);
        }
    }
}
