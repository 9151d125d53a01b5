/*
 * Shows categories as cards with a checkbox, name and description, and turns taps into changes of
 * each Category's selected flag and of the IdSet of selected ids. The adapter holds the caller's
 * list and IdSet by reference, so every change is visible to the caller. When hosted in
 * Activity_CategoryList it asks that activity to refresh its subtitle after each change.
 */
package com.aldeno.ostrzegator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class CategoryList_RecyclerViewAdapter extends RecyclerView.Adapter<CategoryList_RecyclerViewAdapter.MyViewHolder> {
	private final Context context;
	private final ArrayList<Category> categories;
	private final IdSet idSet;
	
	public CategoryList_RecyclerViewAdapter(Context context, ArrayList<Category> categories, IdSet idSet) {
		this.context = context;
		this.categories = categories;
		this.idSet = idSet;
	}
	
	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_categorylist_card, parent, false);
		return new MyViewHolder(view);
	}
	
	class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final CheckBox checkBox;
		private final TextView name;
		private final TextView description;
		
		public MyViewHolder(View itemView) {
			super(itemView);
			// Card and checkbox share one listener, so a tap anywhere on the card counts as a
			// toggle.
			itemView.setOnClickListener(this);
			checkBox = itemView.findViewById(R.id.CategoryListCard_Checkbox);
			checkBox.setOnClickListener(this);
			name = itemView.findViewById(R.id.CategoryListCard_Name);
			description = itemView.findViewById(R.id.CategoryListCard_Description);
		}
		
		@Override
		public void onClick(View view) {
			Category category = categories.get(getAdapterPosition());
			if(!category.hideable) {
				//Non-hideable categories always stay selected
				checkBox.setChecked(true);
				Tools.toast(context, context.getString(R.string.Ta_kategoria_jest_na_tyle_istotna), Toast.LENGTH_SHORT);
				return;
			}
			// A CheckBox toggles itself on click, so only a tap on the rest of the card needs the
			// manual toggle; toggling here too would flip a checkbox tap twice.
			if(!(view instanceof CheckBox)) {
				checkBox.setChecked(!checkBox.isChecked());
			}
			// The model flag flips on its own and stays in step with the box because each bind
			// copies it back into the checkbox.
			category.selected = !category.selected;
			if(category.selected) {
				idSet.add(category.categoryId);
			} else {
				idSet.remove(category.categoryId);
			}
			if(context instanceof Activity_CategoryList) {
				((Activity_CategoryList) context).setSubtitle();
			}
		}
	}
	
	@Override
	public void onBindViewHolder(MyViewHolder holder, int position) {
		Category category = categories.get(position);
		// Holders are recycled, so the checked state is reset from the model on every bind.
		holder.checkBox.setChecked(category.selected);
		holder.name.setText(category.getName());
		// Gives the checkbox the category name, so accessibility services read it as a label.
		holder.checkBox.setContentDescription(category.getName());
		holder.description.setText(category.getDesc());
	}
	
	@Override
	public int getItemCount() {
		return categories.size();
	}
}
