/*
 * Holds a string value with a selected flag and can be passed between Android components in a
 * Parcel.
 */
package com.teltezo.manager;

import android.os.Parcel;
import android.os.Parcelable;

public class ChoiceItem implements Parcelable{
    private  boolean selected;
    private String value;

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Android calls this static CREATOR to rebuild single items and arrays from a Parcel.
     */
    public static final Creator<ChoiceItem> CREATOR = new Creator<ChoiceItem>() {
        @Override
        public ChoiceItem createFromParcel(Parcel in) {
            return new ChoiceItem(in);
        }

        @Override
        public ChoiceItem[] newArray(int size) {
            return new ChoiceItem[size];
        }
    };

    /**
     * Must read in writeToParcel's order: the string first, then one byte where any nonzero value
     * means selected.
     */
    protected ChoiceItem(Parcel in) {
        value = in.readString();
        selected = in.readByte() != 0;
    }


    public ChoiceItem(String value, boolean selected) {
        this.value = value;
        this.selected = selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(value);
        // The flag goes out as byte 1 or 0.
        parcel.writeByte((byte) (selected ? 1 : 0));
    }
}
