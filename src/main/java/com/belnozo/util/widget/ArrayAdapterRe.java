package com.belnozo.util.widget;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * RecyclerView adapter over the caller's own list: one line of text per item. The caller changes
 * the list and notifies the adapter.
 */
public class ArrayAdapterRe extends RecyclerView.Adapter<ArrayAdapterRe.ViewHolder> {
    private final List<String> _items;

    public ArrayAdapterRe(List<String> items) {
        _items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText(_items.get(position));
    }

    @Override
    public int getItemCount() {
        return _items.size();
    }

    /**
     * Holds the line's TextView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(TextView view) {
            super(view);
        }
    }
}
