/*
 * Binds a list of strings to a RecyclerView, one TextView per item, inflated from
 * text_adapter_item_layout. When a holder is created, its TextView gets full-width layout params
 * with vertical margins of itemSeparation and is passed to the optional TextViewHandler. Each bind
 * sets the text and then calls the optional OnBindText. setOn puts a vertical LinearLayoutManager,
 * a default animator, an optional divider and this adapter on a RecyclerView. The handler and the
 * separation are read only when a holder is created, so set them before the list is first shown.
 */
package com.oblavan.android_util.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.oblavan.android_util.R;

import java.util.ArrayList;
import java.util.List;

public class TextAdapter extends RecyclerView.Adapter<TextAdapter.ViewHolder>{

    private Context context;
    private List<String> textList;
    private TextViewHandler textViewHandler;
    private OnBindText onBindText;
    /**
     * Top and bottom margin in pixels for each item, 5 unless changed. It is read only in the
     * ViewHolder constructor, so a new value affects only holders created afterwards.
     */
    private int itemSeparation;

    public TextAdapter(List<String> textList, Context context){
        // Keeps the caller's list itself, not a copy, so later changes to it show once the adapter
        // is notified.
        this.textList = textList;
        this.context = context;
        this.itemSeparation = 5;
    }

    public TextAdapter(Context context){
        this.context = context;
        this.itemSeparation = 5;
        this.textList = new ArrayList<>();
    }

    public List<String> getTextList(){
        return this.textList;
    }

    /**
     * Replaces the list reference without calling any notify method, so rows refresh only when the
     * caller notifies the adapter.
     */
    public void setTextList(List<String> textList){
        this.textList = textList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.text_adapter_item_layout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.text.setText(textList.get(position));
        if(onBindText != null){
            // Runs after the text is set on every bind, including rebinds of recycled holders, so
            // it can restyle each row from its current text.
            onBindText.doThis(holder.text);
        }
    }

    @Override
    public int getItemCount() {
        return textList.size();
    }

    /**
     * Set Handler that will do some things with TextView
     * @param textViewHandler implemented handler
     */
    public void setTextViewHandler(TextViewHandler textViewHandler) {
        this.textViewHandler = textViewHandler;
    }

    public void setOnBindText(OnBindText onBindText) {
        this.onBindText = onBindText;
    }

    /**
     * Set this adapter to given RecyclerView
     * @param recyclerView RecyclerView which should use this adapter
     * @param divider whether add divider between items on output list or not
     */
    public void setOn(RecyclerView recyclerView, boolean divider){
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        if(divider){
            // Each call with divider true adds one more decoration, so calling setOn twice on the
            // same RecyclerView draws doubled dividers.
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(),
                    DividerItemDecoration.VERTICAL));
        }
        recyclerView.setAdapter(this);
    }

    public void setItemSeparation(int itemSeparation) {
        this.itemSeparation = itemSeparation;
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView text;
        ViewHolder(View v) {
            super(v);
            text = v.findViewById(R.id.text);

            //Create new parameters for TextView to match_parent
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);

            //Create some indent form top and bottom edges
            params.setMargins(3, itemSeparation, 3, itemSeparation);

            // Gives the TextView full width, content height, 3 px side margins and itemSeparation
            // px top and bottom margins, for example 5 px by default.
            text.setLayoutParams(params);

            // Called once per holder, not per bind, so whatever the handler changes stays on the
            // view as it is recycled.
            if(textViewHandler != null){
                textViewHandler.handleTextView(text);
            }
        }

    }

    public interface TextViewHandler{
        void handleTextView(TextView text);
    }

    interface OnBindText {
        void doThis(TextView text);
    }
}
