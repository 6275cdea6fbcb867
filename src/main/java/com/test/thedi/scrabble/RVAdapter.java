/*
 * Feeds a RecyclerView from a String array, one row per element: each row is a plain TextView
 * built in code that is also the root of its ViewHolder, row i is bound to dataset[i], and the
 * count is the array length. The array is read on every bind and count, so it must not be null.
 */
package com.test.thedi.scrabble;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Adapter showing a list of strings as one row of text each
 */
public class RVAdapter extends RecyclerView.Adapter<RVAdapter.ViewHolder> {
    public String[] dataset;

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public ViewHolder(TextView textView){
            super(textView);
            this.textView = textView;
        }
    }

    /**
     * Constructor for the RVAdapter class
     * @param dataset Rows to show
     */
    public RVAdapter(String[] dataset){
        this.dataset = dataset;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is built in code rather than inflated; setPadding takes pixels and
        // setTextSize(float) takes sp, so the padding does not scale with screen density while the
        // text does.
        TextView textView = new TextView(parent.getContext());
        // The row fills the list's width and is as tall as its text, so the whole width of a row
        // counts as its touch area.
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        textView.setPadding(16, 16, 16, 16);
        textView.setTextSize(18);
        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.textView.setText(dataset[position]);
    }

    @Override
    public int getItemCount() {
        return dataset.length;
    }
}
