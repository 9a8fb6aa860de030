package com.syrino.android.views.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

/**
 * The app's vertical scroll view.
 */
class CustomVerticalScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs)
