/*
 * Feeds a RecyclerView one cell per AudioItem, showing its title, and forwards taps and long
 * presses on a cell to the Listener given at construction. setItems swaps in a whole new list and
 * redraws every cell.
 */
package com.evvolix.relacion.aslam;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A grid cell for each track, showing its title; hands clicks and long clicks back.
 */
class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.Holder> {
    interface Listener {
        void onTrackClick(AudioItem item);

        void onTrackLongClick(AudioItem item);
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }

    private final Listener listener;
    private List<AudioItem> items = new ArrayList<>();

    TrackAdapter(Listener listener) {
        this.listener = listener;
    }

    void setItems(List<AudioItem> items) {
        // The list is held by reference, so a later change to it by the caller shows only after
        // another setItems or notify call.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final AudioItem item = items.get(position);
        holder.title.setText(item.title);
        // Listeners are set on every bind, so a recycled cell reports the item it now shows rather
        // than the one it was first bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onTrackClick(item);
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                listener.onTrackLongClick(item);
                // Returning true consumes the long press, so the ordinary click does not also fire
                // for it.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
