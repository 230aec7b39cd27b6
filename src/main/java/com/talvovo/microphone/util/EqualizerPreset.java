/*
 * Groups a named equalizer setting, with its unit, level bounds and list of EqualizerBand entries,
 * so it can travel in a Parcel. writeToParcel and readFromParcel must keep one order: name, unit,
 * maxLevel, minLevel, then the typed band list.
 */
package com.talvovo.microphone.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class EqualizerPreset implements Parcelable {

	public String name;
	public String unit;
	public int maxLevel;
	public int minLevel;
	public List<EqualizerBand> bands;
	
	/**
	 * The other constructors call this one first so bands exists before readFromParcel or addBand
	 * fill it.
	 */
	public EqualizerPreset() {
		bands = new ArrayList<EqualizerBand>();
	}

	public EqualizerPreset(Parcel parcel) {
		this();
		this.readFromParcel(parcel);
	}
	
	public EqualizerPreset(String name, String unit, int maxLevel, int minLevel) {
		this();
		this.name = name;
		this.unit = unit;
		this.maxLevel = maxLevel;
		this.minLevel = minLevel;
	}
	
    public void readFromParcel(Parcel parcel){
        name = parcel.readString();
        unit = parcel.readString();
        maxLevel = parcel.readInt();
        minLevel = parcel.readInt();

        // Bands are rebuilt with EqualizerBand.CREATOR into the list made by the constructor,
        // mirroring writeTypedList below.
        parcel.readTypedList(bands, EqualizerBand.CREATOR);
	}

	public void addBand(EqualizerBand band){
		bands.add(band);
    }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.unit);
		dest.writeInt(this.maxLevel);
		dest.writeInt(this.minLevel);
		dest.writeTypedList(bands);		
	}
	
    public static final Parcelable.Creator<EqualizerPreset> CREATOR
    = new Parcelable.Creator<EqualizerPreset>() {
    	public EqualizerPreset createFromParcel(Parcel in) {
        return new EqualizerPreset(in);
    }

    public EqualizerPreset[] newArray(int size) {
        return new EqualizerPreset[size];
    }
};
}
