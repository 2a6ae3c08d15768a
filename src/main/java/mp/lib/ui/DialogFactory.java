/*
 * Builds themed Android dialogs and form widgets in code, with no XML layouts. Each public build
 * method puts together its own view tree and then hands it to createBaseDialog, which gives the
 * window a rounded, inset background with no title bar and no dimming. All colours come from one
 * ThemeDrawables, made in the constructor and shared by every dialog and widget this instance
 * creates. setFeature stores a footer text and a reverse-order flag, which buildIconDialog and
 * buildButtonDialog read at build time. So setFeature must be called before building; dialogs that
 * already exist are not affected.
 */
package mp.lib.ui;

import static mp.lib.ResourceUtils.dpToPx;
import static mp.lib.ResourceUtils.getDrawable;
import static mp.lib.ResourceUtils.getString;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import mp.lib.ContentLayout;
import mp.lib.Device;

/**
 * Dialog factory
 */
public final class DialogFactory {
  /**
   * Set only through setFeature. When null or empty, buildIconDialog adds no footer. Otherwise it
   * is rendered as HTML with clickable links.
   */
  private String footerText = null;
  private Context context;
  /**
   * False by default. When true, buildButtonDialog re-adds its buttons as negative, neutral,
   * positive.
   */
  private boolean reverseButtonOrder;
  private ThemeDrawables colours;

  /**
   * A null dialogColours is replaced by a fresh CustomDialogColours, so colours is never null once
   * construction ends.
   */
  public DialogFactory(Context context, CustomDialogColours dialogColours) {
    this.context = context;
    this.colours = new ThemeDrawables(dialogColours != null ? dialogColours : new CustomDialogColours());
  }

  /**
   * Both gradient stops use the same colour, so the fill is solid. The GradientDrawable is used
   * for its rounded corners.
   */
  private Dialog createBaseDialog() {
    Dialog dialog = new Dialog(this.context);
    ThemeDrawables colours = this.colours;
    GradientDrawable background =
        new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{colours.getDialogBackgroundColour(),
            colours.getDialogBackgroundColour()});
    background.setGradientType(GradientDrawable.LINEAR_GRADIENT);

