/*
 * A space kind that adds no fields to SpaceData, so only its type sets it apart.
 */
package com.syrino.android.models.json.data.space

class TopicData : SpaceData()
