package com.oblavan.ffmpeg;

import android.os.Build;

import java.util.ArrayList;

/**
 * Some static tools for work with abis of different builds
 */
public class Abi {
  /*load abi options*/
  public static final String ARMEABI = "armeabi";
  public static final String ARMEABI_V7A = "armeabi-v7a";
  public static final String ARM64_V8A = "arm64-v8a";
  public static final String X86 = "x86";
  public static final String X86_64 = "x86_64";

  /**
   * Extract supported on this device abis
   * @return abis that supported on this device
   */
  public static String[] getAbis(){
    String[] abis;
    // SUPPORTED_ABIS exists from API 21. Before that, only the primary CPU_ABI is checked.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      abis = Build.SUPPORTED_ABIS;
    } else {
      abis =  new String[]{Build.CPU_ABI};
    }
    return abis;
  }

  /**
   * Get all abis that can be build.
   * @return all supported abis
   */
  public static ArrayList<String> getSupportedAbis(){
    // A new list is built on every call, so callers may modify it.
    ArrayList<String> abis = new ArrayList<>();
    abis.add(ARMEABI);
    abis.add(ARMEABI_V7A);
    abis.add(ARM64_V8A);
    abis.add(X86);
    abis.add(X86_64);
    return abis;
  }

  /**
   * Check support some abi for thos device
   * @return true if supoorted, false otherwise
   */
  public static boolean checkAbiSupport(){
    // True if any ABI of the device exactly matches one of the five names. The order does not
    // matter.
    ArrayList<String> supportedAbis = getSupportedAbis();
    String[] abis = getAbis();
    for(String abi : abis){
      if(supportedAbis.contains(abi)){
        return true;
      }
    }
    return false;
  }
}