    background.setDither(false);
    // The radius is in raw pixels and does not go through dpToPx, unlike the 12dp inset below.
    background.setCornerRadius(25F);
    Window window;
    (window = dialog.getWindow()).setBackgroundDrawable(new InsetDrawable(background, dpToPx(this.context, 12F)));
    // requestFeature must run before any content is added, or the platform throws. Every builder
    // calls createBaseDialog before setContentView or addContentView, which keeps that order.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    // Clearing this flag leaves the screen behind the dialog undarkened.
    window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    return dialog;
  }

  /**
   * Orientation 1 matches LinearLayout.VERTICAL. The 240dp minimum width keeps narrow content from
   * shrinking the dialog below that width.
   */
  private ViewGroup createContainer() {
    ContentLayout container;
    (container = new ContentLayout(this.context)).setMinimumWidth(dpToPx(this.context, 240F));
    container.setLayoutParams(new LayoutParams(-1, -1));
    container.setOrientation(1);
    container.setPadding(0, 0, 0, 0);
    return container;
  }

  /**
   * buttonLabels needs at least three entries, and a null entry leaves its slot out. Entry 0
   * becomes a button, entry 1 a labelled view from Device, and entry 2 a secondary button. No
   * click listener is passed to any of them here. The title is parsed as HTML, and a null title
   * skips the header. content must not be null.
   */
  public final Dialog buildContentDialog(String title, String[] buttonLabels, View content) {
    LinearLayout root;
    (root = new LinearLayout(this.context)).setOrientation(1);
    root.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
    if (title != null) {
      Context context = this.context;
      ThemeDrawables colours = this.colours;
      TextView titleView;
      (titleView = new TextView(context)).setText(Html.fromHtml(title));
      titleView.setTextColor(colours.getTextColour());
      titleView.setTextSize(14F);
      titleView.setBackgroundColor(colours.getDialogBackgroundColour());
      titleView.setLayoutParams(new LayoutParams(-1, -2));
      titleView.setPadding(dpToPx(context, 12F), dpToPx(context, 10F), dpToPx(context, 12F), dpToPx(context, 8F));
      root.addView(titleView);
    }

    LinearLayout buttonRow = Device.createLayout(this.context);
    // Each child gets a weight of a third, so three children split the row's leftover width
    // evenly.
    LayoutParams buttonParams = new LayoutParams(-2, -2, 0.3333F);
    buttonParams.setMargins(dpToPx(this.context, 25F), dpToPx(this.context, 9F), dpToPx(this.context, 25F),
        dpToPx(this.context, 9F));
    // The button is created whether or not its label exists. It is added to the row only when
    // buttonLabels[0] is non-null.
    Button firstButton = Device.createButton(this.context, this.colours, null);
    firstButton.setLayoutParams(buttonParams);
    if (buttonLabels[0] != null) {
      firstButton.setText(buttonLabels[0]);
      buttonRow.addView(firstButton);
    }

    if (buttonLabels[1] != null) {
      View labelledView = Device.createLabelledView(this.context, this.colours, null, buttonLabels[1]);
      labelledView.setLayoutParams(buttonParams);
      buttonRow.addView(labelledView);
    }

    Button secondaryButton = Device.createSecondaryButton(this.context, this.colours);
    secondaryButton.setLayoutParams(buttonParams);
    if (buttonLabels[2] != null) {
      secondaryButton.setText(buttonLabels[2]);
      buttonRow.addView(secondaryButton);
    }

    // The same contentParams object is set on both content and buttonFrame below, so both get
    // these 25dp/9dp margins and a weight of 1.
    LayoutParams contentParams = new LayoutParams(-1, -2, 1.0F);
    contentParams.setMargins(dpToPx(this.context, 25F), dpToPx(this.context, 9F), dpToPx(this.context, 25F),
        dpToPx(this.context, 9F));
    content.setLayoutParams(contentParams);
    root.addView(content);

    FrameLayout buttonFrame;
    (buttonFrame = new FrameLayout(this.context)).setLayoutParams(contentParams);
    buttonFrame.addView(buttonRow);
    root.addView(buttonFrame);
    // This fixed id lets callers find the dialog's root through findViewById.
    root.setId(DialogButton.DCB_UI_CONTENT.getId());
    root.setPadding(1, 1, 1, 1);

    Dialog dialog;
    (dialog = this.createBaseDialog()).setContentView(root);
    return dialog;
  }

  /**
   * Shows an indeterminate progress spinner to the left of the message. The view is added with
   * addContentView at full width and wrapped height.
   */
  public final Dialog buildWaitingDialog(String message) {
    Context context = this.context;
    ThemeDrawables colours = this.colours;

    TextView messageView;
    (messageView = new TextView(context)).setId(DialogButton.WAITING_TEXT.getId());
    messageView.setContentDescription(DialogButton.WAITING_TEXT.getDescription());
    messageView.setText(message);
    messageView.setTextSize(14F);
    messageView.setTextColor(colours.getTextColour());
    messageView.setPadding(dpToPx(context, 12F), 0, 0, 0);

    ProgressBar progressBar;
    (progressBar = new ProgressBar(this.context)).setIndeterminate(true);

    LinearLayout layout;
    (layout = new LinearLayout(this.context)).setOrientation(0);
    // 16 is Gravity.CENTER_VERTICAL, so the spinner and the text share a vertical centre line.
    layout.setGravity(16);
    int size = dpToPx(this.context, 12F);
    layout.setPadding(size, size, size, size);
    layout.setMinimumWidth(dpToPx(this.context, 250F));

    // size is reassigned to 48dp here, after the 12dp padding has already been applied, so the
    // padding keeps its value. The progress bar is a 48dp square.
    layout.addView(progressBar, size = dpToPx(this.context, 48F), size);
    layout.addView(messageView, -1, -2);
    Dialog dialog;
    (dialog = this.createBaseDialog()).addContentView(layout, new ViewGroup.LayoutParams(-1, -2));
    return dialog;
  }

  /**
   * buttonLabels needs at least three entries: positive, neutral and negative. A null entry leaves
   * that button out. All buttons share one listener. Each carries a fixed id so the listener can
   * tell them apart: positive has ACCEPT_BUTTON's. content must not be null.
   */
  public final Dialog buildButtonDialog(String[] buttonLabels, View content, View.OnClickListener listener) {
    LinearLayout root = new LinearLayout(this.context);
    root.setOrientation(1);
    root.setLayoutParams(new LayoutParams(-1, -2));

    // Bottom padding of 14dp against 9dp at the top gives extra room under the buttons.
    LinearLayout buttonRow = Device.createLayout(this.context);
    buttonRow.setPadding(dpToPx(this.context, 12F), dpToPx(this.context, 9F), dpToPx(this.context, 12F),
        dpToPx(this.context, 14F));
    LayoutParams buttonParams = new LayoutParams(-2, -2, 0.3333F);
    buttonParams.setMargins(dpToPx(this.context, 9F), 0, dpToPx(this.context, 9F), 0);

    // All three buttons share one listener, and each button is built even if its label is null.
    // Only labelled buttons are added to the row.
    Button positiveButton;
    (positiveButton = Device.createButton(this.context, this.colours, listener)).setLayoutParams(buttonParams);
    if (buttonLabels[0] != null) {
      positiveButton.setText(buttonLabels[0]);
      buttonRow.addView(positiveButton);
    }

    Button neutralButton;
    (neutralButton = Device.createButton(this.context, this.colours, listener)).setLayoutParams(buttonParams);
    // The neutral and negative buttons get fixed DialogButton ids, so the shared listener can tell
    // them apart by view id.
    neutralButton.setId(DialogButton.NEUTRAL_BUTTON.getId());
    if (buttonLabels[1] != null) {
      neutralButton.setText(buttonLabels[1]);
      buttonRow.addView(neutralButton);
    }

    Button negativeButton;
    (negativeButton = Device.createButton(this.context, this.colours, listener)).setLayoutParams(buttonParams);
    negativeButton.setId(DialogButton.NEGATIVE_BUTTON.getId());
    if (buttonLabels[2] != null) {
      negativeButton.setText(buttonLabels[2]);
      buttonRow.addView(negativeButton);
    }

    // Reversing clears the row and then re-adds each labelled button in the opposite order.
    // Example: labels {"Yes", null, "No"} show Yes, No normally and No, Yes when reversed.
    if (this.reverseButtonOrder) {
      buttonRow.removeAllViews();
    }

    if (this.reverseButtonOrder && buttonLabels[2] != null) {
      buttonRow.setLayoutParams(buttonParams);
      buttonRow.addView(negativeButton);
    }

    if (this.reverseButtonOrder && buttonLabels[1] != null) {
      buttonRow.setLayoutParams(buttonParams);
      buttonRow.addView(neutralButton);
    }

    if (this.reverseButtonOrder && buttonLabels[0] != null) {
      buttonRow.setLayoutParams(buttonParams);
      buttonRow.addView(positiveButton);
    }

    // Only in reverse mode the row spans the full width with a weightSum of 1.0. Each button's
    // third is then measured against that whole, so two buttons leave about a third unassigned.
    // Gravity 1 (CENTER_HORIZONTAL) centres them.
    if (this.reverseButtonOrder) {
      buttonRow.setPadding(dpToPx(this.context, 12F), dpToPx(this.context, 9F), dpToPx(this.context, 12F),
          dpToPx(this.context, 14F));
      buttonRow.setLayoutParams(new LayoutParams(-1, -2, 0.0F));
      buttonRow.setWeightSum(1.0F);
      buttonRow.setGravity(1);
    }

    // The content gets 12dp margins and a weight of 1.0. It is added above the button row.
    LayoutParams contentParams = new LayoutParams(-1, -2, 1.0F);
    contentParams.setMargins(dpToPx(this.context, 12F), dpToPx(this.context, 12F), dpToPx(this.context, 12F),
        dpToPx(this.context, 12F));
    content.setLayoutParams(contentParams);
    root.addView(content);

    root.addView(buttonRow);
    // Same root id as buildContentDialog, so lookup code works on either dialog.
    root.setId(DialogButton.DCB_UI_CONTENT.getId());
    root.setPadding(1, 1, 1, 1);

    Dialog dialog;
    (dialog = this.createBaseDialog()).setContentView(root);
    return dialog;
  }

  /**
   * Stacks the following in one vertical column: an icon, an optional headline, a hidden credits
   * button, a pay headline, an explanation, Device's action view, a spacer, an optional footer,
   * and a bottom row with a divider. The credits button, the action view and the bottom row all
   * receive the same listener. The column is wrapped in a container and a ScrollView, so tall
   * content scrolls.
   */
  public final Dialog buildIconDialog(String displayText, Drawable icon, View.OnClickListener listener) {
    ViewGroup column = Device.createColumn(this.context);

    Context context = this.context;
    ImageView iconView;
    (iconView = new ImageView(context)).setId(DialogButton.ICON.getId());
    iconView.setContentDescription(DialogButton.ICON.getDescription());
    iconView.setImageDrawable(icon);
    // The icon fills its layout, with a weight of 1.0.
    iconView.setLayoutParams(new LayoutParams(-1, -1, 1.0F));

    LinearLayout iconLayout;
    (iconLayout = new LinearLayout(context)).setOrientation(1);
    iconLayout.setGravity(16);
    LayoutParams iconParams;
    (iconParams = new LayoutParams(-1, -2)).setMargins(0, dpToPx(context, 40F), 0, dpToPx(context, 15F));
    iconLayout.setLayoutParams(iconParams);
    iconLayout.addView(iconView);
    column.addView(iconLayout);

    // When displayText is null, no view with the DISPLAY_STRING id exists, so findViewById for it
    // returns null.
    if (displayText != null) {
      ThemeDrawables colours = this.colours;
      TextView displayView;
      (displayView = new TextView(context)).setId(DialogButton.DISPLAY_STRING.getId());
      displayView.setContentDescription(DialogButton.DISPLAY_STRING.getDescription());
      displayView.setText(displayText);
      displayView.setTextSize(18F);
      displayView.setTextColor(colours.getHeadlineTextColour());
      displayView.setTypeface(Typeface.DEFAULT_BOLD);
      displayView.setGravity(Gravity.CENTER);
      LinearLayout displayLayout;
      (displayLayout = new LinearLayout(context)).setOrientation(1);
      displayLayout.setGravity(16);
      LayoutParams displayParams;
      (displayParams = new LayoutParams(-1, -2)).setMargins(0, dpToPx(context, 15F), 0, 0);
      displayLayout.setLayoutParams(displayParams);
      displayLayout.addView(displayView);
      column.addView(displayLayout);
    }

    ThemeDrawables colours = this.colours;

    // The button starts GONE and takes no layout space. It still carries the CREDITS_SPINNER id,
    // so it can be found and made visible.
    Button creditsButton = new Button(context);
    creditsButton.setBackgroundDrawable(colours.createDropdownBackground(context));
    creditsButton.setTextColor(colours.getContrastColour());
    creditsButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    creditsButton.setPadding(dpToPx(context, 16F), dpToPx(context, 8F), dpToPx(context, 24F), dpToPx(context, 8F));
    LayoutParams creditsParams;
    (creditsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)).leftMargin =
        dpToPx(context, 25F);
    creditsParams.topMargin = dpToPx(context, 15F);
    creditsParams.rightMargin = dpToPx(context, 25F);
    creditsParams.bottomMargin = dpToPx(context, 0F);
    creditsButton.setLayoutParams(creditsParams);
    creditsButton.setId(DialogButton.CREDITS_SPINNER.getId());
    creditsButton.setContentDescription(DialogButton.CREDITS_SPINNER.getDescription());
    creditsButton.setVisibility(View.GONE);
    creditsButton.setOnClickListener(listener);
    column.addView(creditsButton);

    TextView payView;
    (payView = new TextView(context)).setId(DialogButton.PAY_TEXT.getId());
    payView.setContentDescription(DialogButton.PAY_TEXT.getDescription());
    // The text comes from getString under the key "pay", with an empty argument array.
    payView.setText(getString(context, "pay", new String[0]));
    payView.setTextSize(18F);
    payView.setTextColor(colours.getHeadlineTextColour());
    payView.setTypeface(Typeface.DEFAULT_BOLD);
    payView.setGravity(Gravity.CENTER);
    LinearLayout payLayout = new LinearLayout(context);
    payLayout.setOrientation(1);
    payLayout.setGravity(16);
    LayoutParams payParams;
    (payParams = new LayoutParams(-1, -2)).setMargins(0, dpToPx(context, 15F), 0, dpToPx(context, 5F));
    payLayout.setLayoutParams(payParams);
    payLayout.addView(payView);
    column.addView(payLayout);

    TextView explanationView;
    (explanationView = new TextView(context)).setId(DialogButton.EXPLANATION.getId());
    explanationView.setContentDescription(DialogButton.EXPLANATION.getDescription());
    // Same lookup pattern as the pay text, under the key "phone_bill".
    explanationView.setText(getString(context, "phone_bill", new String[0]));
    explanationView.setTextSize(14F);
    explanationView.setTextColor(colours.getTextColour());
    explanationView.setTypeface(Typeface.DEFAULT);
    explanationView.setGravity(Gravity.CENTER);
    LinearLayout explanationLayout = new LinearLayout(context);
    explanationLayout.setOrientation(1);
    explanationLayout.setGravity(16);
    LayoutParams explanationParams;
    (explanationParams = new LayoutParams(-1, -2)).setMargins(dpToPx(context, 30F), dpToPx(context, 5F),
        dpToPx(context, 30F), dpToPx(context, 15F));
    explanationLayout.setLayoutParams(explanationParams);
    explanationLayout.addView(explanationView);
    column.addView(explanationLayout);

    column.addView(Device.createActionView(this.context, this.colours, listener));

    column.addView(Device.createSpacer(this.context));

    // TextUtils.isEmpty treats null and "" alike, so either one skips the footer.
    if (!TextUtils.isEmpty(this.footerText)) {
      TextView footerView;
      (footerView = new TextView(context)).setId(DialogButton.FOOTER_TEXT.getId());
      footerView.setContentDescription(DialogButton.FOOTER_TEXT.getDescription());
      footerView.setText(Html.fromHtml(this.footerText));
      footerView.setTextSize(14F);
      footerView.setTextColor(colours.getTextColour());
      footerView.setTypeface(Typeface.DEFAULT);
      footerView.setGravity(Gravity.CENTER);
      // LinkMovementMethod makes the link spans from Html.fromHtml respond to taps.
      footerView.setMovementMethod(LinkMovementMethod.getInstance());

      RelativeLayout footerLayout;
      (footerLayout = new RelativeLayout(context)).setGravity(Gravity.CENTER);
      LayoutParams footerParams;
      (footerParams = new LayoutParams(-1, -2)).setMargins(dpToPx(context, 30F), dpToPx(context, 5F),
          dpToPx(context, 30F), dpToPx(context, 15F));
      footerLayout.setLayoutParams(footerParams);
      footerLayout.addView(footerView);
      column.addView(footerLayout);
    }

    // In a RelativeLayout both children default to the top-left corner. The divider is added
    // second, so it draws over the button row where they overlap.
    RelativeLayout bottomLayout = new RelativeLayout(this.context);
    bottomLayout.addView(Device.createButtonRow(this.context, this.colours, listener));
    bottomLayout.addView(Device.createDivider(this.context));
    column.addView(bottomLayout);

    // A ScrollView accepts only one direct child, so the column goes inside the container first.
    ViewGroup container;
    (container = this.createContainer()).addView(column);
    ScrollView scrollView;
    (scrollView = new ScrollView(this.context)).addView(container);
    Dialog dialog;
    (dialog = this.createBaseDialog()).setContentView(scrollView);
    return dialog;
  }

  /**
   * Delegates to buildButtonDialog with only the middle label set, to the string fetched for "ok".
   * The single button therefore has the NEUTRAL_BUTTON id, and reversed order makes no difference
   * with one button.
   */
  public final Dialog buildMessageDialog(String message, View.OnClickListener listener) {
    Context context = this.context;
    ThemeDrawables colours = this.colours;

    TextView messageView;
    (messageView = new TextView(context)).setId(DialogButton.MESSAGE_TEXT.getId());
    messageView.setContentDescription(DialogButton.MESSAGE_TEXT.getDescription());
    messageView.setText(message);
    messageView.setTextSize(14F);
    messageView.setTextColor(colours.getTextColour());
    return this.buildButtonDialog(new String[]{null, getString(this.context, "ok", new String[0]), null}, messageView,
        listener);
  }

  /**
   * Only buttonLabels[1] is read, so the array needs at least two entries. A null entry there
   * leaves the bottom row with just the divider. A null html leaves the WebView empty.
   */
  public final Dialog buildWebDialog(String html, String[] buttonLabels, View.OnClickListener listener) {
    WebView webView;
    (webView = new WebView(this.context)).getSettings().setDefaultFontSize(14);
    webView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
    webView.setBackgroundColor(Color.TRANSPARENT);
    // This minimum height is 200 raw pixels; it does not go through dpToPx.
    webView.setMinimumHeight(200);
    if (html != null) {
      int textColour;
      // The markup is wrapped in a div whose inline colour is the theme text colour. Example:
      // colour 0xFF336699 produces "rgb(51,102,153)". replaceAll takes a regex, but this pattern
      // has no special characters, so every exact, case-sensitive match of the first colour string
      // becomes the second.
      String document =
          "<div style=\"color: rgb(" + Color.red(textColour = this.colours.getTextColour()) + ","
              + Color.green(textColour) + "," + Color.blue(textColour) + ")\">"
              + html.replaceAll("#EF4136", "#91F44B") + "</div>";
      webView.loadDataWithBaseURL("", document, "text/html", "UTF-8", "");
    }

    // Margins of 12dp go on the sides and top only. Unlike buildIconDialog, no ScrollView wraps
    // this dialog.
    FrameLayout webFrame;
    (webFrame = new FrameLayout(this.context)).addView(webView);
    LayoutParams frameParams;
    (frameParams = new LayoutParams(-1, -2, 1.0F)).setMargins(dpToPx(this.context, 12F), dpToPx(this.context, 12F),
        dpToPx(this.context, 12F), 0);
    webFrame.setLayoutParams(frameParams);

    ViewGroup column;
    (column = Device.createColumn(this.context)).addView(webFrame);
    column.addView(Device.createActionView(this.context, this.colours, listener));
    column.addView(Device.createSpacer(this.context));
    RelativeLayout bottomLayout = new RelativeLayout(this.context);
    if (buttonLabels[1] != null) {
      bottomLayout.addView(Device.createLabelledView(this.context, this.colours, listener, buttonLabels[1]));
    }

    bottomLayout.addView(Device.createDivider(this.context));
    column.addView(bottomLayout);
    ViewGroup container;
    (container = this.createContainer()).addView(column);
    Dialog dialog;
    (dialog = this.createBaseDialog()).setContentView(container);
    return dialog;
  }

  /**
   * The text view makes link spans clickable. The caller must set Spanned text, for example from
   * Html.fromHtml, for any links to appear.
   */
  public final TextView createLinkTextView() {
    TextView textView;
    (textView = new TextView(this.context)).setTextColor(this.colours.getTextColour());
    textView.setTextSize(12.0F);
    textView.setMovementMethod(LinkMovementMethod.getInstance());
    return textView;
  }

  /**
   * StateListDrawable uses the first state set that matches, in the order added. A view that is
   * both focused and pressed therefore shows the focused image. The empty state set added last
   * catches every other state.
   */
  public final Spinner createSpinner() {
    StateListDrawable background;
    (background = new StateListDrawable()).addState(new int[]{android.R.attr.state_focused},
        getDrawable(this.context, "dropdown_focused.9"));
    background.addState(new int[]{android.R.attr.state_pressed}, getDrawable(this.context, "dropdown_pressed.9"));
    background.addState(new int[0], getDrawable(this.context, "dropdown.9"));
    Spinner spinner;
    (spinner = new Spinner(this.context)).setBackgroundDrawable(background);
    spinner.setPadding(dpToPx(this.context, 12F), dpToPx(this.context, 8F), dpToPx(this.context, 24F),
        dpToPx(this.context, 8F));
    return spinner;
  }

  /**
   * Both gradient stops are the same colour, so the background is a solid fill with a 1px border
   * in ThemeDrawables.getDefaultSeed().
   */
  public final EditText createEditText() {
    GradientDrawable background;
    (background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[]{this.colours.getEditTextBackground(), this.colours.getEditTextBackground()}))
        .setGradientType(GradientDrawable.LINEAR_GRADIENT);

    background.setStroke(1, ThemeDrawables.getDefaultSeed());
    EditText editText;
    (editText = new EditText(this.context)).setBackgroundDrawable(background);
    editText.setTextSize(14.0F);
    editText.setTextColor(this.colours.getTextColour());
    return editText;
  }

  /**
   * With first-match selection, a checked box shows the checked image even while pressed. The
   * pressed image needs pressed, focused and selected all at once. The text colours follow the
   * same rule: white applies only when the box is unchecked and active, pressed and selected
   * together.
   */
  public final CheckBox createCheckBox() {
    StateListDrawable buttonDrawable;
    (buttonDrawable = new StateListDrawable()).setState(new int[]{android.R.attr.state_checked});
    buttonDrawable.addState(new int[]{android.R.attr.state_checked}, getDrawable(this.context, "checkbox_checked"));
    buttonDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected},
        getDrawable(this.context, "checkbox_pressed"));
    buttonDrawable.addState(new int[0], getDrawable(this.context, "checkbox_unchecked"));
    int[][] states = {{android.R.attr.state_checked},
        {android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[0]};
    ColorStateList textColours = new ColorStateList(states, new int[]{this.colours.getTextColour(), Color.WHITE,
        this.colours.getTextColour()});
    CheckBox checkBox = new CheckBox(this.context);
    checkBox.setButtonDrawable(buttonDrawable);
    checkBox.setTextColor(textColours);
    checkBox.setTextSize(14.0F);
    // The left padding is 4dp plus the drawable's intrinsic width, so the label starts past the
    // box image.
    checkBox.setPadding(dpToPx(this.context, 4.0F) + buttonDrawable.getIntrinsicWidth(), checkBox.getPaddingTop(),
        checkBox.getPaddingRight(), checkBox.getPaddingBottom());
    // Lets link spans inside the checkbox label respond to taps.
    checkBox.setMovementMethod(LinkMovementMethod.getInstance());
    return checkBox;
  }

  /**
   * Same state and colour rules as createCheckBox, but with radio images and no link handling.
   */
  public final RadioButton createRadioButton() {
    StateListDrawable buttonDrawable;
    (buttonDrawable = new StateListDrawable()).setState(new int[]{android.R.attr.state_checked});
    buttonDrawable.addState(new int[]{android.R.attr.state_checked}, getDrawable(this.context, "radio_checked"));
    buttonDrawable.addState(new int[]{android.R.attr.state_pressed, android.R.attr.state_focused, android.R.attr.state_selected},
        getDrawable(this.context, "radio_pressed"));
    buttonDrawable.addState(new int[0], getDrawable(this.context, "radio_unchecked"));
    int[][] states = {{android.R.attr.state_checked},
        {android.R.attr.state_active, android.R.attr.state_pressed, android.R.attr.state_selected}, new int[0]};
    ColorStateList textColours = new ColorStateList(states, new int[]{this.colours.getTextColour(), Color.WHITE,
        this.colours.getTextColour()});
    RadioButton radioButton = new RadioButton(this.context);
    radioButton.setButtonDrawable(buttonDrawable);
    radioButton.setTextColor(textColours);
    radioButton.setTextSize(14.0F);
    radioButton.setPadding(dpToPx(this.context, 4.0F) + buttonDrawable.getIntrinsicWidth(),
        radioButton.getPaddingTop(), radioButton.getPaddingRight(), radioButton.getPaddingBottom());
    return radioButton;
  }

  /**
   * Returns the same ThemeDrawables instance that every dialog and widget from this factory uses.
   */
  public final ThemeDrawables getColours() {
    return this.colours;
  }

  /**
   * Feature names are compared without regard to case, and unknown names are ignored.
   * Boolean.parseBoolean gives true only for "true" in any case, so null or any other value turns
   * reversing off. A null footer value clears the footer.
   */
  public final void setFeature(String feature, String value) {
    if ("DialogFactory.FEATURE_FOOTER_TEXT".equalsIgnoreCase(feature)) {
      this.footerText = value;
      return;
    } else {
      if ("DialogFactory.FEATURE_REVERSE_BUTTON_ORDER".equalsIgnoreCase(feature)) {
        this.reverseButtonOrder = Boolean.parseBoolean(value);
      }
      return;
    }
  }
}
