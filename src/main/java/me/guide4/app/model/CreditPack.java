/*
 * Value holding one pack's SKU, title and price strings, which can be passed between Android
 * components as a Parcelable. writeToParcel and the private Parcel constructor must handle the
 * three strings in the same order; CREATOR is what Android uses to rebuild instances.
 */
package me.guide4.app.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A credit pack offered by the store: its SKU, title and formatted price.
 */
public class CreditPack implements Parcelable {

    private String sku;
    private String title;
    private String price;

    public CreditPack(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // Order sku, title, price must match the Parcel constructor below; any of them may be
        // null.
        dest.writeString(sku);
        dest.writeString(title);
        dest.writeString(price);
    }

    private CreditPack(Parcel in) {
        sku = in.readString();
        title = in.readString();
        price = in.readString();
    }

    public static final Parcelable.Creator<CreditPack> CREATOR = new Parcelable.Creator<CreditPack>() {

        public CreditPack createFromParcel(Parcel in) {
            return new CreditPack(in);
        }

        public CreditPack[] newArray(int size) {
            return new CreditPack[size];
        }

    };
}
