/*
 * Fills the rows of a report list from two parallel lists: values holds each row's report index
 * and reportIds the id of the same report. Because an index can go stale, getView passes both to
 * OstrzegatorData.fixReportIndex and reads the report at the index it returns. All of this happens
 * between OstrzegatorData.startRead and endRead. A row whose position or report cannot be resolved
 * shows ? in both fields.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class ReportArrayAdapter extends ArrayAdapter<Integer> {
    /**
     * Caches a row's two text views in the row's tag, so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView name;
        TextView desc;
    }

    private final Context context;
    private final ReportSet reportSet;
    private final ArrayList<Integer> values;
    /**
     * Must stay at least as long as values, since it is read at the same position.
     */
    private final ArrayList<Integer> reportIds;

    ReportArrayAdapter(Context context, ReportSet reportSet, ArrayList<Integer> values, ArrayList<Integer> reportIds) {
        super(context, R.layout.report_list_element, values);
        this.context = context;
        this.reportSet = reportSet;
        this.values = values;
        this.reportIds = reportIds;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated; a recycled convertView already carries its ViewHolder.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.report_list_element, parent, false);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.reportlist_textView_Name);
            holder.desc = (TextView) convertView.findViewById(R.id.reportlist_textView_Desc);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if ((position >= 0) && (position < values.size())) {
            OstrzegatorData.startRead();
            try {
                int r_index=values.get(position);
                int r_id=reportIds.get(position);
                r_index=OstrzegatorData.fixReportIndex(r_index, r_id);
                Report report = reportSet.get(r_index);
                if (report != null) {
                    holder.name.setText(report.title);
                    holder.desc.setText(report.body);
                } else {
                    holder.name.setText("?");
                    holder.desc.setText("?");
                }
            } finally {
                OstrzegatorData.endRead();
            }
        } else {
            holder.name.setText("?");
            holder.desc.setText("?");
        }
        return convertView;
    }
}
