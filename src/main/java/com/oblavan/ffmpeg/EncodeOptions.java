package com.oblavan.ffmpeg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * wrap available encoder values
 */
public class EncodeOptions implements Parcelable{
  /**
   * In kbit/s. 0 or less leaves the option out, for example 128 becomes "-b:a 128k".
   */
  private int bitRate;
  private int sampleRate;
  private int channels;

  public EncodeOptions() {
  }

  /**
   * Unpack arguments from parcelable
   * @param in parcel
   */
  public EncodeOptions(Parcel in) {
    // Must read in the same order as writeToParcel writes: bitRate, sampleRate, channels.
    this.bitRate = in.readInt();
    this.sampleRate = in.readInt();
    this.channels = in.readInt();
  }

  public int getBitRate() {
    return bitRate;
  }

  /**
   * Set bit rate, 0 if don't want use this parameter
   * @param bitRate
   * @return self for chain
   */
  public EncodeOptions setBitRate(int bitRate) {
    this.bitRate = bitRate;
    return this;
  }

  public int getSampleRate() {
    return sampleRate;
  }

  /**
   * Set sample rate, 0 if don't want use this parameter
   * @param sampleRate
   * @return self for chain
   */
  public EncodeOptions setSampleRate(int sampleRate) {
    this.sampleRate = sampleRate;
    return this;
  }

  public int getChannels() {
    return channels;
  }

  /**
   * Set channels, 0 if don't want use this parameter
   * @param channels
   * @return self for chain
   */
  public EncodeOptions setChannels(int channels) {
    this.channels = channels;
    return this;
  }

  /**
   * Create list of required parameters
   * @return encode parameters
   */
  public String[] getParams() {
    List<String> options = new ArrayList<>();
    // Drops video streams and encodes audio with the LAME MP3 encoder.
    options.add("-vn");
    options.add("-c:a");
    options.add("libmp3lame");

    if(bitRate > 0) {
      options.add("-b:a");
      options.add(bitRate  + "k");
    }
    if(sampleRate > 0) {
      options.add("-ar");
      // Plain number in Hz, for example 44100 becomes "-ar 44100".
      options.add(sampleRate + "");
    }
    if(channels > 0) {
      options.add("-ac");
      options.add(channels + "");
    }
    /*reduce size of output image*/
    options.add("-vf");
    // A height of -2 keeps the aspect ratio and rounds the height to an even number.
    options.add("scale=400:-2");
    // The caller appends the output path after this array, so every option here precedes it.
    options.add("-hide_banner");

    return options.toArray(new String[0]);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Pack arguments to parcelable
   * @param dest parcel
   * @param flags flags
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order must match the Parcel constructor.
    dest.writeInt(this.bitRate);
    dest.writeInt(this.sampleRate);
    dest.writeInt(this.channels);
  }

  public static final Parcelable.Creator<EncodeOptions> CREATOR = new Parcelable.Creator<EncodeOptions>() {
    public EncodeOptions createFromParcel(Parcel in) {
      return new EncodeOptions(in);
    }

    public EncodeOptions[] newArray(int size) {
      return new EncodeOptions[size];
    }
  };
}
