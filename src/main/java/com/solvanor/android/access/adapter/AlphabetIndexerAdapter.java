/*
 * Turns a list of named, id-bearing entries into a list adapter with one header row per first
 * letter, case-insensitive substring filtering with highlighted matches, and section lookup for
 * fast scrolling. The constructor passes the entries through addSections into allItems, and items,
 * the list actually shown, starts as that same list. The Filter later swaps in a newly sectioned
 * subset. Rows are Item objects that inflate and fill their own views. The section methods index
 * into sections, which is filled only by getSections from the current items.
 */
package com.solvanor.android.access.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.solvanor.android.access.R;

import java.util.ArrayList;
import java.util.List;

public class AlphabetIndexerAdapter extends BaseAdapter implements Filterable, SectionIndexer {
	/**
	 * Callers sort these through Comparable before building the adapter; getName supplies the
	 * display and filter text and getId the row id.
	 */
	public static interface Indexable extends Comparable<Indexable> {
		public String getName();

		public int getId();
	}

	/**
	 * The two TYPE constants double as view-type indices 0 and 1, which is why getViewTypeCount
	 * returns 2.
	 */
	private static interface Item {
		public static final int TYPE_SEPARATOR = 0;
		public static final int TYPE_INDEXABLE = 1;

		public View getView(View convertView, ViewGroup parent, Context context,
				CharSequence currentFilter);

		public long getId();

		public int getType();
	}

	private List<Item> allItems = new ArrayList<Item>();
	/**
	 * Holds the same list object as allItems until a filter result replaces it.
	 */
	private List<Item> items = new ArrayList<Item>();
	private Context context;
	/**
	 * Written by performFiltering and read by each entry row while rendering, so highlights follow
	 * the last constraint filtered.
	 */
	private CharSequence currentFilter;

	public AlphabetIndexerAdapter(Context context, List<Indexable> indexables) {
		super();
		this.allItems = addSections(indexables);
		this.items = allItems;
		this.context = context;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		Item item = items.get(position);
		// Entry rows yield their Indexable, but header rows yield the SeparatorView itself, so a
		// cast to Indexable is valid only at enabled positions.
		return item.getType() == Item.TYPE_INDEXABLE ? ((IndexableView) item).indexable : item;
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows are disabled, so the list does not deliver clicks on them.
		return items.get(position).getType() == Item.TYPE_INDEXABLE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return items.get(position).getView(convertView, parent, context, currentFilter);
	}

	private static class SeparatorView implements Item {
		private String title;

		private SeparatorView(String title) {
			this.title = title;
		}

		@Override
		public View getView(View convertView, ViewGroup parent, Context context,
				CharSequence currentFilter) {
			// A view is inflated only when there is none to recycle; because headers and entries
			// report different view types, a recycled view always comes from this same layout.
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.list_section_header, null);

				ViewHolder holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.label);
				convertView.setTag(holder);
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.label.setText(title);

