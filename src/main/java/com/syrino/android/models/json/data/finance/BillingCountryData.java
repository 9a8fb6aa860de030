package com.syrino.android.models.json.data.finance;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A country billing accepts; the server flags the one it locates the user in.
 */
public class BillingCountryData implements Serializable
{
    @SerializedName("country_code") public String countryCode = "";
    @SerializedName("country_name") public String countryName = "";
    @SerializedName("is_current") public boolean isCurrent;
    @SerializedName("has_tax_exemption") public boolean hasTaxExemption;

    @Override
    public String toString()
    {
        return countryName;
    }
}
