/*
 * Shows video cards in a vertical RecyclerView backed by a BaseQuickAdapter with its load-more
 * module, and leaves fetching to a CommunityVideoListListener. Requests go out through
 * requestData(refresh) from three places: the swipe-refresh layout, the load-more trigger and
 * doResume. Answers come back through setRequestData or setRequestError, which replace or append
 * the data and settle the spinner and the load-more footer. The answered flag is shared by these
 * methods: once any answer arrives, doResume stops asking, until removeCurrentListData clears the
 * list. Card binding reads the showPublishTime and hideAuthor flags stored with the listener.
 */
package com.cytelix.piaoquanvideoplus.community.widget;

import com.cytelix.piaoquanvideoplus.community.widget.detail.ListReCreateView;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.module.LoadMoreModule;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.cytelix.piaoquanvideoplus.R;
import com.cytelix.piaoquanvideoplus.bean.VideoBean;
import com.cytelix.piaoquanvideoplus.common.ReportKt;
import com.cytelix.piaoquanvideoplus.community.activity.CommunityVideoDetailActivity;
import com.cytelix.piaoquanvideoplus.community.bean.TopicTextKt;
import com.cytelix.piaoquanvideoplus.imageloader.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A vertical list of video cards (author, topic and title, cover, favourites) that asks its listener for
 * pages: on pull to refresh, near the end of the list, and on the first resume before any answer.
 * A tap on a card opens the video page.
 */
public class CommunityVideoListView extends FrameLayout {

    /**
     * Callbacks the owning screen implements: refresh is true for pull to refresh and doResume,
     * and false for the next page from load-more.
     */
    public interface CommunityVideoListListener {
        void requestData(boolean refresh);

        /**
         * Only doResume checks this, so a list that is not on screen makes no first request.
         */
        boolean isShow();
    }

    private final RecyclerView recyclerView;
    private final VideoAdapter adapter = new VideoAdapter();
    private CommunityVideoListListener listener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by any answer, data or error, and cleared only by removeCurrentListData; while it is
     * false, doResume asks for a refresh.
     */
    private boolean answered;
    private boolean showPublishTime;
    private boolean hideAuthor;

    public CommunityVideoListView(Context context) {
        this(context, null);
    }

    public CommunityVideoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The answer to this request must come back through setRequestData or setRequestError with
        // refresh false. Those settle the footer with loadMoreComplete, loadMoreEnd or
        // loadMoreFail.
        adapter.getLoadMoreModule().setOnLoadMoreListener(() -> {
            if (listener != null) listener.requestData(false);
        });
        // The position goes straight to getItem, so it indexes the adapter's data list. The detail
        // page opens before the click is reported.
        adapter.setOnItemClickListener((a, view, position) -> {
            VideoBean video = adapter.getItem(position);
            CommunityVideoDetailActivity.Companion.launchActivity(getContext(), video);
            ReportKt.videoActionReport(video, "videoClick");
        });
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRefreshLayout(SwipeRefreshLayout refreshLayout) {
        this.refreshLayout = refreshLayout;
        // The listener field is read when the pull happens, so it makes no difference whether the
        // list listener is set before or after this.
        refreshLayout.setOnRefreshListener(() -> {
            if (listener != null) listener.requestData(true);
        });
    }

    public void setEmptyView(View emptyView) {
        adapter.setEmptyView(emptyView);
    }

    /**
     * @param pageType the kind of page the list is on (1 follow, 6 one user's updates)
     * @param showPublishTime cards show when the video was published
     * @param hideAuthor cards leave out the author, for a list of one user's videos
     */
    public void setCommunityVideoListListener(int pageType, CommunityVideoListListener listener,
                                              boolean showPublishTime, boolean hideAuthor) {
        this.listener = listener;
        this.showPublishTime = showPublishTime;
        this.hideAuthor = hideAuthor;
    }

    public void setCommunityVideoListListener(int pageType, CommunityVideoListListener listener) {
        setCommunityVideoListListener(pageType, listener, false, false);
    }

    /**
     * The list is shown again: a list that never had an answer asks for its first page.
     */
    public void doResume() {
        // An error also counts as an answer, so a failed first load is not retried here; the user
        // has to pull to refresh.
        if (!answered && listener != null && listener.isShow()) listener.requestData(true);
    }

    public List<VideoBean> getListData() {
        return adapter.getData();
    }

    public boolean isEmpty() {
        return adapter.getData().isEmpty();
    }

    public void setRequestData(List<VideoBean> list, boolean refresh) {
        // A refresh replaces the data and stops the spinner; otherwise the page is appended. An
        // empty page marks the end of the data: a list of 10 cards followed by an empty next page
        // keeps its 10 cards and shows the end footer. A non-empty page lets load-more fire again.
        answered = true;
        if (refresh) {
            adapter.setNewInstance(list);
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
        } else {
            adapter.addData(list);
        }
        if (list.isEmpty()) {
            adapter.getLoadMoreModule().loadMoreEnd();
        } else {
            adapter.getLoadMoreModule().loadMoreComplete();
        }
    }

    /**
     * A failed refresh keeps the old cards and only stops the spinner; a failed next page puts the
     * load-more footer into its failed state.
     */
    public void setRequestError(String message, boolean refresh) {
        answered = true;
        if (refresh) {
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
        } else {
            adapter.getLoadMoreModule().loadMoreFail();
        }
    }

    public void removeCurrentListData() {
        // Clearing answered lets the next doResume ask for a fresh first page.
        answered = false;
        adapter.setNewInstance(new ArrayList<>());
    }

    private class VideoAdapter extends BaseQuickAdapter<VideoBean, BaseViewHolder> implements LoadMoreModule {
        VideoAdapter() {
            super(R.layout.layout_item_community_video_list, new ArrayList<>());
        }

        @Override
        protected void convert(@NonNull BaseViewHolder holder, VideoBean item) {
            // Both flags are read on each bind, so changing them through
            // setCommunityVideoListListener affects only cards bound afterwards.
            holder.setGone(R.id.video_list_author, hideAuthor);
            if (item.getUser() != null) {
                holder.setText(R.id.video_list_nick, item.getUser().getNickName());
                ImageLoader.Companion.getInstance().displayCircleImage(item.getUser().getAvatarUrl(),
                        holder.getView(R.id.video_list_avatar), R.mipmap.pic_personage);
            }
            holder.setGone(R.id.video_list_time, !showPublishTime);
            // Uses the device's time zone. For example, a last timestamp of 5 March 14:07 shows as
            // 03-05 14:07.
            holder.setText(R.id.video_list_time,
                    new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(item.getLastTimestamp())));
            TopicTextKt.buildTopicText(getContext(), item.getTopicInfo(), item.getTitle(),
                    holder.getView(R.id.video_list_title), R.drawable.ic_community_topic_12_blue, true, false);
            holder.setText(R.id.video_list_favorite_count, String.valueOf(item.getFavoriteds()));
            // A video without a cover passes null, so the grey placeholder colour stays.
            ImageLoader.Companion.getInstance().displayImage(item.getCoverImg() == null ? null : item.getCoverImg().getCoverImgPath(),
                    holder.getView(R.id.video_list_cover), R.color.c_eeeeee);
            ((ListReCreateView) holder.getView(R.id.list_recreate)).setData(item);
        }
    }
}
