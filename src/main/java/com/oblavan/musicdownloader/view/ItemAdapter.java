/*
 * Adapts a list of AudioSource items to a RecyclerView, inflating one item_layout row per holder.
 * It binds nothing itself: binding goes to an OnBindViewHolderListener set by the owner. The count
 * is read straight from the list reference passed in, so changes to that list must be paired with
 * the adapter's notify calls.
 */
package com.oblavan.musicdownloader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.musicdownloader.R;
import com.oblavan.musicdownloader.audioplayer.AudioSource;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ViewHolder> {
    private Context context;
    private List<AudioSource> items;

    private OnBindViewHolderListener onBindViewHolderListener;

    public ItemAdapter(Context context, List<AudioSource> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent but without attaching, so the row gets the parent's layout
        // params and RecyclerView adds it itself.
        View itemView = LayoutInflater.from(context)
                .inflate(R.layout.item_layout, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // With no listener set, a recycled holder keeps whatever its previous item showed.
        if (onBindViewHolderListener != null) {
            onBindViewHolderListener.onBindViewHolder(holder, position);
        }
    }

    public OnBindViewHolderListener getOnBindViewHolderListener() {
        return onBindViewHolderListener;
    }

    public void setOnBindViewHolderListener(OnBindViewHolderListener onBindViewHolderListener) {
        this.onBindViewHolderListener = onBindViewHolderListener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Keeps the name label and the play and download buttons looked up once per row, for the bind
     * listener to fill.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtName;

        Button btnPlay;
        Button btnDownload;

        public ViewHolder(View itemView) {
            super(itemView);

            txtName = itemView.findViewById(R.id.txtName);

            btnPlay = itemView.findViewById(R.id.btnPlay);
            btnDownload = itemView.findViewById(R.id.btnDownload);
        }
    }

    /**
     * Fills a holder for the item at the given position. It is package-private, so only code in
     * this package can implement it.
     */
    interface OnBindViewHolderListener {
        void onBindViewHolder(ViewHolder holder, int position);
    }

}
