/*
 * Shows report categories as cards, each with the category's title and body, and opens
 * Activity_Report for the card that is tapped. The adapter reads the list it was given by
 * position. It inflates one card layout per row and fills in title and body. Each view holder
 * listens for taps on its whole card and passes the tapped category to the next screen as
 * serialized text.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class ReportCategoryList_RecyclerViewAdapter extends RecyclerView.Adapter<ReportCategoryList_RecyclerViewAdapter.MyViewHolder>
{
    private final ArrayList<ReportCategory> reportCategories;
    private final Context context;

    /**
     * The list is kept by reference and not copied, so after the caller changes it the adapter
     * must be notified before the rows on screen update.
     */
    public ReportCategoryList_RecyclerViewAdapter (Context context, ArrayList<ReportCategory> reportCategories)
    {
        this.context = context;
        this.reportCategories = reportCategories;

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated with attachToRoot false because RecyclerView attaches the row view itself.
        View view = inflater.inflate(R.layout.activity_reportcategorylist_card, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position)
    {
        ReportCategory reportCategory = reportCategories.get(position);

        holder.name.setText(reportCategory.title);
        holder.description.setText(reportCategory.body);
    }

    @Override
    public int getItemCount()
    {
        return reportCategories.size();
    }


    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        private final TextView name;
        private final TextView description;

        public MyViewHolder(@NonNull View itemView)
        {
            super(itemView);

            // The whole card is the click target, not just its text views.
            itemView.setOnClickListener(this);

            name = itemView.findViewById(R.id.ReportCategoryListCard_Name);
            description = itemView.findViewById(R.id.ReportCategoryListCard_Description);
        }

        @Override
        public void onClick(View view)
        {
            // The layout position is used directly as an index into reportCategories, so the list
            // must match the rows currently shown.
            int position = getLayoutPosition();
            ReportCategory reportCategory = reportCategories.get(position);

            Intent intent = new Intent(context, Activity_Report.class);
            StringBuilder stringBuilder = new StringBuilder();
            // The category is sent as the text its appendToStringBuilder writes, under the extra
            // key "reportCategory", for Activity_Report to read.
            reportCategory.appendToStringBuilder(stringBuilder);
            intent.putExtra("reportCategory", stringBuilder.toString());
            context.startActivity(intent);
        }
    }
}
