/*
 * Inflates one layout holding a placeholder list and a state block, and switches between them by
 * status. setup is called once by SkeletonBuilder. It fills the placeholder list with blank copies
 * of a card layout, positions the state block vertically, and stores the empty icon, empty text
 * and retry listener. setStatus then shows the list only for Loading and the state block for every
 * other status, choosing the text per status. The click on the state block reads the current
 * status, so a retry fires only while Fail is shown.
 */
package com.cytelix.piaoquanvideoplus.community.widget.loading;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cytelix.piaoquanvideoplus.R;

/**
 * The state a list shows while it has no items: grey placeholder cards while loading, or an icon
 * with a text when empty, failed (a tap retries) or logged out. Made by SkeletonBuilder.
 */
public class SkeletonLoadingView extends FrameLayout {

    public enum Status { Loading, Empty, Fail, UnLogin }

    /**
     * Fixed number of blank cards shown while loading.
     */
    private static final int PLACEHOLDER_COUNT = 6;

    private Status status = Status.Loading;
    private final RecyclerView skeletonList;
    private final View stateContainer;
    private final ImageView stateIcon;
    private final TextView stateText;
    private final TextView navigationText;
    private String emptyText = "";
    private int emptyIcon;
    private OnClickListener errorClickListener;

    /**
     * Package-private, so only code in this package, such as SkeletonBuilder, creates it; the view
     * fills its parent.
     */
    SkeletonLoadingView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_skeleton_loading, this);
        skeletonList = findViewById(R.id.skeleton_list);
        stateContainer = findViewById(R.id.skeleton_state);
        stateIcon = findViewById(R.id.skeleton_icon);
        stateText = findViewById(R.id.skeleton_text);
        navigationText = findViewById(R.id.skeleton_navigation);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Registered once here. It reads status and errorClickListener at click time, so the
        // listener stored later by setup still applies.
        stateContainer.setOnClickListener(v -> {
            if (status == Status.Fail && errorClickListener != null) {
                errorClickListener.onClick(v);
            }
        });
    }

    void setup(int skeletonLayoutId, RecyclerView.LayoutManager layoutManager, RecyclerView.ItemDecoration decoration,
               float verticalBias, int emptyIcon, String emptyText, OnClickListener errorClickListener,
               String navigationText, OnClickListener navigationClickListener) {
        this.emptyIcon = emptyIcon;
        this.emptyText = emptyText;
        this.errorClickListener = errorClickListener;
        if (layoutManager != null) skeletonList.setLayoutManager(layoutManager);
        if (decoration != null) skeletonList.addItemDecoration(decoration);
        skeletonList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each placeholder is a fresh inflation of the given layout. onBindViewHolder
                // binds nothing, so all cards look the same.
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(skeletonLayoutId, parent, false)) { };
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // With no layout id there is nothing to inflate, so the list gets no rows.
                return skeletonLayoutId == 0 ? 0 : PLACEHOLDER_COUNT;
            }
        });
        ((LinearLayout.LayoutParams) findViewById(R.id.skeleton_space_top).getLayoutParams()).weight = verticalBias;
        ((LinearLayout.LayoutParams) findViewById(R.id.skeleton_space_bottom).getLayoutParams()).weight = 1 - verticalBias;
        this.navigationText.setText(navigationText);
        this.navigationText.setOnClickListener(navigationClickListener);
        // Every built view starts in Loading.
        setStatus(Status.Loading);
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
        skeletonList.setVisibility(status == Status.Loading ? VISIBLE : GONE);
        findViewById(R.id.skeleton_state_frame).setVisibility(status == Status.Loading ? GONE : VISIBLE);
        // The same emptyIcon is shown for Empty, Fail and UnLogin; an id of 0 leaves the image
        // empty.
        stateIcon.setImageResource(emptyIcon);
        switch (status) {
            case Empty:
                stateText.setText(emptyText);
                break;
            case Fail:
                stateText.setText("加载失败，点击重试");
                break;
            case UnLogin:
                stateText.setText("登录后查看");
                break;
            default:
                stateText.setText("");
        }
        // Reads the text set in setup, so a builder without navigation text never shows the link.
        navigationText.setVisibility(status == Status.Empty && navigationText.getText().length() > 0 ? VISIBLE : GONE);
    }
}
