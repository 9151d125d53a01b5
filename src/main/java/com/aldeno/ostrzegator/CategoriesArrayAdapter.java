/*
 * Builds list rows from a list of Integer values, each looked up with OstrzegatorData.getCategory
 * and shown as the category's name, description and a checkbox for its selection. Rows are reused
 * through a ViewHolder kept as the view's tag, so findViewById runs only when a row is first
 * inflated.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

class CategoriesArrayAdapter extends ArrayAdapter<Integer>
{
    private final Context context;
    private final ArrayList<Integer> values;


    CategoriesArrayAdapter(Context context, ArrayList<Integer> values)
    {
        super(context, R.layout.category_list_element, values);

        this.context=context;
        this.values=values;
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, @NonNull ViewGroup parent)
    {
        ViewHolder holder;
        // A new row is inflated with attachToRoot false, since the list adds the row itself; a
        // reused row takes its holder from the tag.
        if (convertView == null)
        {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.category_list_element, parent, false);

            holder=new ViewHolder();
            holder.name=(TextView) convertView.findViewById(R.id.categoriesList_textView_Name);
            holder.desc=(TextView) convertView.findViewById(R.id.categoriesList_textView_Desc);
            holder.active =(CheckBox) convertView.findViewById(R.id.categoriesList_checkBox);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // For an out-of-range position, or a value with no category, the view is returned without
        // touching its contents.
        if((position>=0) && (position<values.size()))
        {
            Category category = OstrzegatorData.getCategory(values.get(position));

            if (category != null)
            {
                holder.name.setText(category.getName());
                holder.desc.setText(category.getDesc());
                // The checkbox's view id becomes the category id, so the id tells which category
                // the box belongs to.
                holder.active.setId(category.categoryId);

                // A category that cannot be hidden always shows checked and cannot be toggled.
                if (!category.hideable)
                {
                    holder.active.setChecked(true);
                    holder.active.setEnabled(false);
                }
                else
                {
                    holder.active.setChecked(category.selected);
                    holder.active.setEnabled(true);
                }
            }
        }
        return convertView;
    }

    private static class ViewHolder
    {
        TextView name;
        TextView desc;
        CheckBox active;
    }
}
