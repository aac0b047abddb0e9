/*
 * Fetches public Instagram posts through ThetaApiConnector and lists them in a RecyclerView via
 * SocialAdapter, with pull-to-refresh, a no-data label and taps that open a post. Each load is a
 * GetInstagramPostsTask run on a one-thread executor. A task given no prior posts fetches the
 * first page, replaces the held instagramPosts and builds a new adapter. A task given the held
 * posts fetches the next page from their end cursor and updates that same object.
 * initLoadInstagramPosts starts the first load once, pull-to-refresh reloads from the start, and
 * scrolls and horizontal flings are passed on to the host HomeActivity.
 */
package com.calnotor.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalnevo.api.ThetaApiConnector;
import com.jalnevo.api.ThetaApiException;
import com.jalnevo.util.LocalizationUtil;
import com.jalnevo.util.Logger;
import com.calnotor.R;
import com.calnotor.activity.HomeActivity;
import com.calnotor.adapter.SocialAdapter;
import com.calnotor.model.InstagramPost;
import com.calnotor.model.InstagramPosts;
import com.calnotor.utils.EndlessScrollListener;
import com.calnotor.utils.FAUtil;
import com.calnotor.utils.HomeItemClickListener;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SocialFragment extends Fragment implements HomeItemClickListener.OnItemClickListener {
    public static final String TITLE = "SOCIAL";

    private static Logger LOG = new Logger(SocialFragment.class.getSimpleName());

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Guards initLoadInstagramPosts so the first load runs only once per fragment instance.
     */
    private Boolean initialLoad = false;

    /**
     * Built lazily by getExecutor; queue is its work queue, kept so that waiting loads can be
     * dropped before a new one is added.
     */
    private Executor executor;
    private BlockingQueue<Runnable> queue;

    /**
     * Posts currently shown; the adapter is built from this object, and next-page loads update it
     * in place.
     */
    private InstagramPosts instagramPosts;

    private SocialAdapter adapter;

    private class GetInstagramPostsTask extends AsyncTask<InstagramPosts, Void, InstagramPosts> {
        /**
         * Null for a first-page load; otherwise the posts whose end cursor marks where the next
         * page starts.
         */
        private InstagramPosts mInstagramPosts;

        public GetInstagramPostsTask(InstagramPosts instagramPosts) {
            mInstagramPosts = instagramPosts;
        }

        @Override
        protected void onPreExecute() {
            LOG.i("onPreExecute");
            hideNoDataLabel();
        }

        @Override
        protected InstagramPosts doInBackground(InstagramPosts... params) {
            LOG.i("Get Instagram posts");
            try {
                // With pagination info the request continues from its end cursor; without it, a
                // null cursor asks for the first page.
                if (mInstagramPosts != null && mInstagramPosts.getPaginationInfo() != null) {
                    return ThetaApiConnector.getPublicInstagramPostsWithMaxId(mInstagramPosts.getPaginationInfo().getEndCursor());
                } else {
                    return ThetaApiConnector.getPublicInstagramPostsWithMaxId(null);
                }
            } catch (ThetaApiException e) {
                LOG.w("failed to get news rss", e);
                // FA
                Log.i("SocialFragment", "send social_get_posts -1");
                Bundle event = new Bundle();
                event.putString("posts", String.format("%d", -1));
                FAUtil.sendEvent("social_get_posts", event);
                return new InstagramPosts();
            }
        }

        @Override
        protected void onPostExecute(InstagramPosts instagramPosts) {
            onEndRefresh();
            // A first-page result saves the newest post id, replaces the held posts and rebuilds
            // the adapter. A next-page result is applied only when it carries pagination info: its
            // cursor and its image and movie lists are copied into the held object before the
            // adapter refreshes.
            if (mInstagramPosts == null) {
                checkForNewPost(instagramPosts);
                SocialFragment.this.instagramPosts = instagramPosts;
                setAdapter(getView());
            } else {
                if (instagramPosts.getPaginationInfo() != null) {
                    SocialFragment.this.instagramPosts.setPaginationInfo(instagramPosts.getPaginationInfo());
                    SocialFragment.this.instagramPosts.setPostImage(instagramPosts.getPostsImage());
                    SocialFragment.this.instagramPosts.setPostMovie(instagramPosts.getPostsMovie());
                    if (adapter != null) {
                        adapter.refreshAllItems();
                    }
                }
            }
            showNoDataLabel();
        }

        @Override
        protected void onCancelled(InstagramPosts instagramPosts) {
            // A cancelled load still stops the refresh spinner.
            onEndRefresh();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers with a HomeActivity host so that activity can reach this fragment.
        if (context instanceof HomeActivity) {
            ((HomeActivity)context).setSocialFragment(this);
        }
    }

    @Override
    public void onDestroy() {
        // Shuts the single worker down and drops both references, so getExecutor builds a new pair
        // if another load is requested.
        if (executor != null) {
            ((ThreadPoolExecutor) executor).shutdown();
            executor = null;
            queue = null;
        }
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_social, container, false);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh passes null, so loading restarts from the first page; when
                // LocalizationUtil.isChina() is true, no load is started.
                if (!LocalizationUtil.isChina()) {
                    loadInstagramPosts(null);
                }
            }
        });
        float height = getResources().getDimension(R.dimen.social_list_header_height);
        // The spinner's pull ends at twice the header height, cast to int before doubling; for
        // example, 48.6 px becomes 48 and gives 96.
        swipeRefreshLayout.setProgressViewOffset(true, 0, (int)height * 2);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        HomeActivity activity = getHomeActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // When the view is rebuilt, an adapter from an earlier load is reattached, so the posts
        // reappear without a new request.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }
        recyclerView.addOnItemTouchListener(new HomeItemClickListener(activity, SocialFragment.this));
        // onLoadMore does nothing; only the scroll offset dy is forwarded to the host activity.
        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore(int page) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                HomeActivity activity = getHomeActivity();
                if (activity != null) {
                    activity.onScrolledSocial(recyclerView, dy);
                }
            }
        });

        // Touches on the list go to gestureListener so horizontal flings can switch pages; the
        // touch listener returns whatever the detector reports.
        gestureDetector = new GestureDetector(activity, gestureListener);
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });

        return view;
    }

    /**
     * Needs posts, an attached activity and a view; if any is missing it returns and any earlier
     * adapter stays in place.
     */
    private void setAdapter(View view) {
        HomeActivity activity = getHomeActivity();
        if (instagramPosts == null) {
            return;
        }
        if (activity == null) {
            return;
        }
        if (view == null) {
            return;
        }

        adapter = new SocialAdapter(activity, instagramPosts);
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);

        showNoDataLabel();
    }

    /**
     * Returns early when the fragment has no activity or view, since swipeRefreshLayout belongs to
     * the view made in onCreateView.
     */
    private void onEndRefresh() {
        HomeActivity activity = getHomeActivity();
        if (activity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        swipeRefreshLayout.setRefreshing(false);
        showNoDataLabel();
    }

    public void initLoadInstagramPosts() {
        if (initialLoad == false) {
            initialLoad = true;
            loadInstagramPosts();
        }
    }

    /**
     * Continues from the held posts; when none are held yet, this loads the first page.
     */
    public void loadInstagramPosts() {
        loadInstagramPosts(instagramPosts);
    }

    private void loadInstagramPosts(InstagramPosts fromPosts) {
        LOG.i("loadInstagramPosts: " + initialLoad);
        // Without a connection no task starts, and the refresh spinner is stopped at once.
        if (!isNetworkAvailable()) {
            onEndRefresh();
            return;
        }
        // Drops loads still waiting in the queue, so only a running task and this new one remain.
        if (queue != null) {
            queue.clear();
        }
        // Null posts start from the first page; held posts continue from their end cursor.
        new GetInstagramPostsTask(fromPosts).executeOnExecutor(getExecutor(), new InstagramPosts[]{});
    }

    private Executor getExecutor() {
        if (executor == null) {
            // One worker thread with a bounded queue of 256, so loads run one after another in
            // submission order.
            queue = new ArrayBlockingQueue<Runnable>(256);
            executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, queue);
        }
        return executor;
    }

    @Override
    public void onItemSelected(RecyclerView.ViewHolder viewHolder, int position) {
        // Position 0 is not a post; position n maps to index n - 1 in the image or movie list,
        // chosen by the adapter's content type. Example: with 3 posts, position 3 opens index 2
        // and position 4 is ignored.
        if (position <= 0) {
            return;
        }

        List<InstagramPost> instagramPostList;
        if (adapter.getContentType() == SocialAdapter.ContentType.Photo) {
            instagramPostList = instagramPosts.getPostsImage();
        } else {
            instagramPostList = instagramPosts.getPostsMovie();
        }
        if (position > instagramPostList.size()) {
            return;
        }
        InstagramPost instagramPost = instagramPostList.get(position - 1);
        if (instagramPost == null) {
            LOG.i("Not found index: " + (position - 1));
            return;
        }
        // Tries the Instagram app first by setting its package; if no activity handles that, the
        // same post URL is opened without a package so any viewer can take it.
        Uri uri = Uri.parse("https://www.instagram.com/p/" + instagramPost.getShortCode());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.instagram.android");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }
    }

    /**
     * Compares the newest post id with the one saved in preferences; on a change it shows the new
     * badge and stores the id with commit, which writes synchronously.
     */
    private void checkForNewPost(InstagramPosts instagramPosts) {
        HomeActivity activity = getHomeActivity();
        if (activity == null) {
            return;
        }
        if (instagramPosts != null && instagramPosts.getLastPost() != null) {
            String lastId = instagramPosts.getLastPost().getPostId();
            SharedPreferences preferences = activity.getSharedPreferences("RICOH_THETA", Context.MODE_PRIVATE);
            String savedLastId = preferences.getString("socialLastId", "");
            if (!savedLastId.equals(lastId)) {
                activity.setNewBadgeForSocial();
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("socialLastId", lastId);
                editor.commit();
            }
        }
    }

    private void showNoDataLabel() {
        View view = getView();
        if (view == null) {
            return;
        }
        View noDataView = view.findViewById(R.id.text_no_data);
            if (noDataView == null) {
                return;
            }
            RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
            SocialAdapter adapter = (SocialAdapter) recyclerView.getAdapter();

            // The label is hidden only when the adapter reports more than one item in total; a
            // count of 0 or 1, or no adapter, shows it.
            if (adapter != null && adapter.getAllItemCount() > 1) {
                noDataView.setVisibility(View.GONE);
            } else {
                noDataView.setVisibility(View.VISIBLE);
            }
    }

    /**
     * Called before each load, so the label stays hidden while posts are fetched.
     */
    private void hideNoDataLabel() {
        View view = getView();
        if (view == null) {
            return;
        }
        View noDataView = view.findViewById(R.id.text_no_data);
            if (noDataView == null) {
                return;
            }
        noDataView.setVisibility(View.GONE);
    }

    /**
     * Returns if Network is Available
     *
     * @return isAvailable
     */
    private boolean isNetworkAvailable() {
        HomeActivity homeActivity = getHomeActivity();
        if (homeActivity == null) {
            return false;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) homeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        // False when there is no host activity, no connectivity service or no active network;
        // otherwise the active network's connected state.
        boolean isAvailable = false;
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null) {
                isAvailable = activeNetwork.isConnected();
            }
        }
        return isAvailable;
    }

    private HomeActivity getHomeActivity() {
        return (HomeActivity) getActivity();
    }

    /**
     * Created in onCreateView from gestureListener; only the list's touch listener uses it.
     */
    private GestureDetector gestureDetector;
    private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            Log.i("DEBUG", "Fling: " + velocityX);
            // Speeds are cut to whole numbers and x / y is integer division, so the ratio test
            // drops flings whose horizontal speed is below the vertical one. For example, x 1000
            // and y 1200 give 0 and are ignored, while x 2000 and y 1000 give 2 and continue.
            int x = Math.abs((int)velocityX);
            int y = Math.abs((int)velocityY);

            if (y > 0 && ((x / y) < 0.5)) {
                return false;
            }

            HomeActivity activity = getHomeActivity();
            if (activity != null) {
                // Only horizontal speeds above 1500 turn the page, and a leftward fling (negative
                // velocityX) is passed as true. False is returned in every case, so the fling is
                // not consumed.
                if (x > 1500) {
                    activity.flingPageRight(velocityX < 0 ? true : false);
                }
            }
            return false;
        }
    };

    /**
     * Has no effect until a first-page load has built the adapter.
     */
    public void setContentType(SocialAdapter.ContentType contentType) {
        if (adapter == null) {
            return;
        }
        adapter.setContentType(contentType);
    }
}
