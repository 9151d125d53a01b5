/*
 * Shows each entry of filters.filters as a card with its category, sender, level and optional time
 * lines. Clicks and long clicks on a card go to Activity_FilterList.actionForGesture with the
 * card's position. Localized strings are looked up once in the constructor and reused on every
 * bind. The list is read live from filters.filters on every bind and count, so the adapter must be
 * notified after it changes.
 */
package com.aldeno.ostrzegator;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

class FilterList_RecyclerViewAdapter extends RecyclerView.Adapter<FilterList_RecyclerViewAdapter.MyViewHolder>{

    private final String level1str;
    private final String level2str;
    private final String level3str;
    private final String level4str;
    private final String level5str;
    private final String anySignature;
    private final Activity_FilterList context;
    private final Filters filters;

    public FilterList_RecyclerViewAdapter(Activity_FilterList context, Filters filters){
        this.context = context;
        this.filters = filters;

        // Each level name carries a leading comma and space, passed as-is to getLevelNames.
        level1str = ", "+context.getString(R.string.poziom1);
        level2str = ", "+context.getString(R.string.poziom2);
        level3str = ", "+context.getString(R.string.poziom3);
        level4str = ", "+context.getString(R.string.poziom4);
        level5str = ", "+context.getString(R.string.poziom5);
        anySignature = context.getString(R.string.dowolny);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_filterlist_card, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position){
        String signature = filters.filters.get(position).signature;
        // An empty signature is shown as the localized any-sender string, which still passes
        // through Tools.removeSource below.
        if(signature.length() == 0) signature = anySignature;
        String levels;
        int levelCnt = filters.filters.get(position).getLevelCnt();
        // Five levels reads as any level, and exactly one uses the singular format. Every other
        // count, zero included, uses the plural one.
        if(levelCnt == 5){
            levels=context.getString(R.string.Poziom_X, context.getString(R.string.dowolny));
        }
        else if(levelCnt==1)
            levels=context.getString(R.string.Poziom_X, filters.filters.get(position).getLevelNames(level1str, level2str, level3str, level4str, level5str));
        else
            levels=context.getString(R.string.Poziomy_XX, filters.filters.get(position).getLevelNames(level1str, level2str, level3str, level4str, level5str));
        holder.category.setText(Tools.fromHtml(context.getString(R.string.Kategoria_, filters.filters.get(position).categoryName)));
        holder.signature.setText(Tools.fromHtml(context.getString(R.string.Nadawca_, Tools.removeSource(signature))));
        holder.levels.setText(Tools.fromHtml(levels));
        // An empty time description hides the row; setting GONE in the else matters because
        // recycled holders may still show an earlier card's time.
        if(filters.filters.get(position).getTimeDescription(context).length() > 0){
            holder.time.setText(Tools.fromHtml(filters.filters.get(position).getTimeDescription(context)));
            holder.time.setVisibility(View.VISIBLE);
        }
        else holder.time.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount(){
        return filters.filters.size();
    }

    /**
     * Inner, not static, so the listeners can reach the adapter's context.
     */
    class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{
        private final TextView category;
        private final TextView signature;
        private final TextView levels;
        private final TextView time;

        public MyViewHolder(View itemView){
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            category = itemView.findViewById(R.id.FilterListCard_Category);
            signature = itemView.findViewById(R.id.FilterListCard_Signature);
            levels = itemView.findViewById(R.id.FilterListCard_Levels);
            time = itemView.findViewById(R.id.FilterListCard_Time);
        }

        @Override
        public void onClick(View view){
            context.actionForGesture(Settings.GESTURE_CLICK_ID, getLayoutPosition());
        }

        @Override
        public boolean onLongClick(View v){
            // Returning true consumes the long press, so a plain click is not also delivered.
            context.actionForGesture(Settings.GESTURE_LONG_CLICK_ID, getLayoutPosition());
            return true;
        }
    }
}
