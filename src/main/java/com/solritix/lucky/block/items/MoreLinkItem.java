/*
 * Two strings passed inside the launcher's "appLinksForAds" list. CREATOR reads text and then
 * link, the same order writeToParcel writes them.
 */
package com.solritix.lucky.block.items;

import android.os.Parcel;
import android.os.Parcelable;

/** A suggested app: the text of its button and its package name on the store. */
public class MoreLinkItem implements Parcelable {
    private final String text;
    private final String link;

    public MoreLinkItem(String text, String link) {
        this.text = text;
        this.link = link;
    }

    public static final Creator<MoreLinkItem> CREATOR = new Creator<MoreLinkItem>() {
        @Override
        public MoreLinkItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first read fills text and the second
            // fills link.
            return new MoreLinkItem(in.readString(), in.readString());
        }

        @Override
        public MoreLinkItem[] newArray(int size) {
            return new MoreLinkItem[size];
        }
    };

    public String getText() {
        return text;
    }

    public String getLink() {
        return link;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(link);
    }
}
