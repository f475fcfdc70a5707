/*
 * Shows categories as vertical grid cells built in code, with the name above a grey book count
 * that ends in "本". The list only grows, through addItems, and each append announces just the new
 * rows. A tap goes to the listener, if one is set, with the row's position at the moment of the
 * tap.
 */
package kj.fiction.bq.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import kj.fiction.bq.model.bean.BookSortBean;

/**
 * The cells of the sort grid: a category's name over its book count.
 */
public class BookSortAdapter extends RecyclerView.Adapter<BookSortAdapter.ViewHolder> {

    private final List<BookSortBean> items = new ArrayList<>();
    private OnItemClickListener listener;

    /**
     * Appends after the items already shown.
     */
    public void addItems(List<BookSortBean> beans) {
        // start is the old size: with 4 cells shown and 3 beans added, rows 4 to 6 are announced.
        // The list must grow before the notify, so the binds it triggers can find the new items.
        int start = items.size();
        items.addAll(beans);
        notifyItemRangeInserted(start, beans.size());
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout cell = new LinearLayout(parent.getContext());
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        // 12 dp turned into pixels and cut to an int: at density 2.0 the padding is 24 px on every
        // side.
        int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding, padding, padding);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ViewHolder holder = new ViewHolder(cell);
        cell.setOnClickListener(v -> {
            // The position is read at click time, not when the holder is made, because a recycled
            // holder may now show another row; it is NO_POSITION while the row is removed or not
            // yet laid out, and then the tap is dropped.
            int position = holder.getAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClick(v, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BookSortBean bean = items.get(position);
        holder.tvName.setText(bean.name);
        holder.tvCount.setText(bean.bookCount + "本");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView tvName;
        final TextView tvCount;

        /**
         * Each holder builds its two views once; the name is added first, so it sits above the
         * count.
         */
        ViewHolder(LinearLayout cell) {
            super(cell);
            tvName = new TextView(cell.getContext());
            tvCount = new TextView(cell.getContext());
            tvCount.setTextColor(0xFF999999);
            cell.addView(tvName);
            cell.addView(tvCount);
        }
    }
}
