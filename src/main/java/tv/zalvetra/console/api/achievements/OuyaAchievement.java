/*
 * Holds one achievement's definition and a user's progress on it, and moves it across processes as
 * a Parcel. Instances are built only inside this package, since the constructor is
 * package-private, or by the CREATOR. The CREATOR reads fields in exactly the order writeToParcel
 * writes them: version, identity and text, points, the value type as its enum name, target and
 * current values, the hidden flag and the package name. These are followed by an unlocked byte,
 * the optional completion time and the signature. Unlocked state is not a field of its own; it is
 * derived from whether completedAt is set.
 */
package tv.zalvetra.console.api.achievements;

import android.os.Parcel;
import android.os.Parcelable;

public class OuyaAchievement implements Parcelable {
    private int version = 1;

    private String uuid;
    private String name;
    private String description;
    private int points;
    private ValueType valueType;
    private int targetValue;
    private int currentValue;
    private boolean hidden;
    private String packageName;

    /**
     * Null means not yet unlocked; isUnlocked and the parcel's presence byte both follow from
     * this.
     */
    private String completedAt;

    private String signature;

    public enum ValueType {
        Boolean,
        Integer,
        Time
    }

    OuyaAchievement() {
    }

    /////////////////////////////////////////////////////////////////////////

    public String getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getPoints() {
        return points;
    }

    public ValueType getValueType() {
        return valueType;
    }

    public int getTargetValue() {
        return targetValue;
    }

    public int getCurrentValue() {
        return currentValue;
    }

    public String getPackageName() {
        return packageName;
    }

    public boolean isUnlocked() {
        return completedAt != null;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getCompletedAt() {
        return completedAt;
    }

    public String getSignature() {
        return signature;
    }

    /////////////////////////////////////////////////////////////////////////

    void parseValueType(String type) {
        if (type.equalsIgnoreCase("boolean")) {
            valueType = ValueType.Boolean;
        } else if (type.equalsIgnoreCase("integer")) {
            valueType = ValueType.Integer;
        } else if (type.equalsIgnoreCase("time")) {
            valueType = ValueType.Time;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);

        dest.writeString(uuid);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeInt(points);
        dest.writeString(valueType.toString());
        dest.writeInt(targetValue);
        dest.writeInt(currentValue);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeString(packageName);

        boolean isUnlocked = completedAt != null;
        dest.writeByte((byte) (isUnlocked ? 1 : 0));

        // Written only when present, as the reader reads it only after a presence byte of 1.
        if (isUnlocked) {
            dest.writeString(completedAt);
        }
        dest.writeString(signature);
    }

    /**
     * Delegates to the two helper methods. parseFromParcel must stay in step with writeToParcel,
     * since a field read out of order shifts every later read.
     */
    public static Creator<OuyaAchievement> CREATOR = new Creator<OuyaAchievement>() {
        @Override
        public OuyaAchievement createFromParcel(Parcel source) {
            return parseFromParcel(source);
        }

        @Override
        public OuyaAchievement[] newArray(int size) {
            return createArray(size);
        }

        public OuyaAchievement parseFromParcel(Parcel in) {
            OuyaAchievement a = new OuyaAchievement();

            a.version = in.readInt();

            a.uuid = in.readString();
            a.name = in.readString();
            a.description = in.readString();
            a.points = in.readInt();
            a.parseValueType(in.readString());
            a.targetValue = in.readInt();
            a.currentValue = in.readInt();
            a.hidden = in.readByte() != 0;
            a.packageName = in.readString();

            // Compared with 1 exactly, matching the writer's 1 or 0. When the parcel holds 0, no
            // completion string follows and completedAt stays null.
            boolean isUnlocked = in.readByte() == 1;
            if (isUnlocked) {
                a.completedAt = in.readString();
            }

            a.signature = in.readString();

            return a;
        }

        public OuyaAchievement[] createArray(int size) {
            return new OuyaAchievement[size];
        }
    };

}
