/*
 * Shows the supported countries and then, for the chosen country, its airports or providers, all
 * through AlphabetIndexerAdapter. selectedCountry carries the screen state: null means the country
 * list, and a country click sets it and lists that country's airports. The category button
 * switches that country between airports and providers. handleOnBackPressed, called by the hosting
 * activity, clears the country and returns to the country list.
 */
package com.solvanor.android.access.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solvanor.android.access.R;
import com.solvanor.android.access.adapter.AlphabetIndexerAdapter;
import com.solvanor.android.access.adapter.AlphabetIndexerAdapter.Indexable;
import com.solvanor.android.access.utils.CountryInfo;
import com.solvanor.android.access.utils.SupportedNetworks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SupportedNetworksFragment extends ListFragment {
	private Button providerCategory;
	private TextView selectCountryText;
	private CountryInfo selectedCountry;

	public static SupportedNetworksFragment newInstance() {
		return new SupportedNetworksFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.countries, container, false);
		providerCategory = (Button) view.findViewById(R.id.provider_category);
		selectCountryText = (TextView) view.findViewById(R.id.txtSelectCountry);
		// Each tap flips the label. If it reads the airports title, airports are listed and the
		// label becomes the SSIDS title; otherwise providers are listed and the label becomes the
		// airports title.
		providerCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;

				if (button.getText().equals(
						getString(R.string.HOTSPOTFINDER_AIRPORTS_BARBUTTONITEM_TITLE))) {
					button.setText(R.string.HOTSPOTFINDER_SSIDS_BARBUTTONITEM_TITLE);
					displayAirportInfo(selectedCountry);
				} else {
					button.setText(R.string.HOTSPOTFINDER_AIRPORTS_BARBUTTONITEM_TITLE);
					displayProviderInfo(selectedCountry);
				}
			}

		});
		displayCountryList();

		return view;
	}

	private void displayAirportInfo(CountryInfo country) {
		selectCountryText.setVisibility(View.GONE);
		providerCategory.setVisibility(View.VISIBLE);

		// Sorts the country's own list in place before copying it, because addSections needs
		// sorted input to group entries under their letters.
		Collections.sort(country.getAirports());
		AlphabetIndexerAdapter adapter = new AlphabetIndexerAdapter(getActivity(),
				new ArrayList<Indexable>(country.getAirports()));
		setListAdapter(adapter);
	}

	private void displayProviderInfo(CountryInfo country) {
		selectCountryText.setVisibility(View.GONE);
		providerCategory.setVisibility(View.VISIBLE);

		Collections.sort(country.getProviders());
		AlphabetIndexerAdapter adapter = new AlphabetIndexerAdapter(getActivity(),
				new ArrayList<Indexable>(country.getProviders()));
		setListAdapter(adapter);
	}

	private void displayCountryList() {
		selectCountryText.setVisibility(View.VISIBLE);
		providerCategory.setVisibility(View.GONE);
		// Back on the SSIDS title, the first tap after picking a country moves from airports to
		// providers.
		providerCategory.setText(R.string.HOTSPOTFINDER_SSIDS_BARBUTTONITEM_TITLE);

		// HashMap values come back in no set order, hence the sort below.
		HashMap<String, CountryInfo> countryInfo = SupportedNetworks
				.getCountries(getResources());
		List<Indexable> countryInfoList = new ArrayList<Indexable>(countryInfo.values());
		Collections.sort(countryInfoList);
		AlphabetIndexerAdapter adapter = new AlphabetIndexerAdapter(getActivity(),
				countryInfoList);
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l , View v , int position , long id) {
		super.onListItemClick(l , v , position , id);
		// Header rows are disabled, so clicks reach here only on entry rows, where getItem returns
		// an Indexable. Airport and provider rows are not CountryInfo and do nothing.
		Indexable indexable = (Indexable) getListAdapter().getItem(position);

		if (indexable instanceof CountryInfo) {
			selectedCountry = (CountryInfo) indexable;
			displayAirportInfo(selectedCountry);
		}
	}
	
	public boolean handleOnBackPressed() {
		boolean result = false;
		// check to see if we are on the airport/provider screen
		if (selectedCountry != null) {
			selectedCountry = null;
			displayCountryList();

			result = true;
		}

		return result;
	}
}
