/*
 * A space kind that adds one silo string, read from instructor_silo.
 */
package com.syrino.android.models.json.data.space

import com.google.gson.annotations.SerializedName

class CourseData : SpaceData()
{
    @SerializedName("instructor_silo") @JvmField var instructorSilo: String = ""
}
