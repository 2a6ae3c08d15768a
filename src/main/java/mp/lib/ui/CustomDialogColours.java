/*
 * Holds a theme flag and seven int settings for dialog colours and button radius, and passes them
 * between components as a Parcelable. The settings sit in one array in a fixed order that both the
 * getters and the parceling rely on.
 */
package mp.lib.ui;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The dialog colours a calling app passes; the no-argument form is the default set.
 */
public final class CustomDialogColours
implements ThemeColors, Parcelable {

	private final boolean lightTheme;
	private final int[] values;

	/**
	 * The default set: a dark theme, button radius 8, and a button background from
	 * ThemeDrawables.getDefaultSeed().
	 */
	public CustomDialogColours() {
		this(false, 0xff303030, Color.WHITE, Color.WHITE, Color.WHITE,
		     ThemeDrawables.getDefaultSeed(), 8, 0xff202020);
	}

	public CustomDialogColours(final boolean lightTheme,
	                           final int dialogBackground,
	                           final int text,
	                           final int headlineText,
	                           final int buttonText,
	                           final int buttonBackground,
	                           final int buttonRadius,
	                           final int editTextBackground) {
		this.lightTheme = lightTheme;
		// Index order 0 to 6 must match the getters and createFromParcel.
		this.values = new int[] { dialogBackground, text, headlineText, buttonText,
		                          buttonBackground, buttonRadius, editTextBackground };
	}

	public boolean isLightTheme() { return lightTheme; }

	public int getDialogBackgroundColour() { return values[0]; }

	public int getTextColour() { return values[1]; }

	public int getHeadlineTextColour() { return values[2]; }

	public int getButtonTextColour() { return values[3]; }

	public int getButtonBackgroundColour() { return values[4]; }

	public int getButtonRadius() { return values[5]; }

	public int getEditTextBackground() { return values[6]; }

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel out, final int flags) {
		// The boolean travels as 1 or 0 and is written before the array; createFromParcel reads
		// them back in this same order.
		out.writeInt(lightTheme ? 1 : 0);
		out.writeIntArray(values);
	}

	public static final Parcelable.Creator<CustomDialogColours> CREATOR =
		new Parcelable.Creator<CustomDialogColours>() {
			public CustomDialogColours createFromParcel(final Parcel in) {
				final boolean light = in.readInt() == 1;
				final int[] v = in.createIntArray();
				// Expects an array of at least seven entries, which writeToParcel always writes.
				return new CustomDialogColours(light, v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
			}

			public CustomDialogColours[] newArray(final int size) {
				return new CustomDialogColours[size];
			}
		};
}
