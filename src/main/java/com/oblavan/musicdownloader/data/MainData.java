/*
 * Holds a screen's state (the audio item list, list position, holder text and visibility, whether
 * search is open, its text and search data) and lets Android save and restore it as a Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in exactly the same order, since
 * a Parcel stores values without names. CREATOR is how the platform rebuilds an instance from a
 * Parcel.
 */
package com.oblavan.musicdownloader.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.oblavan.musicdownloader.audioplayer.AudioSource;
import com.oblavan.musicdownloader.connect.SearchConnector;

import java.util.ArrayList;

public class MainData implements Parcelable {

    private ArrayList<AudioSource> items;
    private int listPosition;
    private boolean searchOpen;
    private String searchText;
    private String recHolderText;
    private int recHolderVisibility;
    private SearchConnector.Data searchData;

    public MainData(ArrayList<AudioSource> items, int listPosition, String recHolderText, int recHolderVisibility, boolean searchOpen, String searchText, SearchConnector.Data searchData) {
        this.items = items;
        this.listPosition = listPosition;
        this.recHolderText = recHolderText;
        this.recHolderVisibility = recHolderVisibility;
        this.searchOpen = searchOpen;
        this.searchText = searchText;
        this.searchData = searchData;
    }

    public ArrayList<AudioSource> getItems() {
        return items;
    }

    public void setItems(ArrayList<AudioSource> items) {
        this.items = items;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public String getRecHolderText() {
        return recHolderText;
    }

    public void setRecHolderText(String recHolderText) {
        this.recHolderText = recHolderText;
    }

    public int getRecHolderVisibility() {
        return recHolderVisibility;
    }

    public void setRecHolderVisibility(int recHolderVisibility) {
        this.recHolderVisibility = recHolderVisibility;
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void setSearchOpen(boolean searchOpen) {
        this.searchOpen = searchOpen;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    public SearchConnector.Data getSearchData() {
        return searchData;
    }

    public void setSearchData(SearchConnector.Data searchData) {
        this.searchData = searchData;
    }

    /**
     * Reads the fields back in the order writeToParcel wrote them: items, listPosition,
     * recHolderText, recHolderVisibility, searchOpen, searchText, searchData. Adding or reordering
     * a field in one method without the other shifts every later read.
     */
    protected MainData(Parcel in) {
        // The list was written with writeTypedList, which stores no class names, so
        // AudioSource.CREATOR must be supplied to rebuild each element.
        items = in.createTypedArrayList(AudioSource.CREATOR);
        listPosition = in.readInt();
        recHolderText = in.readString();
        recHolderVisibility = in.readInt();
        // The flag travels as one byte: 1 for true, 0 for false.
        searchOpen = in.readByte() != 0;
        searchText = in.readString();
        // The class loader lets the Parcel find the concrete Parcelable class named in the stream.
        searchData = in.readParcelable(SearchConnector.Data.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(items);
        dest.writeInt(listPosition);
        dest.writeString(recHolderText);
        dest.writeInt(recHolderVisibility);
        dest.writeByte((byte) (searchOpen ? 1 : 0));
        dest.writeString(searchText);
        dest.writeParcelable(searchData, flags);
    }

    @Override
    public int describeContents() {
        // No special objects such as file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<MainData> CREATOR = new Creator<MainData>() {
        @Override
        public MainData createFromParcel(Parcel in) {
            return new MainData(in);
        }

        @Override
        public MainData[] newArray(int size) {
            return new MainData[size];
        }
    };
}
