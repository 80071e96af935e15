/*
 * Carries a user's account identity (internal id, username, founder and guest flags) between
 * components, either as a Bundle keyed by the KEY_ constants or as a Parcel. The Bundle
 * constructor and toBundle read and write the same five keys. writeToParcel and createFromParcel
 * must keep the same field order, since a Parcel has no keys: the version int, the two strings,
 * then the two flags as bytes. The CREATOR builds an empty instance and fills it through the
 * shared static reader.
 */
package tv.zalvetra.console.api.accounts;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class OuyaProfile implements Parcelable {

    private int parcelVersion = 1;
    private String internalId;
    private String username;
    private boolean founder;
    private boolean guest;

    protected OuyaProfile() {
    }

    public OuyaProfile(Bundle b) {
        // Missing keys fall back to version 1 and false flags, and absent strings come back null.
        parcelVersion = b.getInt(KEY_PARCEL_VERSION, 1);

        internalId = b.getString(KEY_INTERNAL_ID);
        username = b.getString(KEY_USERNAME);
        founder = b.getBoolean(KEY_FOUNDER, false);
        guest = b.getBoolean(KEY_GUEST, false);
    }

    /**
     * Changes only the version number stamped by toBundle and writeToParcel; every other field is
     * written the same way whatever it holds.
     */
    public void setParcelVersion(int parcelVersion) {
        this.parcelVersion = parcelVersion;
    }

    public String getUsername() {
        return username;
    }

    public boolean isFounder() {
        return founder;
    }

    public boolean isGuest() {
        return guest;
    }

    public String getInternalID() {
        return internalId;
    }

    public Bundle toBundle() {
        Bundle b = new Bundle();

        b.putInt(KEY_PARCEL_VERSION, parcelVersion);
        b.putString(KEY_INTERNAL_ID, internalId);
        b.putString(KEY_USERNAME, username);
        b.putBoolean(KEY_FOUNDER, founder);
        b.putBoolean(KEY_GUEST, guest);

        return b;
    }

    ///////////////////////////////////////////////////////////////////////////

    public static final String KEY_PARCEL_VERSION = "parcelVersion";
    public static final String KEY_INTERNAL_ID = "internalid";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_FOUNDER = "founder";
    public static final String KEY_GUEST = "guest";

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OuyaProfile> CREATOR = new Creator<OuyaProfile>() {
        public OuyaProfile createFromParcel(Parcel in) {
            return parseFromParcel(in);
        }

        public OuyaProfile[] newArray(int size) {
            return createArray(size);
        }

        public OuyaProfile parseFromParcel(Parcel in) {
            OuyaProfile p = new OuyaProfile();
            OuyaProfile.createFromParcel(in, p);
            return p;
        }

        public OuyaProfile[] createArray(int size) {
            return new OuyaProfile[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(parcelVersion);

        dest.writeString(internalId);
        dest.writeString(username);

        // Flags travel as single bytes, 1 for true and 0 for false, and the reader treats any
        // non-zero byte as true.
        dest.writeByte((byte) (founder ? 1 : 0));
        dest.writeByte((byte) (guest ? 1 : 0));
    }

    /**
     * Fills a caller-supplied instance rather than creating one, reading in exactly the order
     * writeToParcel wrote.
     */
    protected static void createFromParcel(Parcel in, OuyaProfile p) {
        p.parcelVersion = in.readInt();

        p.internalId = in.readString();
        p.username = in.readString();

        p.founder = in.readByte() != 0;
        p.guest = in.readByte() != 0;
    }
}
