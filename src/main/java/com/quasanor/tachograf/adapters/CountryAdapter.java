/*
 * Backs a list widget with rows for each country that CountriesUtils returns, showing the
 * country's name and code. It tracks one selected index and draws that row with a rounded
 * background. Callers can move the selection by index or by country code and read the selected
 * code back.
 */
package com.quasanor.tachograf.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasanor.tachograf.R;
import com.quasanor.tachograf.util.CountriesUtils;
import com.quasanor.tachograf.util.CountryItem;

import java.util.List;

public class CountryAdapter extends BaseAdapter {

    private Context context;
    private List<CountryItem> countryItemList;
    /**
     * Index into countryItemList of the highlighted country, starting at the first entry; it is
     * not range-checked, so an index outside the list makes the getters below throw.
     */
    private int selectedCountry = 0;

    public CountryAdapter(@NonNull Context context) {
        this.context = context;
        this.countryItemList = CountriesUtils.getCountriesList();
    }

    @Override
    public int getCount() {
        return countryItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return countryItemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        CountryViewHolder countryViewHolder;
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered; the holder kept as the tag
            // spares later findViewById lookups.
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_country_item, null);
            countryViewHolder = new CountryViewHolder();
            countryViewHolder.country = convertView.findViewById(R.id.country_text_view);
            countryViewHolder.countryCod = convertView.findViewById(R.id.country_cod_text_view);
            countryViewHolder.itemLayout = convertView.findViewById(R.id.country_item_layout);
            convertView.setTag(countryViewHolder);
        } else {
            countryViewHolder = (CountryViewHolder) convertView.getTag();
        }

        CountryItem countryItem = countryItemList.get(position);
        countryViewHolder.country.setText(countryItem.getName());
        countryViewHolder.countryCod.setText(countryItem.getCode());
        // The else branch clears the background because a recycled row may still carry the
        // highlight from another position.
        if(position == selectedCountry){
            countryViewHolder.itemLayout.setBackground(context.getResources().getDrawable(R.drawable.shape_rounded_background));
        } else {
            countryViewHolder.itemLayout.setBackground(null);
        }
        return convertView;
    }

    /**
     * Rows show the new highlight only when the list next redraws them.
     */
    public String selectCountry(int selectedCountry){
        this.selectedCountry = selectedCountry;
        return countryItemList.get(selectedCountry).getName();
    }

    public String getCountryCode(){
        return countryItemList.get(selectedCountry).getCode();
    }

    /**
     * Scans for the first entry whose code matches and returns its index, while null selects index
     * 0. If nothing matches, the selection stays as it was and the result equals the list size,
     * for example 3 for a three-country list.
     */
    public int setupSelectedCountry(String code) {
        if(code == null){
            selectedCountry = 0;
            return 0;
        }
        int id = 0;
        for(CountryItem countryItem : countryItemList) {
            if(countryItem.getCode().equals(code)){
                this.selectedCountry = id;
                break;
            }
            id++;
        }
        return id;
    }

    static class CountryViewHolder {
        TextView country;
        TextView countryCod;
        ConstraintLayout itemLayout;
    }
}
