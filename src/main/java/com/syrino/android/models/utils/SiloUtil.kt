/*
 * Turns space kinds into the display names the current community uses for them. SpaceData
 * subclasses, tags and SpaceType ints each map to a SpaceType and then to
 * Community.current().getSiloName, with an empty string for anything unmatched. Circle and course
 * names in singular, plural and possessive plural come from Community.intermediate(true) instead.
 * getConjoinedCircleAndCourse combines those names according to feature ids 120 and 121.
 */
package com.syrino.android.models.utils

import com.syrino.android.R
import com.syrino.android.extensions.iff
import com.syrino.android.models.constants.SpaceType
import com.syrino.android.models.data.Community
import com.syrino.android.models.data.Tag
import com.syrino.android.models.json.data.space.CircleData
import com.syrino.android.models.json.data.space.CommunityData
import com.syrino.android.models.json.data.space.CourseData
import com.syrino.android.models.json.data.space.SegmentData
import com.syrino.android.models.json.data.space.SpaceData
import com.syrino.android.models.json.data.space.TopicData

object SiloUtil
{
    fun getCircleSingular(): String = Community.intermediate(true).circleSiloName

    fun getCirclePlural(): String = Community.intermediate(true).circleSiloPluralName

    fun getCirclePossessivePlural(): String = Community.intermediate(true).circlePossessivePluralName

    fun getCourseSingular(): String = Community.intermediate(true).courseSiloName

    fun getCoursePlural(): String = Community.intermediate(true).courseSiloPluralName

    fun getCoursePossessivePlural(): String = Community.intermediate(true).coursePossessivePluralName

    @JvmStatic
    fun getSiloNameFromData(space: SpaceData): String
    {
        // Matches by runtime type; any SpaceData outside these five subclasses yields an empty
        // string.
        return when (space)
        {
            is SegmentData -> Community.current().getSiloName(SpaceType.SEGMENT)
            is TopicData -> Community.current().getSiloName(SpaceType.TOPIC)
            is CourseData -> Community.current().getSiloName(SpaceType.COURSE)
            is CircleData -> Community.current().getSiloName(SpaceType.CIRCLE)
            is CommunityData -> Community.current().getSiloName(SpaceType.NETWORK)
            else -> ""
        }
    }

    @JvmStatic
    fun getSiloNameFromTag(tag: Tag): String
    {
        // Delegates through the tag's own SpaceType conversion, so a tag whose type is not listed
        // below also gives an empty string.
        return getSiloNameFromSpaceType(tag.toSpaceType())
    }

    @JvmStatic
    fun getSiloNameFromSpaceType(@SpaceType type: Int): String
    {
        // Only these five SpaceType values have names; any other int returns an empty string.
        return when (type)
        {
            SpaceType.SEGMENT -> Community.current().getSiloName(SpaceType.SEGMENT)
            SpaceType.TOPIC -> Community.current().getSiloName(SpaceType.TOPIC)
            SpaceType.COURSE -> Community.current().getSiloName(SpaceType.COURSE)
            SpaceType.CIRCLE -> Community.current().getSiloName(SpaceType.CIRCLE)
            SpaceType.NETWORK -> Community.current().getSiloName(SpaceType.NETWORK)
            else -> ""
        }
    }

    @JvmOverloads
    @JvmStatic
    fun getConjoinedCircleAndCourse(plural: Boolean = false, useAmpersand: Boolean = true): String
    {
        return when
        {
            // Both features are checked first, since either single check below would also match
            // and hide the combined name. For example plural true and useAmpersand true fill the
            // ampersand template with the circle and course plurals.
            Community.intermediate(true).isAllFeatureEnabled(120, 121) ->
            {
                StringUtil.getStringTemplate(
                    iff(useAmpersand, R.string.ampersand_conjunction_template, R.string.and_conjunction_template),
                    iff(plural, getCirclePlural(), getCircleSingular()),
                    iff(plural, getCoursePlural(), getCourseSingular()))
            }
            // One enabled feature gives just that silo's name, chosen by plural; neither gives an
            // empty string.
            Community.intermediate(true).isFeatureEnabled(120) ->
            {
                if (plural) getCirclePlural() else getCircleSingular()
            }
            Community.intermediate(true).isFeatureEnabled(121) ->
            {
                if (plural) getCoursePlural() else getCourseSingular()
            }
            else -> ""
        }
    }
}
