/*
 * Backs a single-choice list with one row per title. Each row is a platform CheckedTextView that
 * shows the title in black and, when there is one, a smaller green subtitle beneath it. Rows are
 * recycled through a ViewHolder kept as the view's tag. The holder remembers the strings it last
 * rendered, so getView skips rebuilding the HTML text when a row already shows them.
 */
package mp.lib.ui;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import mp.lib.ResourceUtils;

public final class ChecklistAdapter
extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;

	private String[] titles;
	private String[] subtitles;

	public ChecklistAdapter(final Context context,
	                        final String[] titles,
	                        final String[] subtitles) {
		this.titles = titles;
		this.subtitles = subtitles;
		this.context = context;
		this.inflater = (LayoutInflater)
		                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return titles.length;
	}

	public Object getItem(final int index) {
		return titles[index];
	}

	public long getItemId(final int index) {
		return index;
	}

	public View getView(final int position,
	                    final View convertView,
	                    final ViewGroup parent) {
		CheckedTextView vh;
		ViewHolder viewHolder;
		// A recycled view is reused only if it carries a holder tag; otherwise a fresh row is
		// inflated and styled.
		final boolean useConvertView = convertView != null
			&& convertView.getTag() != null;

		if (useConvertView) {
			viewHolder = (ViewHolder) convertView.getTag();
			vh = (CheckedTextView) convertView;
		} else {
			vh = (CheckedTextView)
				this.inflater.inflate(
					android.R.layout.simple_list_item_single_choice,
					null);
			// Padding of 9 dp horizontally and 6 dp vertically, and the 18 dp text size, are
			// applied only when the row is created, so recycled rows keep them.
			vh.setPadding(
				ResourceUtils.dpToPx(context, 9),
				ResourceUtils.dpToPx(context, 6),
				ResourceUtils.dpToPx(context, 9),
				ResourceUtils.dpToPx(context, 6));
			vh.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
			viewHolder = new ViewHolder();
			vh.setTag(viewHolder);
		}

		// The row count comes from titles, so subtitles may be shorter. A missing subtitle becomes
		// null, which counts as empty below and gives the title-only layout.
		final String title = position >= 0 && position < this.titles.length ?
			titles[position] : null;
		final String subtitle = position >= 0
			&& position < this.subtitles.length ?
			this.subtitles[position] : null;

		// Text is rebuilt only when the title or subtitle differs from what this row last
		// rendered. A fresh holder starts with both fields null.
		if (!TextUtils.equals(title, viewHolder.title)
		    || !TextUtils.equals(subtitle, viewHolder.subtitle)) {
			if (TextUtils.isEmpty(subtitle)) {
				vh.setText(Html.fromHtml(
					           String.format(
						           "<font color='#000000'>%s</font>",
						           title)));
			} else {
				vh.setText(Html.fromHtml(
					           String.format(
						           "<font " +
						           "color='#000000'>%s</font><br>" +
						           "<small><font color='#006010'>%s" +
						           "</small></font>",
						           title,
						           subtitle)));
			}
			viewHolder.title = title;
			viewHolder.subtitle = subtitle;
		}
		return vh;
	} /* end of the getView method */

	/**
	 * Per-row cache of the strings currently shown, stored as the view's tag.
	 */
	static final class ViewHolder {
		public String title;
		public String subtitle;
	} /* end of the ViewHolder class */
} /* end of the ChecklistAdapter class */