			return convertView;
		}

		@Override
		public long getId() {
			// Every header reports the same id of -1.
			return -1;
		}

		@Override
		public int getType() {
			return TYPE_SEPARATOR;
		}

		@Override
		public String toString() {
			return title;
		}

	}

	private static class IndexableView implements Item {
		private Indexable indexable;

		private IndexableView(Indexable indexable) {
			this.indexable = indexable;
		}

		@Override
		public View getView(View convertView, ViewGroup parent, Context context,
				CharSequence currentFilter) {
			if (convertView == null) {
				convertView = View.inflate(context, R.layout.list_section_content, null);

				ViewHolder holder = new ViewHolder();
				holder.label = (TextView) convertView.findViewById(R.id.primaryText);
				convertView.setTag(holder);
			}

			SpannableStringBuilder ssb = new SpannableStringBuilder(indexable.getName());
			// Matches are searched in the lower-cased name and the spans placed at the same
			// offsets in the original text. For the name Banana and filter an, indexOf finds 1,
			// coloring 1 to 3, then from 2 finds 3, coloring 3 to 5, then from 4 finds nothing.
			if (currentFilter != null && currentFilter.length() > 0) {
				String indexableName = indexable.getName().toLowerCase();
				String filterString = currentFilter.toString().toLowerCase();
				int i = 0;
				while ((i = indexableName.indexOf(filterString, i)) != -1) {
					ssb.setSpan(new ForegroundColorSpan(0xff0072a2), i, filterString.length() + i,
							0);
					// Advancing by one rather than by the filter length also colors overlapping
					// matches.
					i++;
				}
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.label.setText(ssb);

			return convertView;
		}

		@Override
		public long getId() {
			return indexable.getId();
		}

		@Override
		public int getType() {
			return TYPE_INDEXABLE;
		}
	}

	/**
	 * Emits a header before the first entry of each new first character, so input must already be
	 * sorted for every letter to form one contiguous run under its header.
	 */
	private List<Item> addSections(List<Indexable> indexables) {
		List<Item> sectioned = new ArrayList<Item>();
		List<Character> chars = new ArrayList<Character>();

		for (Indexable indexable : indexables) {
			// Every name must be non-empty, since charAt(0) needs a first character.
			char chr = indexable.getName().charAt(0);
			// The comparison is case-sensitive: names starting with a and with A produce two
			// separate headers, both titled A.
			if (!chars.contains(chr)) {
				chars.add(chr);
				sectioned.add(new SeparatorView(String.valueOf(chr).toUpperCase()));
			}

			sectioned.add(new IndexableView(indexable));
		}

		return sectioned;
	}

	@Override
	public Filter getFilter() {
		// Android runs performFiltering on a worker thread and publishResults on the UI thread, so
		// items changes only on the UI thread.
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				items = (List<Item>) results.values;
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				currentFilter = constraint;

				// A null or empty constraint restores the full, unfiltered list.
				if (constraint == null || constraint.length() == 0) {
					results.count = allItems.size();
					results.values = allItems;
				} else {
					List<Indexable> indexables = new ArrayList<Indexable>();
					for (Item item : allItems) {
						// Headers are dropped here and rebuilt from the surviving entries, so only
						// letters that still have a match keep a header.
						if (item.getType() == Item.TYPE_INDEXABLE
								&& ((IndexableView) item).indexable
										.getName()
										.toLowerCase()
										.contains(constraint.toString().toLowerCase())) {
							indexables.add(((IndexableView) item).indexable);
						}
					}
					List<Item> sectioned = addSections(indexables);
					results.count = sectioned.size();
					results.values = sectioned;
				}

				return results;
			}
		};
	}

	/**
	 * Filled only by getSections, so the two lookup methods below see whatever that last call
	 * collected.
	 */
	List<Item> sections = new ArrayList<Item>();

	@Override
	public int getPositionForSection(int i) {

		// Index i must be a valid position in sections. Headers are matched by identity, and if
		// the header is no longer among items, for example after a new filter, the result falls
		// back to 0.
		Item sectionHeader = sections.get(i);

		for (int j = 0; j < items.size(); j++) {
			Item item = items.get(j);

			if (item == sectionHeader) {

				return j;
			}

		}

		return 0;

	}

	@Override
	public int getSectionForPosition(int position) {

		// Walks upward from position to the nearest header at or above it, then returns that
		// header's index in sections, or 0 if nothing matches.
		for (int i = position; i >= 0; i--) {

			if (items.get(i).getType() == Item.TYPE_SEPARATOR) {
				for (int j = 0; j < sections.size(); j++) {
					if (sections.get(j) == items.get(i)) {
						return j;

					}

				}

			}

		}

		return 0;

	}

	@Override
	public Object[] getSections() {

		// Rebuilt from the current items, so section numbering follows the filtered list rather
		// than allItems.
		sections.clear();

		for (Item item : items) {

			if (item.getType() == Item.TYPE_SEPARATOR) {

				sections.add(item);

			}

		}

		return sections.toArray();

	}

	private static class ViewHolder {
		private TextView label;
	}
}
