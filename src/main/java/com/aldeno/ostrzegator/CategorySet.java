/*
 * Keeps the alert categories sorted: a fixed placeholder with id 0 at position 0, then
 * non-hideable categories, then the rest by name in the current language, with each Category's
 * index equal to its position. Every category but the placeholder is saved as '|'-separated lines
 * under PREF_CATEGORIES_DATA, and a load rebuilds the placeholder through reset. After each
 * re-sort, OstrzegatorData refreshes the alerts' category indexes so they point at the right
 * entries.
 */
package com.aldeno.ostrzegator;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class CategorySet
{
    private ArrayList<Category> categoryList;

    /**
     * One "id:" per selected category, so ids 3 and 7 give "3:7:"; empty when none is selected.
     */
    String getSelectedAsString()
    {
        String selected="";
        for (Category category: categoryList)
            if(category.selected)
                selected+=category.categoryId+":";
        return selected;
    }


    /**
     * Index 0 always holds this id-0, non-hideable category; delete and save both start at 1 to
     * skip it.
     */
    void reset()
    {
        categoryList=new ArrayList<>();
        Category category=new Category();
        category.index=0;
        category.categoryId=0;
        category.hideable=false;
        categoryList.add(category);
    }


    Category get(int i)
    {
        if(categoryList!=null && i>=0 && i<categoryList.size())
            return categoryList.get(i);
        else
            return null;
    }

    int size()
    {
        return categoryList==null ? 0 : categoryList.size();
    }

    /**
     * Returns the stored index, which equals the position only once resortAndReindex has run after
     * the last add.
     */
    int findCategoryIndexById(int category_id)
    {
        for(Category c: categoryList)
            if (c.categoryId == category_id)
                return c.index;
        return -1;
    }


    /**
     * Starts at 1 so the placeholder cannot be deleted; the first match is removed, then the list
     * is re-sorted and saved at once.
     */
    boolean delete(int category_id)
    {
        boolean success=false;
        for(int i=1; i<size(); i++)
            if(categoryList.get(i).categoryId==category_id)
            {
                categoryList.remove(i);
                resortAndReindex();
                saveCategoriesToRepository();
                success=true;
                break;
            }

        return success;
    }


    void addOrReplace(Category inp, boolean resort_and_reindex, boolean save, boolean add_as_selected)
    {
        boolean replaced;
        replaced=false;
        // An existing category keeps its selection and index; only its texts and hideable flag are
        // updated.
        for(Category category: categoryList)
            if (category.categoryId == inp.categoryId)
            {
                replaced=true;
                category.hideable=inp.hideable;
                category.name=inp.name;
                category.name_en=inp.name_en;
                category.desc=inp.desc;
                category.desc_en=inp.desc_en;
                break;
            }
        if (replaced)
        {
            if (resort_and_reindex)
                resortAndReindex();
            if (save)
                saveCategoriesToRepository();
            return;
        }

        // add category to list
        if(add_as_selected)
        {
            // A new category is selected when there is no global set yet, it holds only the
            // placeholder, it is this set, or it lacks the id; otherwise inp keeps its own
            // selected value.
            if(OstrzegatorData.categorySet==null || OstrzegatorData.categorySet.size()==1 || OstrzegatorData.categorySet==this)
                inp.selected = true;
            else if(OstrzegatorData.categorySet.findCategoryIndexById(inp.categoryId) == -1)
            {
                // new category
                inp.selected = true;
            }
        }
        // Appended at the end; without resort_and_reindex it stays there, out of sort order.
        inp.index=categoryList.size();
        categoryList.add(inp);
        if(resort_and_reindex)
            resortAndReindex();
        if(save)
            saveCategoriesToRepository();
    }


    private class CategoryComparator implements Comparator<Category>
    {
        @Override
        public int compare(Category c1, Category c2)
        {
            int ret;
            // Id 0 goes first whichever side it is on; optLang 1 compares name, any other value
            // compares name_en, both lowercased.
            if (c1.categoryId==0)
                ret=-1;
            else if (c2.categoryId==0)
                ret=+1;
            else if (!c1.hideable && c2.hideable)
                ret=-1;
            else if (c1.hideable && !c2.hideable)
                ret=+1;
            else
            {
                switch(OstrzegatorApplication.optLang)
                {
                    case 1:
                        ret = c1.name.toLowerCase().compareTo(c2.name.toLowerCase());
                        break;
                    default:
                        ret = c1.name_en.toLowerCase().compareTo(c2.name_en.toLowerCase());
                        break;
                }
            }
            return ret;
        }
    }


    void resortAndReindex()
    {
        Collections.sort(categoryList,new CategoryComparator());

        for(int i=0; i<size(); i++)
            get(i).index=i;

        // Skipped when there are no alerts whose category indexes would need updating.
        if(!OstrzegatorData.alertSetEmpty())
            OstrzegatorData.reindexCategories();
    }



    void loadCategoriesFromRepository()
    {
        String data;

        // More than the placeholder means the list is already loaded; otherwise it is rebuilt from
        // scratch.
        if(size()>1) return;
        reset();

        data=OstrzegatorApplication.settings.getString(Consts.PREF_CATEGORIES_DATA, "");
        LineScanner scanner=new LineScanner(data);
        if(scanner.hasNextLine())
        {
            // skip the header line
            scanner.nextLine();
            while(scanner.hasNextLine())
            {
                Category category=new Category();
                // Lines that Category.parse rejects are skipped.
                if (category.parse(OstrzegatorApplication.appContext, scanner.nextLine().split("\\|"), false))
                    categoryList.add(category);
            }
            resortAndReindex();
            // Selection is restored only after every category is in place and sorted.
            OstrzegatorData.loadSelectedCategoriesFromRepositoryNoLock();
        }
    }



    void saveCategoriesToRepository()
    {
        // Same header shape as the alert repository: version, '|', formatted current time.
        String data = "" + Consts.REPOSITORY_VERSION + "|" + Tools.t2s(Tools.getTime() * 1000L);
        for (int i = 1; i < size();i++) {
            StringBuilder sb = new StringBuilder();
            get(i).appendToStringBuilder(sb);
            data = data + "\n" + sb;
        }
        SharedPreferences.Editor editor = OstrzegatorApplication.settings.edit();
        editor.putString(Consts.PREF_CATEGORIES_DATA, data);
        editor.apply();
    }

}
