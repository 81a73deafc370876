package com.welrotec.idgo800;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * Provides info about one reader.
 */
@SuppressWarnings("unused")
public class ReaderInfo implements Parcelable {

    private final int type;
    private final byte[] identifier;
    private final String name;

    /**
     * Create a new instance.
     *
     * @param readerType                an integer constant describing the reader type.
     * @param readerIdentifier  a byte array identifier of the reader to allow accessing to it.
     * @param readerName        a human-readable name to display to user.
     */
    public ReaderInfo(int readerType, byte[] readerIdentifier, String readerName) {
        // Stores the array reference as given, and getIdentifier returns that same array.
        type = readerType;
        identifier = readerIdentifier;
        name = readerName;
    }

    /**
     * Fields are read in the order writeToParcel writes them: int, byte array, string. Changing
     * the order on one side only breaks unparceling.
     */
    protected ReaderInfo(Parcel in) {
        type = in.readInt();
        identifier = in.createByteArray();
        name = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeByteArray(identifier);
        dest.writeString(name);
    }

    public static final Creator<ReaderInfo> CREATOR = new Creator<ReaderInfo>() {
        @Override
        public ReaderInfo createFromParcel(Parcel in) {
            return new ReaderInfo(in);
        }

        @Override
        public ReaderInfo[] newArray(int size) {
            return new ReaderInfo[size];
        }
    };

    /**
     *
     * @return an integer constant describing the reader type.
     */
    public int getType() {
        return type;
    }

    /**
     * @return an array of byte identifying the reader to allow accessing to it.
     */
    public byte[] getIdentifier() {
        return identifier;
    }

    /**
     * @return reader human name.
     */
    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public final int hashCode() {
        final int c = 37;
        // The name is left out, matching equals. For example, type 2 with identifier {1}:
        // Arrays.hashCode gives 31 + 1 = 32, so the result is 2*37 + 32 = 106.
        return type*c + Arrays.hashCode(identifier);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) return false;
        if (o instanceof ReaderInfo) {
            ReaderInfo info = (ReaderInfo) o;
            // Equality is decided by type and identifier bytes; the name is not compared.
            if (type != info.type) return false;
            if (identifier == null || info.identifier == null) return false;
            if (identifier.length != info.identifier.length) return false;
            for(int i=0; i<identifier.length; ++i) {
                if (identifier[i] != info.identifier[i]) return false;
            }
            return true;
        }
        return false;
    }
}
