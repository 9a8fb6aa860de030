package com.syrino.android.models.json.data.finance;

import java.io.Serializable;

/**
 * A bundle (a set of spaces sold together) by id and name.
 */
public class BundleThinData implements Serializable
{
    public long   id;
    public String name = "";
}
