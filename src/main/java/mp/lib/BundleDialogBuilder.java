package mp.lib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mp.lib.ui.BaseDialog;
import mp.lib.ui.DialogButton;
import mp.lib.ui.DialogFactory;

/**
 * The action dialog the billing server describes: a title, a text with links, and fields of the
 * types "text", "check", "radio" and "choice", each named; the values go into the options under
 * the field's name. The same Bundle, with the options in it, is the saved state.
 */
public final class BundleDialogBuilder extends BaseDialog {
    private final Bundle bundle;
    private final HashMap<String, String> options = new HashMap<String, String>();
    private final List<View> fields = new ArrayList<View>();

    public BundleDialogBuilder(Bundle bundle) {
        this.bundle = bundle;
        Bundle saved = bundle.getBundle("options");
        if (saved != null) {
            for (String key : saved.keySet()) {
                options.put(key, saved.getString(key));
            }
        }
    }

    @Override
    public Dialog createDialog(Context context, DialogFactory factory) {
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        if (bundle.getInt("icon") != 0) {
            ImageView icon = new ImageView(context);
            icon.setImageResource(bundle.getInt("icon"));
            content.addView(icon);
        }
        TextView display = factory.createLinkTextView();
        display.setId(DialogButton.DISPLAY_STRING.getId());
        display.setVisibility(View.GONE);
        content.addView(display);
        TextView text = factory.createLinkTextView();
        text.setText(withCommands(bundle.getString("text", "")));
        content.addView(text);
        fields.clear();
        ArrayList<Bundle> descriptions = bundle.getParcelableArrayList("fields");
        for (Bundle field : descriptions == null ? new ArrayList<Bundle>() : descriptions) {
            String type = field.getString("type");
            View view;
            if ("text".equals(type)) {
                EditText editText = factory.createEditText();
                editText.setHint(field.getString("label"));
                view = editText;
            } else if ("check".equals(type)) {
                CheckBox checkBox = factory.createCheckBox();
                checkBox.setText(field.getString("label"));
                view = checkBox;
            } else if ("radio".equals(type)) {
                RadioGroup group = new RadioGroup(context);
                for (String value : field.getStringArray("values")) {
                    RadioButton radioButton = factory.createRadioButton();
                    radioButton.setText(value);
                    group.addView(radioButton);
                }
                view = group;
            } else {
                Spinner spinner = factory.createSpinner();
                spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, field.getStringArray("values")));
                view = spinner;
            }
            view.setTag(field.getString("name"));
            fields.add(view);
            content.addView(view);
        }
        String[] buttons = {ResourceUtils.getString(context, "ok", new String[0]), null, ResourceUtils.getString(context, "cancel", new String[0])};
        return factory.buildContentDialog(bundle.getString("title"), buttons, content);
    }

    /**
     * Each link of the text hands its URL to the handler as a command.
     */
    private CharSequence withCommands(String html) {
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));
        for (final URLSpan link : text.getSpans(0, text.length(), URLSpan.class)) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    showMessage(link.getURL());
                }
            }, text.getSpanStart(link), text.getSpanEnd(link), 0);
            text.removeSpan(link);
        }
        return text;
    }

    @Override
    public void setupDialog(Context context, final Dialog dialog, DialogFactory factory) {
        for (View view : fields) {
            String value = options.get((String) view.getTag());
            if (value == null) {
                continue;
            }
            if (view instanceof CheckBox) {
                ((CheckBox) view).setChecked(Boolean.parseBoolean(value));
            } else if (view instanceof EditText) {
                ((EditText) view).setText(value);
            } else if (view instanceof RadioGroup) {
                RadioGroup group = (RadioGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    RadioButton radioButton = (RadioButton) group.getChildAt(i);
                    radioButton.setChecked(value.equals(radioButton.getText().toString()));
                }
            } else {
                Spinner spinner = (Spinner) view;
                spinner.setSelection(Math.max(0, ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(value)));
            }
        }
        dialog.findViewById(DialogButton.ACCEPT_BUTTON.getId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storeFields();
                if (clickListener != null) {
                    clickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        dialog.findViewById(DialogButton.NEGATIVE_BUTTON.getId()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (cancelListener != null) {
                    cancelListener.onCancel(d);
                }
            }
        });
    }

    private void storeFields() {
        for (View view : fields) {
            String value;
            if (view instanceof CheckBox) {
                value = String.valueOf(((CheckBox) view).isChecked());
            } else if (view instanceof EditText) {
                value = ((EditText) view).getText().toString();
            } else if (view instanceof RadioGroup) {
                RadioButton checked = (RadioButton) view.findViewById(((RadioGroup) view).getCheckedRadioButtonId());
                value = checked == null ? "" : checked.getText().toString();
            } else {
                value = String.valueOf(((Spinner) view).getSelectedItem());
            }
            options.put((String) view.getTag(), value);
        }
    }

    /**
     * The live options; the state chooser writes "__state__" into them.
     */
    @Override
    public Map getOptions() {
        return options;
    }

    @Override
    public Bundle saveState() {
        Bundle state = new Bundle(bundle);
        Bundle saved = new Bundle();
        for (Map.Entry<String, String> option : options.entrySet()) {
            saved.putString(option.getKey(), option.getValue());
        }
        state.putBundle("options", saved);
        return state;
    }

    @Override
    public void setMessageResId(int id) {
        bundle.putInt("icon", id);
    }
}
