/*
 * Carries one equalizer band, with its index, level and frequency, across a Parcel. writeToParcel
 * writes all three as ints in a fixed order and readFromParcel reads them back in that order,
 * narrowing the first two to short.
 */
package com.talvovo.microphone.util;

import android.os.Parcel;
import android.os.Parcelable;

public class EqualizerBand implements Parcelable{

	public short bandIndex;
    public short level;
    public int frequency;

    public EqualizerBand(Parcel parcel){
        this.readFromParcel (parcel);
    }

	public EqualizerBand(short bandIndex, short level, int frequency) {
		this.bandIndex = bandIndex;
		this.level 	   = level;
		this.frequency = frequency;
	}
	
	 public void readFromParcel(Parcel parcel){
	     bandIndex = (short)parcel.readInt();
	     level     = (short)parcel.readInt();
	     frequency = parcel.readInt();
	 }

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString(){
	        // Integer division truncates: a frequency of 60000 shows as "60 Hz" and 999 as "0 Hz".
	        return (frequency / 1000) + " Hz";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags){
	        dest.writeInt(bandIndex);
	        dest.writeInt(level);
	        dest.writeInt(frequency);
	}
	
    public static final Creator<EqualizerBand> CREATOR = new Creator<EqualizerBand>() {
        @Override
        public EqualizerBand createFromParcel(Parcel source) {
                return new EqualizerBand(source);
        }

        @Override
        public EqualizerBand[] newArray(int size) {
                return new EqualizerBand[size];
        }
};
}
