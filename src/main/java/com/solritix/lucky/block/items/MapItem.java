/*
 * Holds one mod so it can pass between screens as a Parcelable. The private Parcel constructor
 * reads the fields back in the order writeToParcel writes them, and the getters hand out the
 * stored values directly.
 */
package com.solritix.lucky.block.items;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * One mod of the catalogue: its pictures and files lie on the content server under
 * ftp/addons/<id>/.
 */
public class MapItem implements Parcelable {
    private final String id;
    private final String titleName;
    private final String textDescription;
    private final ArrayList<String> imagesLinks;
    private final ArrayList<String> filesLinks;

    public MapItem(String id, String titleName, String textDescription, ArrayList<String> imagesLinks, ArrayList<String> filesLinks) {
        this.id = id;
        this.titleName = titleName;
        this.textDescription = textDescription;
        this.imagesLinks = imagesLinks;
        this.filesLinks = filesLinks;
    }

    /**
     * The order must match writeToParcel: three strings, then the image list, then the file list.
     * Swapping either side breaks every restored item.
     */
    private MapItem(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.createStringArrayList(), in.createStringArrayList());
    }

    /**
     * Parcel finds this CREATOR field by name when it rebuilds items, for example in
     * getParcelableArrayList.
     */
    public static final Creator<MapItem> CREATOR = new Creator<MapItem>() {
        @Override
        public MapItem createFromParcel(Parcel in) {
            return new MapItem(in);
        }

        @Override
        public MapItem[] newArray(int size) {
            return new MapItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getTitleName() {
        return titleName;
    }

    public String getTextDescription() {
        return textDescription;
    }

    /**
     * The held lists themselves are returned, so a caller's change to them shows in the item.
     */
    public ArrayList<String> getImagesLinks() {
        return imagesLinks;
    }

    public ArrayList<String> getFilesLinks() {
        return filesLinks;
    }

    /**
     * 0 means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(titleName);
        dest.writeString(textDescription);
        dest.writeStringList(imagesLinks);
        dest.writeStringList(filesLinks);
    }
}
