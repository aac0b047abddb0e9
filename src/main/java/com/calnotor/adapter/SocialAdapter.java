/*
 * Fills a RecyclerView with a header row at position 0, followed by the Instagram posts of the
 * current content type (photo or video). Binding a post loads its pictures with Glide. A post
 * without owner data gets a GetInstagramOwnerTask queued in ownerTaskList. A Timer polls that
 * queue every 500 ms and starts the newest task whenever currentTask is null, so only one lookup
 * runs at a time. onPostExecute clears currentTask, stores the owner on the post and refreshes
 * that post's row if its content type is still shown. The queue is accessed only while
 * synchronized on ownerTaskList.
 */
package com.calnotor.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.model.InstagramPost;
import com.calnotor.model.InstagramPostOwner;
import com.calnotor.model.InstagramPosts;
import com.calnotor.viewholder.SocialHeaderViewHolder;
import com.calnotor.viewholder.SocialViewHolder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class SocialAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public enum ContentType {Photo, Video};

    private static Logger LOG = new Logger(SocialAdapter.class.getSimpleName());

    // タイマー繰り返し間隔[ミリ秒]
    private static final int TASK_TIMER_PERIOD = 500;


    // タスクの同時最大数
    private static final int TASK_MAX_COUNT = 5;

    // ビューホルダータイプの種類
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM   = 1;

    private LayoutInflater inflater;
    private Context context;
    private InstagramPosts instagramPosts;
    private ContentType contentType = ContentType.Video;

    /**
     * Pending owner lookups; the newest entry runs next, which favours the rows bound most
     * recently.
     */
    List<GetInstagramOwnerTask> ownerTaskList = new ArrayList<>();
    Timer taskTimer = null;
    GetInstagramOwnerTask currentTask;

    public SocialAdapter(Context context) {
        init(context);
    }

    public SocialAdapter(Context context, InstagramPosts instagramPosts) {
        this.instagramPosts = instagramPosts;
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    private void startTaskTimer() {
        // Only one timer may exist; once the queue is empty the timer cancels itself and sets this
        // back to null, so the next request starts a new one.
        if (taskTimer != null) {
            return;
        }

        LOG.d("TaskTimer start");
        taskTimer = new Timer();
        taskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (ownerTaskList) {
                    if (ownerTaskList.size() == 0) {
                        taskTimer.cancel();
                        taskTimer = null;
                        LOG.d("TaskTimer end");
                        return;
                    }

                    // A lookup is still running; onPostExecute clears currentTask, and the next
                    // tick then picks a new task.
                    if (currentTask != null) {
                        return;
                    }

                    currentTask = ownerTaskList.get(ownerTaskList.size() - 1);
                    ownerTaskList.remove(ownerTaskList.size() - 1);
                    currentTask.execute();
                }
            }
        }, 0, TASK_TIMER_PERIOD);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_ITEM) {
            View view = this.inflater.inflate(R.layout.viewholder_social, parent, false);
            SocialViewHolder holder = new SocialViewHolder(view);
            // 正方形にする
            ViewGroup.LayoutParams params = holder.mainImage.getLayoutParams();
            // Width and height both take the parent's width, which makes the main image square.
            params.width = parent.getWidth();
            params.height = parent.getWidth();
            parent.requestLayout();
            return holder;
        }
        else if (viewType == TYPE_HEADER) {
            View view = this.inflater.inflate(R.layout.view_social_header, parent, false);
            SocialHeaderViewHolder holder = new SocialHeaderViewHolder(view);
            return holder;
        }
        else {
            // Only the two view types from getItemViewType are expected; any other value fails
            // here.
            throw new RuntimeException();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SocialViewHolder) {
            // アイテム用セルだったらセル描画処理
            SocialViewHolder viewHolder = (SocialViewHolder)holder;
            // Clears what a recycled row showed for an earlier post before the new post is loaded.
            viewHolder.iconImage.setImageBitmap(null);
            viewHolder.mainImage.setImageBitmap(null);
            viewHolder.nameText.setText("");

            List<InstagramPost> posts = null;
            if (this.contentType == ContentType.Photo) {
                posts = instagramPosts.getPostsImage();
            }
            else if (this.contentType == ContentType.Video) {
                posts = instagramPosts.getPostsMovie();
            }
            if (posts != null) {
                // The position is shifted by 1 because the header takes row 0; for example, row 1
                // shows the post at list index 0.
                final InstagramPost post = posts.get(position - 1);

                // Clearing cancels any Glide load still aimed at this recycled view, so a late
                // image for another post cannot land here.
                Glide.with(context).clear(viewHolder.iconImage);
                if (post.getOwner() != null) {
                    Glide.with(context).load(post.getOwner().getProfilePicUrl()).into(viewHolder.iconImage);
                    viewHolder.nameText.setText(post.getOwner().getUserName());
                }
                else {  // if取得されてない
                    // The name and icon stay blank until the queued lookup finishes and
                    // notifyItemChanged rebinds this row.
                    execOwnerTask(this.contentType, post);
                }
                Glide.with(context).clear(viewHolder.mainImage);
                Glide.with(context).load(post.getDisplayUrl()).into(viewHolder.mainImage);

                viewHolder.playButton.setVisibility(post.isVideo() ? View.VISIBLE : View.GONE);
            }
        }
        else if (holder instanceof SocialHeaderViewHolder) {
            // ヘッダーのセル描画

        }
    }

    /**
     * If the post is already queued, its old task is removed so that the new one goes to the end
     * and runs next. Matching uses InstagramPost.equals against the weakly held post.
     */
    private void execOwnerTask(ContentType type, InstagramPost post) {
        synchronized (ownerTaskList) {
            for (GetInstagramOwnerTask task: ownerTaskList) {
                if (post.equals(task.getInstagramPost())) {
                    ownerTaskList.remove(task);
                    break;
                }
            }

            while (ownerTaskList.size() > TASK_MAX_COUNT) {
                ownerTaskList.remove(0);
            }

            GetInstagramOwnerTask task = new GetInstagramOwnerTask(type, post);
            ownerTaskList.add(task);

            startTaskTimer();
        }
    }

    private class GetInstagramOwnerTask extends AsyncTask<Void, Void, InstagramPostOwner> {
        /**
         * Held weakly so a waiting task does not keep a post alive; if the post is gone, the task
         * does nothing.
         */
        WeakReference<InstagramPost> weakInstagramPost;
        private ContentType contentType;

        public GetInstagramOwnerTask(ContentType contentType, InstagramPost post) {
            this.contentType = contentType;
            this.weakInstagramPost = new WeakReference<>(post);
        }

        public InstagramPost getInstagramPost() {
            return weakInstagramPost.get();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected InstagramPostOwner doInBackground(Void... args) {
            InstagramPost post = weakInstagramPost.get();
            if (post == null) {
                return null;
            }

            try {
                // Returns null when the post has been collected or the API call throws, and
                // onPostExecute then leaves the post unchanged.
                return ThetaApiConnector.getOwnerInfoOfInstagramPost(post);
            } catch (ThetaApiException e) {
                LOG.i("failed to get news rss");
                return null;
            }
        }

        @Override
        protected void onPostExecute(InstagramPostOwner owner) {
            // Cleared before anything else, so the timer can start the next lookup even when this
            // one failed or its post is gone.
            currentTask = null;

            InstagramPost post = weakInstagramPost.get();
            if (post == null) {
                return;
            }

            if (owner != null) {
                post.setOwner(owner);
                int postIndex = getIndexFromPost(this.contentType, post);
                if (postIndex < 0) {
                    LOG.d(String.format("error getIndexFromPost", postIndex));
                    return;
                }
                // Uses the content type captured when the task was queued, so a result for a list
                // that is no longer shown triggers no refresh.
                notifyItemChanged(this.contentType, postIndex);
            }
        }
    }

    @Override
    public int getItemCount() {
        // With no posts, only the header row is counted.
        if (this.instagramPosts == null) {
            return 1;   // ++1はヘッダー用
        }

        if (this.contentType == ContentType.Photo) {
            return this.instagramPosts.getPostsImage().size() + 1;
        } else {
            return this.instagramPosts.getPostsMovie().size() + 1;  // ++1はヘッダー用
        }
    }
    /**
     * Counts photos and videos together plus the header row, whichever type is shown.
     */
    public int getAllItemCount() {
        if (this.instagramPosts == null) {
            return 1;
        }
        return (this.instagramPosts.getPostsImage().size() + this.instagramPosts.getPostsMovie().size()) + 1;
    }
    public void refreshAllItems() {
        synchronized (ownerTaskList) {
            // Drops queued lookups only; a lookup that is already running still finishes and
            // updates its post.
            this.ownerTaskList.clear();
        }
        notifyDataSetChanged();
    }

    public void setContentType(ContentType type) {
        this.contentType = type;
        notifyDataSetChanged();
    }
    public ContentType getContentType() {
        return this.contentType;
    }

    /**
     * Refreshes a row only if the given type is the one now on screen, since row positions differ
     * between the photo and video lists.
     */
    public void notifyItemChanged(ContentType type, int position) {
        if (contentType == type) {
            notifyItemChanged(position);
        }
    }

    private int getIndexFromPost(ContentType contentType, InstagramPost post) {
        List<InstagramPost> posts = null;
        if (contentType == ContentType.Photo) {
            posts = instagramPosts.getPostsImage();
        }
        else if (contentType == ContentType.Video) {
            posts = instagramPosts.getPostsMovie();
        }

        // Takes the list for the task's content type, not the one now shown, and finds the post by
        // equals.
        int ret = posts.indexOf(post);

        if (ret < 0) {
            return ret;
        }
        // Adds 1 for the header row; for example, a post at list index 2 sits in row 3. A miss
        // stays -1.
        return ret + 1;
    }
    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other position is a post row.
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_ITEM;
    }
}
