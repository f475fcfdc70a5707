/*
 * Shows comments as vertical rows: a grey info line with the user name, the time and the score
 * followed by "分", and the comment text under it. Each refresh replaces the whole list and redraws
 * every row.
 */
package kj.fiction.bq.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kj.fiction.bq.model.bean.CommentBean;
import kj.fiction.bq.utils.StringUtils;

/**
 * Rows of comments: who, when and the score, then the text.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final List<CommentBean> items = new ArrayList<>();

    /**
     * Clears and then adds, so no old comments are left; notifyDataSetChanged is used because any
     * row may differ after a refresh.
     */
    public void refreshItems(List<CommentBean> comments) {
        items.clear();
        items.addAll(comments);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (10 * parent.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        CommentBean comment = items.get(position);
        // An unparsable date is shown as sent.
        String time = comment.date == null ? "" : StringUtils.getRelativeTime(comment.date, DATE_FORMAT);
        // A null date is never parsed, and time stays empty.
        if (TextUtils.isEmpty(time) && comment.date != null) {
            time = comment.date;
        }
        // Two spaces separate the parts. With an empty time, user "a" and score 4, the line reads
        // "a" followed by four spaces and "4分".
        holder.tvInfo.setText(comment.userName + "  " + time + "  " + comment.score + "分");
        holder.tvContent.setText(comment.content);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvInfo;
        final TextView tvContent;

        ViewHolder(LinearLayout row) {
            super(row);
            tvInfo = new TextView(row.getContext());
            tvInfo.setTextColor(0xFF999999);
            tvContent = new TextView(row.getContext());
            row.addView(tvInfo);
            row.addView(tvContent);
        }
    }
}
