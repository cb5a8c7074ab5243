/*
 * Holds a named group of FilterInfo entries with display metadata, and makes it Parcelable.
 * FilterManager builds each group from config and fills it through the package-private addFilter.
 * The group's label and its new-mark check are derived from the filter list on each call, so they
 * always reflect the current contents.
 */
package com.lantavel.colorcam.engine.filter;

import android.os.Parcel;
import android.os.Parcelable;

import com.lantavel.colorcam.utils.CameraNewMarkUtil;

import java.util.ArrayList;

public class FilterGroup implements Parcelable {

    private String name;
    private String displayName;
    private String color;
    private String description;

    private ArrayList<FilterInfo> filters;

    /**
     * Starts with an empty filter list, so getFirstFilter and getLabel work before any filter is
     * added.
     */
    public FilterGroup(String name) {
        this.name = name;
        filters = new ArrayList<>();
    }

    public FilterGroup(String name, String color, String displayName, String description) {
        this(name);
        this.color = color;
        this.displayName = displayName;
        this.description = description;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts the unparcelled group.
     */
    protected FilterGroup(Parcel in) {
        name = in.readString();
        displayName = in.readString();
        color = in.readString();
        description = in.readString();
        filters = in.createTypedArrayList(FilterInfo.CREATOR);
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getColor() {
        return color;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns null rather than throwing when the group is empty.
     */
    public FilterInfo getFirstFilter() {
        return filters.isEmpty() ? null : filters.get(0);
    }

    void addFilter(FilterInfo filter) {
        filters.add(filter);
    }

    /**
     * Returns the live internal list, so changes made by callers alter the group itself.
     */
    public ArrayList<FilterInfo> getFilters() {
        return filters;
    }

    /**
     * The label spans the first and last filter names; for filters A, B and C it is "A - C", for a
     * single A it is "A", and for none it is empty.
     */
    public String getLabel() {
        if (filters.isEmpty()) {
            return "";
        } else if (filters.size() == 1) {
            return getFirstFilter().getName();
        } else {
            return getFirstFilter().getName() + " - " + filters.get(filters.size() - 1).getName();
        }
    }

    /**
     * True when any filter in this group still has a new mark under the "filter" key, that is, it
     * is configured as new and has not been marked visited yet.
     */
    public boolean hasNewFilter() {
        for (FilterInfo filter : filters) {
            if (CameraNewMarkUtil.isNew("filter", filter.getName())) {
                return true;
            }
        }
        return false;
    }

    public static final Creator<FilterGroup> CREATOR = new Creator<FilterGroup>() {
        @Override
        public FilterGroup createFromParcel(Parcel in) {
            return new FilterGroup(in);
        }

        @Override
        public FilterGroup[] newArray(int size) {
            return new FilterGroup[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(color);
        dest.writeString(description);
        // Writes the nested filters through FilterInfo's own writeToParcel; the constructor reads
        // them back with FilterInfo.CREATOR.
        dest.writeTypedList(filters);
    }
}
