/*
 * Carries the settings of one keyboard request across processes as an Android Parcelable: text,
 * cursor and selection, panel placement and size, locale, title and button id. The convenience
 * constructors fill omitted values with 0 or null. Writing to a Parcel and both reading paths walk
 * the seventeen fields in one fixed order, so a field that is added or moved must change
 * writeToParcel, the Parcel constructor and readFromParcel together.
 */
package com.htc.vr.ime.server;

import android.os.Parcel;
import android.os.Parcelable;

public class IMEParameter implements Parcelable {
    public int id;
    public int type;
    public int mode;
    /**
     * May be null; writeString and readString carry null through the parcel unchanged.
     */
    public String exist;
    public int cursor;
    public int selectStart;
    public int selectEnd;
    /**
     * The constructors store the caller's arrays as given. A null array survives a round trip,
     * because writeDoubleArray and createDoubleArray both handle null.
     */
    public double[] pos;
    public double[] rot;
    public int width;
    public int height;
    public int shadow;
    public String locale;
    public String title;
    public int buttonId;
    public int extraInt;
    public String extraString;

    /**
     * IMEParameter constructor
     * @param id, keyboard id
     * @param type, keyboard attribute
     * @param mode, keyboard mode
     * @param exist, text content to be exist
     * @param cursor, cursor position
     * @param selectStart, text selection start position
     * @param selectEnd, text selection end position
     * @param pos, panel position
     * @param rot, panel rotation
     * @param width, panel width
     * @param height, panel height
     * @param shadow, panel shadow
     * @param locale, keyboard locale
     * @param title, text the title to be change
     * @param extraInt, this parameter which is Integer reserve to be used future
     * @param extraString, this parameter which is String reserve to be used future
     * @param buttonId, the button id to be set
     */

    public IMEParameter(int id, int type, int mode, String exist, int cursor, int selectStart, int selectEnd, double[] pos, double[] rot,
                        int width, int height, int shadow, String locale, String title, int extraInt, String extraString, int buttonId){
        // The parameter list puts buttonId last, after the two extras, while the parcel writes
        // buttonId before them.
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = selectStart;
        this.selectEnd = selectEnd;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = extraInt;
        this.extraString = extraString;
    }

    /**
     * Same as the full constructor without the extras, which become 0 and null.
     */
    public IMEParameter(int id, int type, int mode, String exist, int cursor, int selectStart, int selectEnd, double[] pos, double[] rot,
                        int width, int height, int shadow, String locale, String title, int buttonId){
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = selectStart;
        this.selectEnd = selectEnd;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * For a request without a text selection: both selection ends are set to 0.
     */
    public IMEParameter(int id, int type, int mode, String exist, int cursor, double[] pos, double[] rot,
                        int width, int height, int shadow, String locale, String title, int buttonId){
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = exist;
        this.cursor = cursor;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * For a keyboard without existing text: exist is null, and the cursor and selection are 0.
     */
    public IMEParameter(int id, int type, int mode, double[] pos, double[] rot,
                        int width, int height, int shadow, String locale, String title, int buttonId){
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = null;
        this.cursor = 0;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = locale;
        this.title = title;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Panel-only form: in addition to the text defaults, locale and title are also null.
     */
    public IMEParameter(int id, int type, int mode, double[] pos, double[] rot,
                        int width, int height, int shadow, int buttonId){
        this.id = id;
        this.type = type;
        this.mode = mode;
        this.exist = null;
        this.cursor = 0;
        this.selectStart = 0;
        this.selectEnd = 0;
        this.pos = pos;
        this.rot = rot;
        this.width = width;
        this.height = height;
        this.shadow = shadow;
        this.locale = null;
        this.title = null;
        this.buttonId = buttonId;
        this.extraInt = 0;
        this.extraString = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each read moves the parcel
     * position forward, so one mismatch shifts every later field.
     */
    protected IMEParameter(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        mode = in.readInt();
        exist = in.readString();
        cursor = in.readInt();
        selectStart = in.readInt();
        selectEnd = in.readInt();
        pos = in.createDoubleArray();
        rot = in.createDoubleArray();
        width = in.readInt();
        height = in.readInt();
        shadow = in.readInt();
        locale = in.readString();
        title = in.readString();
        buttonId = in.readInt();
        extraInt = in.readInt();
        extraString = in.readString();
    }

    /**
     * Required by the Parcelable contract; the platform uses it to rebuild single instances and
     * arrays on the receiving side.
     */
    public static final Creator<IMEParameter> CREATOR = new Creator<IMEParameter>() {
        @Override
        public IMEParameter createFromParcel(Parcel in) {
            return new IMEParameter(in);
        }

        @Override
        public IMEParameter[] newArray(int size) {
            return new IMEParameter[size];
        }
    };

    /**
     * Refills an existing instance in place, in the same field order as the Parcel constructor.
     */
    public void readFromParcel(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        mode = in.readInt();
        exist = in.readString();
        cursor = in.readInt();
        selectStart = in.readInt();
        selectEnd = in.readInt();
        pos = in.createDoubleArray();
        rot = in.createDoubleArray();
        width = in.readInt();
        height = in.readInt();
        shadow = in.readInt();
        locale = in.readString();
        title = in.readString();
        buttonId = in.readInt();
        extraInt = in.readInt();
        extraString = in.readString();
    }

    @Override
    public int describeContents() {
        // 0 means the contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order defines the layout both readers follow; flags do not change it.
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeInt(mode);
        dest.writeString(exist);
        dest.writeInt(cursor);
        dest.writeInt(selectStart);
        dest.writeInt(selectEnd);
        dest.writeDoubleArray(pos);
        dest.writeDoubleArray(rot);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(shadow);
        dest.writeString(locale);
        dest.writeString(title);
        dest.writeInt(buttonId);
        dest.writeInt(extraInt);
        dest.writeString(extraString);
    }
}
