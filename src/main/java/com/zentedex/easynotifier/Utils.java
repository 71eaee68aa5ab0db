/*
 * Translates stored preference strings into notification resources: icon drawable ids, vibration
 * timing arrays and LED RGB colors, and picks the icon list that matches the running SDK level.
 * Every method is static and stateless, and each string lookup is an exact, case-sensitive equals
 * chain with a fixed fallback. The icon overloads resolve a missing value from shared preferences
 * before matching it. Arrays are returned as the shared static instances, so callers must not
 * modify them.
 */
package com.zentedex.easynotifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class Utils {
	
	private final static String TAG = "Utils";
	
	/**
	 * Preference values recognized by getVibrationPattern.
	 */
	private final static String NORMAL_VIBRATION = "normal";
	private final static String SHORT_VIBRATION = "short";
	private final static String TWO_SHORT_VIBRATION = "two_short";
	private final static String LONG_VIBRATION = "long";
	private final static String MULTIPLE_SHORT_VIBRATIONS = "multiple_short";
	private final static String TWO_LONG_VIBRATIONS = "two_long";
	private final static String THREE_LONG_VIBRATIONS = "three_long";
	
	// LED color codes (RGB)
	private final static int LED_WHITE = 0xFFFFFF;
	/**
	 * Plain 24-bit RGB values; the top byte is zero.
	 */
	private final static int LED_RED = 0xFF0000;
	private final static int LED_GREEN = 0x00FF00;
	private final static int LED_BLUE = 0x0000FF;
	private final static int LED_YELLOW = 0xFFFF00;
	private final static int LED_CYAN = 0x00FFFF;
	private final static int LED_MAGENTA = 0xFF00FF;
	
	/**
	 * These arrays use Android's vibration pattern layout: an initial delay followed by
	 * alternating on and off durations in milliseconds. For example, two short is 0 wait, 400 on,
	 * 200 off, 400 on, about 1 s in all, and multiple short is five 300 ms pulses with 100 ms
	 * gaps, 1.9 s in all.
	 */
	private final static long[] NORMAL_VIBRATION_ARRAY = new long[] { 0, 1200 };
	private final static long[] SHORT_VIBRATION_ARRAY = new long[] { 0, 400 };	
	private final static long[] TWO_SHORT_VIBRATION_ARRAY = new long[] { 0, 400, 200, 400 };
	private final static long[] LONG_VIBRATION_ARRAY = new long[] { 0, 2500 };
	private final static long[] MULTIPLE_SHORT_VIBRATIONS_ARRAY = new long[] {0, 300, 100, 300, 100,
																		      300, 100, 300, 100, 300};
	private final static long[] TWO_LONG_VIBRATIONS_ARRAY = new long[] { 0, 1200, 200, 1200 };
	private final static long[] THREE_LONG_VIBRATIONS_ARRAY = new long[] { 0, 1200, 200, 1200, 200, 1200 };
	
	/**
	 * Icon preference values; the digit prefix selects the matching notification_icon2_, 3_ or 4_
	 * drawable family. CYAN, MAGENTA, RED and YELLOW have no branch in getNotificationIcon and
	 * resolve to the default icon there.
	 */
	public final static String ORANGE = "orange";
	public final static String CYAN = "cyan";
	public final static String DARK_BLUE_2 = "2dark_blue";
	public final static String WHITE = "white";
	public final static String BLACK = "black";
	public final static String GREEN_2 = "2green";
	public final static String YELLOW_2 = "2yellow";
	public final static String LIGHT_BLUE_2 = "2light_blue";
	public final static String MAGENTA_2 = "2magenta";
	public final static String DEFAULT_2 = "2default";
	public final static String BROWN_2 = "2brown";
	public final static String RED_2 = "2red";
	public final static String BLUE = "blue";
	public final static String PINK = "pink";
	public final static String GRAY = "gray";
	public final static String GREEN = "green";
	public final static String MAGENTA = "magenta";
	public final static String RED = "red";
	public final static String YELLOW = "yellow";
	public final static String ANDROID_V11 = "android_11";
	
	public final static String DEFAULT_3 = "3default";
	public final static String BROWN_3 = "3brown";
	public final static String DARK_BLUE_3 = "3dark_blue";
	public final static String LIGHT_BLUE_3 = "3light_blue";
	public final static String GREEN_3 = "3green";
	public final static String RED_3 = "3red";
	public final static String YELLOW_3 = "3yellow";
	public final static String MAGENTA_3 = "3magenta";
	
	public final static String GRAY_4 = "4gray";
	public final static String BROWN_4 = "4brown";
	public final static String DARK_BLUE_4 = "4dark_blue";
	public final static String LIGHT_BLUE_4 = "4light_blue";
	public final static String GREEN_4 = "4green";
	public final static String RED_4 = "4red";
	public final static String YELLOW_4 = "4yellow";
	public final static String MAGENTA_4 = "4magenta";
	
	public final static String DEFAULT_3_ANDROID_V11 = "3default_android_11";
	
	/**
	 * Holds 33 ids: the two android11 icons first, then the same 31 as the pre-11 list, so the
	 * same index names different icons in the two lists.
	 */
	public final static int[] NOTIFICATION_ICONS_ANDROID_11 = {R.drawable.notification_icon_android11,
														R.drawable.notification_icon_android11_2,
														R.drawable.notification_icon2_default,
														R.drawable.notification_icon2_brown,
														R.drawable.notification_icon2_dark_blue,
														R.drawable.notification_icon2_light_blue,
														R.drawable.notification_icon2_green,
														R.drawable.notification_icon2_magenta,
														R.drawable.notification_icon2_red,
														R.drawable.notification_icon2_yellow,
														R.drawable.notification_icon_blue,
														R.drawable.notification_icon_gray,
														R.drawable.notification_icon_green,
														R.drawable.notification_icon_orange,
														R.drawable.notification_icon_pink,
														R.drawable.notification_icon_black,
														R.drawable.notification_icon_white,
														R.drawable.notification_icon3_default,
														R.drawable.notification_icon3_brown,
														R.drawable.notification_icon3_dark_blue,
														R.drawable.notification_icon3_light_blue,
														R.drawable.notification_icon3_green,
														R.drawable.notification_icon3_magenta,
														R.drawable.notification_icon3_red,
														R.drawable.notification_icon3_yellow,
														R.drawable.notification_icon4_gray,
														R.drawable.notification_icon4_brown,
														R.drawable.notification_icon4_dark_blue,
														R.drawable.notification_icon4_light_blue,
														R.drawable.notification_icon4_green,
														R.drawable.notification_icon4_magenta,
														R.drawable.notification_icon4_red,
														R.drawable.notification_icon4_yellow};
	
	public final static int[] NOTIFICATION_ICONS_ANDROID_PRE_11 = {R.drawable.notification_icon2_default,
																   R.drawable.notification_icon2_brown,
																   R.drawable.notification_icon2_dark_blue,
																   R.drawable.notification_icon2_light_blue,
																   R.drawable.notification_icon2_green,
																   R.drawable.notification_icon2_magenta,
																   R.drawable.notification_icon2_red,
																   R.drawable.notification_icon2_yellow,
																   R.drawable.notification_icon_blue,
																   R.drawable.notification_icon_gray,
																   R.drawable.notification_icon_green,
																   R.drawable.notification_icon_orange,
																   R.drawable.notification_icon_pink,
																   R.drawable.notification_icon_black,
																   R.drawable.notification_icon_white,
																   R.drawable.notification_icon3_default,
																   R.drawable.notification_icon3_brown,
																   R.drawable.notification_icon3_dark_blue,
																   R.drawable.notification_icon3_light_blue,
																   R.drawable.notification_icon3_green,
																   R.drawable.notification_icon3_magenta,
																   R.drawable.notification_icon3_red,
																   R.drawable.notification_icon3_yellow,
																   R.drawable.notification_icon4_gray,
																   R.drawable.notification_icon4_brown,
																   R.drawable.notification_icon4_dark_blue,
																   R.drawable.notification_icon4_light_blue,
																   R.drawable.notification_icon4_green,
																   R.drawable.notification_icon4_magenta,
																   R.drawable.notification_icon4_red,
																   R.drawable.notification_icon4_yellow};
	
	public static int[] getNotificationIcons(){
		// SDK_INT above 10 means API level 11 and later.
		if(Build.VERSION.SDK_INT > 10){
			return NOTIFICATION_ICONS_ANDROID_11;
		}
		else{
			return NOTIFICATION_ICONS_ANDROID_PRE_11;
		}
	}
	
	/**
	 * Preferences are read only when iconName is null and prefs is given; if both are null, the
	 * other overload falls back to the default shared preferences.
	 */
	public static int getNotificationIcon(Context context, String iconName, SharedPreferences prefs, String key, String defaultValue){
		if(iconName == null && prefs != null){
			iconName = prefs.getString(key, defaultValue);
		}
		return getNotificationIcon(context, iconName, key, defaultValue);
	}
	
	/**
	 * The resolved value must be non-null; with a null value, a missing key and a null
	 * defaultValue, the first equals call throws.
	 */
	public static int getNotificationIcon(Context context, String value, String key, String defaultValue){
		// Any value without a branch keeps this id.
		int id = R.drawable.notification_icon2_default;
		
		if(value == null){
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    value = prefs.getString(key, defaultValue);
		}
		
	    // For example "3red" skips every earlier branch and yields notification_icon3_red, while
	    // "red" matches nothing and yields the default id.
	    if(value.equals(BROWN_2)){
	    	id = R.drawable.notification_icon2_brown;
	    }
	    else if(value.equals(DARK_BLUE_2)){
	    	id = R.drawable.notification_icon2_dark_blue;
	    }
	    else if(value.equals(LIGHT_BLUE_2)){
	    	id = R.drawable.notification_icon2_light_blue;
	    }
	    else if(value.equals(GREEN_2)){
	    	id = R.drawable.notification_icon2_green;
	    }
	    else if(value.equals(MAGENTA_2)){
	    	id = R.drawable.notification_icon2_magenta;
	    }
	    else if(value.equals(RED_2)){
	    	id = R.drawable.notification_icon2_red;
	    }
	    else if(value.equals(YELLOW_2)){
	    	id = R.drawable.notification_icon2_yellow;
	    }
	    else if(value.equals(BLUE)){
	    	id = R.drawable.notification_icon_blue;
	    }
	    else if(value.equals(GREEN)){
	    	id = R.drawable.notification_icon_green;
	    }
	    else if(value.equals(PINK)){
	    	id = R.drawable.notification_icon_pink;
	    }
	    else if(value.equals(GRAY)){
	    	id = R.drawable.notification_icon_gray;
	    }
	    else if(value.equals(ORANGE)){
	    	id = R.drawable.notification_icon_orange;
	    }
	    else if(value.equals(BLACK)){
	    	id = R.drawable.notification_icon_black;
	    }
	    else if(value.equals(WHITE)){
	    	id = R.drawable.notification_icon_white;
	    }
	    else if(value.equals(ANDROID_V11)){
	    	id = R.drawable.notification_icon_android11;
	    }
	    else if(value.equals(DEFAULT_2)){
	    	id = R.drawable.notification_icon2_default;
	    }
	    else if(value.equals(DEFAULT_3_ANDROID_V11)){
	    	id = R.drawable.notification_icon_android11_2;
	    }
	    else if(value.equals(DEFAULT_3)){
	    	id = R.drawable.notification_icon3_default;
	    }
	    else if(value.equals(BROWN_3)){
	    	id = R.drawable.notification_icon3_brown;
	    }
	    else if(value.equals(DARK_BLUE_3)){
	    	id = R.drawable.notification_icon3_dark_blue;
	    }
	    else if(value.equals(LIGHT_BLUE_3)){
	    	id = R.drawable.notification_icon3_light_blue;
	    }
	    else if(value.equals(GREEN_3)){
	    	id = R.drawable.notification_icon3_green;
	    }
	    else if(value.equals(MAGENTA_3)){
	    	id = R.drawable.notification_icon3_magenta;
	    }
	    else if(value.equals(RED_3)){
	    	id = R.drawable.notification_icon3_red;
	    }
	    else if(value.equals(YELLOW_3)){
	    	id = R.drawable.notification_icon3_yellow;
	    }
	    else if(value.equals(BROWN_4)){
	    	id = R.drawable.notification_icon4_brown;
	    }
	    else if(value.equals(DARK_BLUE_4)){
	    	id = R.drawable.notification_icon4_dark_blue;
	    }
	    else if(value.equals(LIGHT_BLUE_4)){
	    	id = R.drawable.notification_icon4_light_blue;
	    }
	    else if(value.equals(GREEN_4)){
	    	id = R.drawable.notification_icon4_green;
	    }
	    else if(value.equals(MAGENTA_4)){
	    	id = R.drawable.notification_icon4_magenta;
	    }
	    else if(value.equals(RED_4)){
	    	id = R.drawable.notification_icon4_red;
	    }
	    else if(value.equals(YELLOW_4)){
	    	id = R.drawable.notification_icon4_yellow;
	    }
	    else if(value.equals(GRAY_4)){
	    	id = R.drawable.notification_icon4_gray;
	    }
	    
		return id;
	}
	
	public static long[] getVibrationPattern(String pattern){
		// This initial value never survives: every recognized string has its own branch, and the
		// else branch returns three long. An unknown string such as "buzz" therefore gets three
		// long pulses, not the normal one. For example, "two_long" yields {0, 1200, 200, 1200}. A
		// null pattern throws.
		long[] ret = NORMAL_VIBRATION_ARRAY;
		if(pattern.equals(NORMAL_VIBRATION)){
			ret = NORMAL_VIBRATION_ARRAY;
		}
		else if(pattern.equals(SHORT_VIBRATION)){
			ret = SHORT_VIBRATION_ARRAY;
		}
		else if(pattern.equals(TWO_SHORT_VIBRATION)){
			ret = TWO_SHORT_VIBRATION_ARRAY;
		}
		else if(pattern.equals(LONG_VIBRATION)){
			ret = LONG_VIBRATION_ARRAY;
		}
		else if(pattern.equals(MULTIPLE_SHORT_VIBRATIONS)){
			ret = MULTIPLE_SHORT_VIBRATIONS_ARRAY;
		}
		else if(pattern.equals(TWO_LONG_VIBRATIONS)){
			ret = TWO_LONG_VIBRATIONS_ARRAY;
		}
		else{
			ret = THREE_LONG_VIBRATIONS_ARRAY;
		}
		return ret;
	}
	
	/**
	 * Matches literal strings, not the class constants. Unknown colors, including "white", yield
	 * LED_WHITE, and "cyan" yields 0x00FFFF. A null color throws.
	 */
	public static int getLEDColor(String color){
		int ret = LED_WHITE;
		
		if(color.equals("red")){
			ret = LED_RED;
		}
		else if(color.equals("green")){
			ret = LED_GREEN;
		}
		else if(color.equals("blue")){
			ret = LED_BLUE;
		}
		else if(color.equals("yellow")){
			ret = LED_YELLOW;
		}
		else if(color.equals("cyan")){
			ret = LED_CYAN;
		}
		else if(color.equals("magenta")){
			ret = LED_MAGENTA;
		}
		return ret;
	}
}
