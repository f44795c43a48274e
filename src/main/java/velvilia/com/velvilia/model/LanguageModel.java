/*
 * Parcelable pair of an id and a name, written to and read from a Parcel in the same order.
 */
package velvilia.com.velvilia.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A language a driver speaks, as the server lists it; passed between sign-up and the languages screen.
 */
public class LanguageModel implements Parcelable {
    public int id;
    public String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reader must take the fields in this order, id then name; changing one side without
        // the other mixes up the values.
        dest.writeInt(id);
        dest.writeString(name);
    }

    public static final Creator<LanguageModel> CREATOR = new Creator<LanguageModel>() {
        @Override
        public LanguageModel createFromParcel(Parcel in) {
            LanguageModel language = new LanguageModel();
            language.id = in.readInt();
            language.name = in.readString();
            return language;
        }

        @Override
        public LanguageModel[] newArray(int size) {
            return new LanguageModel[size];
        }
    };
}
