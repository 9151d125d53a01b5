/*
 * Binds the main alert list. values holds alert indices in OstrzegatorData and values_ids the
 * matching ids at the same positions; each bind re-resolves the index from the id through
 * fixAlertIndex. Dismiss and mark actions persist ids in the l_deleted and l_viewed lists, update
 * the static lists of Activity_Main and adjust the unread counter. optShortList hides secondary
 * fields and shrinks the icon and padding.
 */
package com.aldeno.ostrzegator;

import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolderNew>
                    implements ItemTouchHelperAdapter{
    /**
     * Parallel to values_ids: both lists must stay the same length and order.
     */
    private final ArrayList<Integer> values;
    private final ArrayList<Integer> values_ids;
    private final String creation_time_str;
    private final String expiration_time_str;

    private final Activity_Main am;
    /**
     * Five icons indexed by alert importance, 0 to 4.
     */
    private final ArrayList<Drawable> icons;
    ListAdapter (Activity_Main _am,ArrayList<Integer> values, ArrayList<Integer> vids, String creation,String expiration){
        super();
        am=_am;
        this.values=values;
        values_ids=vids;
        creation_time_str=creation;
        expiration_time_str =expiration;
        icons=new ArrayList<>();
        icons.add(ContextCompat.getDrawable(am,R.drawable.warning_0));
        icons.add(ContextCompat.getDrawable(am,R.drawable.warning_1));
        icons.add(ContextCompat.getDrawable(am,R.drawable.warning_2));
        icons.add(ContextCompat.getDrawable(am,R.drawable.warning_3));
        icons.add(ContextCompat.getDrawable(am,R.drawable.warning_4));
    }

    @Override
    public int getItemCount(){
        return values.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // The alert is found through Activity_Main's static lists, not through this adapter's
        // values list.
        Alert alert=Activity_Main.getAlertAtIndex(position);
        if(alert!=null){
            // The deletion is persisted first. The entry is then removed at the same position from
            // both static lists, keeping them aligned, before the activity's adapter is notified.
            OstrzegatorApplication.addAndSave(
                    OstrzegatorApplication.l_deleted,
                    alert.id);

            alert.deleted=true;
            Activity_Main.alertIndeces.remove(position);
            Activity_Main.alertIds.remove(position);
            am.adapter.notifyItemRemoved(position);
            // The unread counter changes only when an unread alert is deleted (-1); deleting a
            // read alert passes 0.
            am.updateNewMessages(alert.viewed?0:-1);

            final Toast t= Toast.makeText(am, am.getString(R.string.MsgDeleted), Toast.LENGTH_SHORT);
            t.setGravity(Gravity.CENTER, 0, 0);
            t.show();
        }
    }

    @Override
    public void onItemMarked(int position){
        Alert alert=Activity_Main.getAlertAtIndex(position);
        if(alert!=null){
            // Toggles read state. A read alert leaves l_viewed and the counter goes up by 1; an
            // unread one is added and the counter goes down by 1. Either way the row is rebound.
            if(alert.viewed) {
                OstrzegatorApplication.removeAndSave(
                        OstrzegatorApplication.l_viewed,
                        alert.id);
                alert.viewed=false;
                am.updateNewMessages(1);
                notifyItemChanged(position);
            } else {
                OstrzegatorApplication.addAndSave(
                        OstrzegatorApplication.l_viewed,
                        alert.id);
                alert.viewed=true;
                am.updateNewMessages(-1);
                notifyItemChanged(position);
            }
        }

    }

    class ViewHolderNew extends RecyclerView.ViewHolder{
        final ImageView icon;
        final TextView bar;
        final TextView title;
        final TextView geo_label;
        final TextView place;
        final TextView geoplaces;
        final TextView category;
        final TextView abstr;
        final TextView advice;
        final TextView date;
        final RelativeLayout frame;

        ViewHolderNew(View view){
            super(view);
            icon=(ImageView)view.findViewById(R.id.alertlistview_imageView_Icon);
            bar=(TextView)view.findViewById(R.id.alertlistview_textView_Bar);
            title=(TextView)view.findViewById(R.id.alertlistview_textView_Title);
            geo_label=(TextView)view.findViewById(R.id.alertlistview_textView_GeoplacesLabel);
            place=(TextView)view.findViewById(R.id.alertlistView_textView_PlaceName);
            geoplaces=(TextView)view.findViewById(R.id.alertlistview_textView_Geoplaces);
            category=(TextView)view.findViewById(R.id.alertlistview_textView_Category);
            abstr=(TextView)view.findViewById(R.id.alertlistview_textView_Abstract);
            advice=(TextView)view.findViewById(R.id.alertlistview_textView_Advice);
            date=(TextView)view.findViewById(R.id.alertlistview_textView_Date);
            frame=(RelativeLayout)view.findViewById(R.id.alertlistview_frameInner);
        }
    }

    @Override
    public ViewHolderNew onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView;
        rowView = LayoutInflater.from(am).inflate(R.layout.alert_list_element, parent, false);
        return new ViewHolderNew(rowView);
    }

    @Override
    public void onBindViewHolder(ViewHolderNew viewHolder,int position){
        // The row's position is stored in its tag.
        viewHolder.itemView.setTag(position);

        // For a position past the end of values, content is not filled, but the visibility and
        // padding below are still applied.
        if(position< values.size()) {
            int a_indx=values.get(position);
            int a_id=values_ids.get(position);
            // The stored index may be stale, so it is re-resolved from the id; a negative result
            // means the alert is gone.
            a_indx=OstrzegatorData.fixAlertIndex(a_indx,a_id);

            if(a_indx<0){
                //the alert is no longer available, clear the row
                viewHolder.title.setText("");
                viewHolder.geo_label.setText("");
                viewHolder.place.setText("");
                viewHolder.geoplaces.setText("");
                viewHolder.category.setText("");
                viewHolder.abstr.setText("");
                viewHolder.advice.setText("");
                viewHolder.date.setText("");
                viewHolder.icon.setImageDrawable(null);
                // Alpha 0x00 makes the bar transparent.
                viewHolder.bar.setBackgroundColor(0x00FFFFFF);
                return;
            }

            Alert alert=OstrzegatorData.getAlert(a_indx);
            int imp=alert.importance;
            // An out-of-range importance falls back to icon 0; for example, 7 shows warning_0.
            if(imp<0 || imp>=icons.size()) imp=0;
            if (imp < icons.size())
                viewHolder.icon.setImageDrawable(icons.get(imp));

            //set icon size based on short view option
            if(OstrzegatorApplication.optShortList){
                // The size is in layout pixels, not dp.
                viewHolder.icon.getLayoutParams().height=60;
                viewHolder.icon.getLayoutParams().width=60;
            } else {
                viewHolder.icon.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
                viewHolder.icon.getLayoutParams().width=ViewGroup.LayoutParams.WRAP_CONTENT;
            }

            // An opaque red bar marks an unread alert; read alerts get a transparent bar.
            if(!alert.viewed) viewHolder.bar.setBackgroundColor(0xFFC00000);
            else viewHolder.bar.setBackgroundColor(0x00FFFFFF);

            //set title
            viewHolder.title.setText(alert.title);

            //set places
            alert.setTextViews(
                    viewHolder.geo_label,
                    viewHolder.place,
                    viewHolder.geoplaces,
                    am.getString(R.string.MsgWholePlanet),
                    am.getString(R.string.MsgYourLoc),
                    am.getString(R.string.MsgYourPastLoc));

            //set category
            viewHolder.category.setText(OstrzegatorData.getCategoryName(alert.category_index));

            //set abstract
            viewHolder.abstr.setText(alert.abstr);

            //set advice
            Tools.setTextOrGone(viewHolder.advice,alert.advice);

            //set dates
            String s ="";
            {
                // Alert times are in seconds; multiplying by 1000L gives milliseconds as a long,
                // avoiding int overflow.
                s = creation_time_str+": "+Tools.t2sUser(am,alert.time_start*1000L)+" ";
            }
            // The expiry line is added only when time_expires is positive.
            if(alert.time_expires>0) {
                s+="\n"+expiration_time_str+": "+
                        Tools.t2sUser(am,alert.time_expires*1000L)+" ";
            }
            viewHolder.date.setText(s);
        }

        //hide what is not needed
        viewHolder.date.setVisibility(
                OstrzegatorApplication.optShortList?
                        View.GONE:View.VISIBLE);
        // Together with the date above, the place, geoplaces, label and category rows are hidden
        // in short-list mode; the title, abstract, advice and icon stay visible.
        viewHolder.place.setVisibility(
                OstrzegatorApplication.optShortList?
                        View.GONE:View.VISIBLE);
        viewHolder.geoplaces.setVisibility(
                OstrzegatorApplication.optShortList?
                        View.GONE:View.VISIBLE);
        viewHolder.geo_label.setVisibility(
                OstrzegatorApplication.optShortList?
                        View.GONE:View.VISIBLE);
        viewHolder.category.setVisibility(
                OstrzegatorApplication.optShortList?
                        View.GONE:View.VISIBLE);

        //set tight padding for short view
        float scale = am.getResources().getDisplayMetrics().density;
        // Converts dp to pixels, with + 0.5 rounding. At density 1.5, the short view's bottom
        // padding is (int)3.5 = 3 px, and the normal view gets a top of 5 px and a bottom of 11
        // px.
        if(OstrzegatorApplication.optShortList)
            viewHolder.frame.setPadding(
                    viewHolder.frame.getPaddingLeft(),0,
                    viewHolder.frame.getPaddingRight(),
                    (int) (2 * scale + 0.5));
        else
            viewHolder.frame.setPadding(
                    viewHolder.frame.getPaddingLeft(),
                    (int) (3 * scale + 0.5),
                    viewHolder.frame.getPaddingRight(),
                    (int) (7 * scale + 0.5));
    }
}
