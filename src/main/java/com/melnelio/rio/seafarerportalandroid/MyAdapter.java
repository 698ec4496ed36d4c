/*
 * Shows a list of ItemData titles in a RecyclerView, lets the user narrow it with a text query,
 * and on a tap returns the chosen item to the screen that opened this one. filter() scans the list
 * given to the constructor and hands the matching subset to filterList(), which swaps it into
 * itemList and redraws. Binding, counting and clicks all read itemList, so they follow whichever
 * subset is current. A tap puts the item's title, id and, when present, its relation fields into
 * an Intent, sets it as the host Activity's result and finishes that Activity, so the Context
 * passed in must be an Activity.
 */
package com.melnelio.rio.seafarerportalandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
    /**
     * The list currently on screen; it starts as the constructor's list and is replaced on each
     * filterList call.
     */
    private ArrayList<ItemData> itemList = null;
    private ArrayList<ItemData> tempItemList = new ArrayList<>();
    Context context;
    int REQUEST_CODE;
    ViewHolder viewHolder;

    public MyAdapter(ArrayList<ItemData> listofValues, Context con, int code) {
        this.itemList = listofValues;
        // Holds the same reference as itemList at this point, so filter() always searches the full
        // constructor list, never the last filtered subset.
        tempItemList=listofValues;
        this.context=con;
        // Passed back as the result code of setResult when a row is tapped.
        this.REQUEST_CODE = code;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemLayoutView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_managing_adapter, null);
        // create ViewHolder
        viewHolder = new ViewHolder(itemLayoutView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.t_title.setText(itemList.get(position).getTitle());
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    // inner class to hold a reference to each item of RecyclerView
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView t_title;
        LinearLayout mainLayout;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            t_title = (TextView)itemLayoutView.findViewById(R.id.view);
            mainLayout=(LinearLayout)itemLayoutView.findViewById(R.id.mainLayout);
            // The click reads itemList at getAdapterPosition(), so after filtering it returns the
            // item as shown in the filtered list; a tap while the row has no position yet is ignored.
            itemLayoutView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                    Intent i = new Intent();
                    i.putExtra("value", itemList.get(getAdapterPosition()).getTitle());
                    i.putExtra("id", itemList.get(getAdapterPosition()).getId());
                    // Relation extras are added only when relationId is non-null, so the receiving
                    // screen has to handle their absence.
                    if(itemList.get(getAdapterPosition()).getRelationId()!=null)
                    {
                        i.putExtra("relation", itemList.get(getAdapterPosition()).getRelation());
                        i.putExtra("relationId",itemList.get(getAdapterPosition()).getRelationId());
                    }
                    ((Activity)context).setResult(REQUEST_CODE,i);
                    ((Activity) context).finish();
                }
            });
        }
    }

    public void filter(String charText) {
        try {
            ArrayList<ItemData> tempList = new ArrayList<>();
            // Matching is case-insensitive: the query "Ab" becomes "ab", and the title "Cabin"
            // lowercased to "cabin" contains it, so it is kept. An empty query matches every title
            // and restores the full list.
            charText = charText.toLowerCase();
            for (ItemData text : tempItemList) {
                if (text.getTitle().toLowerCase().contains(charText.toLowerCase())||text.getTitle().toLowerCase().contains(charText)) {
                    tempList.add(text);
                }
            }
            filterList(tempList);
        }
        catch (NullPointerException e)
        {
            // A null query or a null title throws here; the exception is printed and filterList is
            // skipped, so the shown list stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Can also be called directly with any list; notifyDataSetChanged redraws every row rather
     * than animating changes.
     */
    public void filterList(ArrayList<ItemData> list) {
        itemList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
