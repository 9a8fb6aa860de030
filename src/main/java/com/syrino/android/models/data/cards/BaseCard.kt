package com.syrino.android.models.data.cards

import java.io.Serializable

/**
 * The base of the card models the feed lists and screens pass around.
 */
abstract class BaseCard : Serializable
