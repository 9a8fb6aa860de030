package com.syrino.android.contexts

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syrino.android.R
import com.syrino.android.presenters.utils.SubscriptionHandler

/**
 * The main activity: hosts the app's fragments.
 */
class MainActivity : AppCompatActivity(), SubscriptionHandler
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
    }
}
