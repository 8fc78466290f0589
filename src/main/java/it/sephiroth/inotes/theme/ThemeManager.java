/*
 * Looks up theme resources by name inside a chosen installed package, so drawables, colors, sizes
 * and layouts can come from a package other than the app itself. setPackageName loads that
 * package's Resources. Each getter turns a name into an identifier with getIdentifier and returns
 * null or 0 when no such resource exists. setTextAppearance combines several of these lookups
 * using suffixed names, and the constants hold base names for callers to pass in.
 */
package it.sephiroth.inotes.theme;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public class ThemeManager {
	private String mPackageName;
	private PackageInfo mPackageInfo;
	private Resources mResources;
	private Context mContext;

	public ThemeManager(Context context) {
		mContext = context;
		mPackageName = context.getPackageName();
		// mPackageName already holds the app's own name before the lookup, so it is set even if
		// setPackageName fails.
		setPackageName(context.getPackageName());
	}

	/**
	 * The resources and the name change together only when the package is found. On
	 * NameNotFoundException the previous package stays in use, which is why the name is assigned
	 * last.
	 */
	public void setPackageName(String packageName) {
		try {
			mPackageInfo = mContext.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			mResources = mContext.getPackageManager().getResourcesForApplication(mPackageInfo.applicationInfo);
			mPackageName = packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getPackageName() {
		return mPackageName;
	}

	public Drawable getDrawable(final String name) {
		final int id = mResources.getIdentifier(name, "drawable", mPackageName);
		// getIdentifier returns 0 when no resource matches, so a missing drawable yields null
		// instead of an exception from getDrawable.
		return id == 0 ? null : mResources.getDrawable(id);
	}

	public ColorStateList getColorStateList(final String name) {
		final int id = mResources.getIdentifier(name, "color", mPackageName);
		return id == 0 ? null : mResources.getColorStateList(id);
	}

	public int getColor(final String name) {
		final int id = mResources.getIdentifier(name, "color", mPackageName);
		// 0 stands for a missing color. setTextAppearance treats 0 as absent, so a color actually
		// defined as 0 is skipped there too.
		return id == 0 ? 0 : mResources.getColor(id);
	}

	public float getDimension(final String name) {
		final int id = mResources.getIdentifier(name, "dimen", mPackageName);
		return id == 0 ? 0 : mResources.getDimension(id);
	}

	public int getInteger(final String name) {
		final int id = mResources.getIdentifier(name, "integer", mPackageName);
		return id == 0 ? 0 : mResources.getInteger(id);
	}

	public int[] getPadding(final String name) {
		// Reads four integer resources in Android padding order. For example,
		// "note_content_padding" reads note_content_paddingLeft, note_content_paddingTop,
		// note_content_paddingRight and note_content_paddingBottom, each giving 0 when absent.
		return new int[] { getInteger(name + "Left"), getInteger(name + "Top"), getInteger(name + "Right"), getInteger(name + "Bottom") };
	}

	public XmlResourceParser getLayout(final String name) {
		final int id = mResources.getIdentifier(name, "layout", mPackageName);
		return id == 0 ? null : mResources.getLayout(id);
	}

	/**
	 * Returns the raw identifier, or 0 when nothing matches, for resource types the typed getters
	 * do not cover.
	 */
	public int getIdentifier(final String name, final String type) {
		return mResources.getIdentifier(name, type, mPackageName);
	}
	
	public int getIdentifier(final String name) {
		return mResources.getIdentifier(name, "id", mPackageName);
	}	

	/**
	 * Each attribute is applied only when its suffixed resource exists; otherwise the view keeps
	 * its current value. For example, "main_list_title" looks up main_list_title_highlight_color,
	 * main_list_title_text_color, main_list_title_text_size and so on.
	 */
	public void setTextAppearance(TextView v, String textAppearance) {
		ColorStateList colorStateList;
		int integer, color;

		color = getColor(textAppearance + "_highlight_color");
		if (color != 0) {
			v.setHighlightColor(color);
		}

		colorStateList = getColorStateList(textAppearance + "_text_color");
		if (null != colorStateList) {
			v.setTextColor(colorStateList);
		}

		integer = getInteger(textAppearance + "_text_size");
		if (integer != 0) {
			// setTextSize(float) interprets the integer as scaled pixels.
			v.setTextSize(integer);
		}

		colorStateList = getColorStateList(textAppearance + "_hint_text_color");
		if (null != colorStateList) {
			v.setHintTextColor(colorStateList);
		}

		colorStateList = getColorStateList(textAppearance + "_link_text_color");
		if (null != colorStateList) {
			v.setLinkTextColor(colorStateList);
		}
	}

	/**
	 * Base resource names for the lookups above. Padding names such as NOTE_CONTENT_PADDING fit
	 * the suffix scheme of getPadding.
	 */
	public static final String MAIN_LIST_DIVIDER = "main_list_divider";
	public static final String MAIN_LIST_SELECTOR = "main_list_selector";
	public static final String MAIN_LIST_CACHE_COLOR_HINT = "main_list_cache_color_hint";
	public static final String MAIN_LIST_BACKGROUND = "main_list_background";
	public static final String MAIN_LIST_TITLE = "main_list_title";
	public static final String MAIN_LIST_DATE = "main_list_date";
	public static final String MAIN_LIST_ALARM_IMAGE = "main_list_alarm_image";

	public static final String MAIN_TOP_BAR_LAYOUT = "main_top_bar";
	public static final String TOP_BAR_BACKGROUND = "top_bar_background";
	public static final String TOP_BAR_BUTTON_PLUS_SRC = "top_bar_button_plus_src";
	public static final String TOP_BAR_BUTTON_PLUS_BACKGROUND = "top_bar_button_plus_background";
	public static final String TOP_BAR_DIVIDER = "top_bar_divider";
	public static final String TOP_BAR_SEARCH = "top_bar_search";
	public static final String TOP_BAR_SEARCH_BACKGROUND = "top_bar_search_background";

	public static final String MAIN_LIST_CHECKBOX_BUTTON = "main_list_checkbox_button";
	/**
	 * The value differs from the constant's name: the layout is looked up as note_list_row.
	 */
	public static final String MAIN_LIST_ROW_LAYOUT = "note_list_row";

	public static final String MAIN_HEADER_BUTTON_PLUS_PADDING = "main_header_button_plus_padding";

	public static final String NOTE_HEADER_LAYOUT = "note_header_layout";
	public static final String NOTE_FOOTER_LAYOUT = "note_footer_layout";

	public static final String NOTE_HEADER_TITLE = "note_header_title";
	public static final String NOTE_HEADER_BUTTON = "note_header_button";
	public static final String NOTE_DEFAULT_BACKGROUND = "note_default_background";
	public static final String NOTE_BACKGROUND = "note_background";
	public static final String NOTE_NEXT_BUTTON_BACKGROUND = "note_next_button_background";
	public static final String NOTE_PREV_BUTTON_BACKGROUND = "note_prev_button_background";

	public static final String NOTE_HEADER_BUTTON_BACKGROUND = "note_header_button_background";
	public static final String NOTE_HEADER_BUTTON_PLUS_PADDING = "note_header_button_plus_padding";
	public static final String NOTE_HEADER_BUTTON_PADDING = "note_header_button_padding";
	public static final String NOTE_CONTENT = "note_content";
	public static final String NOTE_CONTENT_PADDING = "note_content_padding";
	public static final String NOTE_DATE = "note_date";
	public static final String NOTE_ALARM_IMAGE = "note_alarm_image";
}
