/*
 * Turns a ThemeColors source into the colours, colour state lists and state-list drawables that
 * style dialog buttons, text and dropdowns. Most getters pass straight through to the theme. The
 * builders map the focused, pressed and neutral states, in that order, to per-state values. The
 * dropdown backgrounds are loaded by name, with light or dark variants chosen by the theme's light
 * flag.
 */
package mp.lib.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

import mp.lib.ResourceUtils;

public final class ThemeDrawables {

	/**
	 * STATE_NONE is empty and so matches any view state, which is why it is listed last in every
	 * state list here.
	 */
	private static final int[] STATE_FOCUSED = { android.R.attr.state_focused };
	private static final int[] STATE_PRESSED = { android.R.attr.state_pressed };
	private static final int[] STATE_NONE = {};

	/** the theme colours */
	private final ThemeColors theme;

	/** constructor */
	public ThemeDrawables(final ThemeColors theme) {
		this.theme = theme;
	}

	/* dialog colour getters */

	public int getDialogBackgroundColour()
	{ return this.theme.getDialogBackgroundColour(); }

	public int getTextColour()
	{ return this.theme.getTextColour(); }

	public int getHeadlineTextColour()
	{ return this.theme.getHeadlineTextColour(); }

	private int getButtonTextColour()
	{ return this.theme.getButtonTextColour(); }

	private int getButtonBackgroundColour()
	{ return this.theme.getButtonBackgroundColour(); }

	public int getButtonRadius()
	{ return this.theme.getButtonRadius(); }

	/* the default accent colour */
	public static int getDefaultSeed() {
		return 0xff2e7d32;
	}

	/* translucent grey (ARGB 0x4d858585) */
	public static int getTranslucentGreyColour() {
		return 0x4d858585;
	}

	public int getEditTextBackground()
	{ return this.theme.getEditTextBackground(); }

	public ColorStateList getButtonTextColorList() {
		final int[][] states = new int [][] {
			/* order of this array determines the precedence */
			STATE_FOCUSED, /* not in touch mode i.e. dpad / keyboard */
			STATE_PRESSED, /* in touch mode i.e. finger */
			STATE_NONE,  /* neutral */
		};

		// All three states get the same button text colour, so the text does not change on focus
		// or press.
		final int[] colours = new int[] {
			this.getButtonTextColour(),
			this.getButtonTextColour(),
			this.getButtonTextColour(),
		};

		return new ColorStateList(states, colours);
	}

	public StateListDrawable createButtonBackground(final int radius) {
		/* focused state */
		final int bg1colour = this.getButtonBackgroundColour();
		final Drawable bg1 = createRoundedRect(radius, bg1colour);

		/* pressed state */
		final int pc = this.theme.getButtonBackgroundColour();
		// The pressed background keeps the RGB but scales alpha to 80%, rounded. An opaque colour
		// with alpha 255 gives round(204.0) = 204, and alpha 128 gives round(102.4) = 102.
		final Drawable bg2 = createRoundedRect(
			radius,
			Color.argb(
				Math.round(0.80f * Color.alpha(pc)),
				Color.red(pc),
				Color.green(pc),
				Color.blue(pc)));

		/* neutral state */
		final Drawable bg3 = createRoundedRect(
			radius, this.getButtonBackgroundColour());

		/* build the drawable */
		final StateListDrawable drawable = new StateListDrawable();
		// States are matched in the order they are added, so a view that is both focused and
		// pressed shows the focused background.
		drawable.addState(STATE_FOCUSED, bg1);
		drawable.addState(STATE_PRESSED, bg2);
		drawable.addState(STATE_NONE, bg3);
		return drawable;
	}

	private static Drawable createRoundedRect(final int radius,
	                                          final int colour) {
		final GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(colour);
		drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);

		/* set the radius */
		drawable.setDither(true);
		// The radius is in pixels and applies to all four corners.
		drawable.setCornerRadius(radius);
		return drawable;
	}

	public ColorStateList getTextColorList() {
		final int[][] states = new int[][] {
			STATE_FOCUSED, STATE_PRESSED, STATE_NONE,
		};

		// Every state maps to the theme text colour, with the same precedence as the button list.
		final int[] colours = new int[] {
			this.theme.getTextColour(),
			this.theme.getTextColour(),
			this.theme.getTextColour(),
		};

		return new ColorStateList(states, colours);
	}

	/**
	 * Every state is fully transparent, so the button has no visible background in any state.
	 */
	public static StateListDrawable createTransparentButton() {
		final StateListDrawable drawable = new StateListDrawable();
		drawable.addState(STATE_FOCUSED, new ColorDrawable(Color.TRANSPARENT));
		drawable.addState(STATE_PRESSED, new ColorDrawable(Color.TRANSPARENT));
		drawable.addState(STATE_NONE, new ColorDrawable(Color.TRANSPARENT));
		return drawable;
	}

	public StateListDrawable createDropdownBackground(final Context context)
	{
		// Each name selects a light or dark nine-patch variant from the theme flag, looked up by
		// name through ResourceUtils.getDrawable.
		final String bg = this.theme.isLightTheme() ?
		                  "dropdown_light.9" :
		                  "dropdown.9";
		final String bgFocused = this.theme.isLightTheme() ?
		                         "dropdown_focused_light.9" :
		                         "dropdown_focused.9";
		final String bgPressed = this.theme.isLightTheme() ?
		                         "dropdown_pressed_light.9" :
		                         "dropdown_pressed.9";

		final StateListDrawable drawable = new StateListDrawable();
		final Drawable focused = ResourceUtils.getDrawable(context, bgFocused);
		final Drawable pressed = ResourceUtils.getDrawable(context, bgPressed);
		final Drawable neutral = ResourceUtils.getDrawable(context, bg);

		// These are new arrays equal to the shared constants, added in the same focused, pressed,
		// neutral precedence.
		drawable.addState(new int[]{ android.R.attr.state_focused }, focused);
		drawable.addState(new int[]{ android.R.attr.state_pressed }, pressed);
		drawable.addState(new int[]{ }, neutral);
		return drawable;
	}

	public int getContrastColour() {
		// Black for light themes and white for dark ones.
		return this.theme.isLightTheme() ? Color.BLACK : Color.WHITE;
	}
} /* end of the ThemeDrawables class */
