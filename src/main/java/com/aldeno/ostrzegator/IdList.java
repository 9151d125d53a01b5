package com.aldeno.ostrzegator;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * It offers an abstraction of lists as a set of methods.
 */
class IdList{
    private final String option;
    ArrayList<Integer> list = null;

    /**
     * Instantiates an IdList and sets the option key where it will be stored among the program settings.
     * @param _option key of the option.
     */
    IdList(String _option) {
        option=_option;
        list = new ArrayList<Integer>();
    }

    /**
     * Saves the list among the settings.
     */
    synchronized void save(SharedPreferences settings) {
        String s = TextUtils.join(":",list);
        if(list.size()>0) s+=":";
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(option, s);
        editor.apply();
    }

    /**
     * Adds a value to the end of the list unless already present.
     * @param item value to be added.
     * @return True of the value has been added.
     */
    synchronized boolean add(int item) {
        if(list.indexOf(item)<0) {
            list.add(item);
            return true;
        }
        return false;
    }

    /**
     * Adds a value to the beginning of the list unless already present.
     * @param item value to be added.
     */
    synchronized void addFirst(int item){
        if(list.indexOf(item)<0) {
            list.add(0,item);
        }
    }

    /**
     * Adds a value to the end of the list unless already present and saves the list.
     * @param item value to be added.
     */
    synchronized void addAndSave(int item, SharedPreferences settings) {
        if(add(item)) save(settings);
    }

    /**
     * Removes the value from the list.
     * @param item the value which will be removed.
     * @return True if the value has been removed.
     */
    private synchronized boolean remove(int item) {
        int i=list.indexOf(item);
        if(i>=0) {
            list.remove(i);
            return true;
        }
        return false;
    }

    /**
     * Removes all items from the list.
     */
    synchronized void clear(){
        list.clear();
    }

    /**
     * Removed the value of the list and saves the list. If not present, the list won't be saved.
     * @param item the value which will be removed.
     */
    synchronized void removeAndSave(int item, SharedPreferences settings) {
        if(remove(item)) save(settings);
    }

    /**
     * Loads the list from the settings.
     */
    synchronized void load(SharedPreferences settings) {
        String parts[]=settings.getString(option,"").split(":");

        if(list==null) list = new ArrayList<Integer>();
        list.clear();

        for(String part:parts){
            if(part.length()>0){
                try{
                    int id=Integer.parseInt(part);
                    list.add(id);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
