/*
 * Shows stored logcat entries as a scrolling list, one monospace row per entry, coloured by
 * priority and striped on alternate rows. LogsViewModel exposes live log data from DBPresenter,
 * and LogsAdapter observes it and replaces its whole list on each update. Three floating buttons
 * shrink the text, enlarge it, or jump to the last row. The view also scrolls to the last row
 * once, one second after it is created.
 */
package com.syrino.android.views.dialogs.bugreporter

import android.app.Application
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.syrino.android.R
import com.syrino.android.extensions.getColor
import com.syrino.android.extensions.getDimen
import com.syrino.android.models.data.LogcatEntry
import com.syrino.android.presenters.storage.DBPresenter
import com.syrino.android.views.fragments.MBFragment
import com.syrino.android.views.ui.CustomTextView

class LogsFragment : MBFragment()
{
    //region Components
    private lateinit var recycler: RecyclerView
    //endregion

    //region Lifecycle
    override fun onCreateView
        (
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View
    {
        val view = inflater.inflate(R.layout.logs_fragment, container, false)
        recycler = view.findViewById(R.id.logs_recycler_view)

        // Scoped to this fragment, so the same ViewModel and its LiveData are reused when the view
        // is recreated.
        val viewModel = ViewModelProviders.of(this).get(LogsAdapter.LogsViewModel::class.java)
        val adapter = LogsAdapter(this, viewModel)

        recycler.layoutManager = LinearLayoutManager(context)
        recycler.adapter = adapter

        // itemCount is read when the delayed task runs, 1000 ms later, so it counts any entries
        // delivered by then.
        recycler.postDelayed({
            recycler.scrollToPosition((adapter.itemCount - 1))
        }, 1000)

        view.findViewById<FloatingActionButton>(R.id.lower_text_size_fab)
            .setOnClickListener { adapter.lowerTextSize() }

        view.findViewById<FloatingActionButton>(R.id.increase_text_size_fab)
            .setOnClickListener { adapter.increaseTextSize() }

        view.findViewById<FloatingActionButton>(R.id.scroll_to_bottom_fab)
            .setOnClickListener { recycler.scrollToPosition((adapter.itemCount - 1)) }

        return view
    }

    class LogsAdapter(fragment: MBFragment, viewModel: LogsViewModel) : RecyclerView.Adapter<LogsAdapter.LogViewHolder>()
    {
        //region Private Variables
        private var logs: List<LogcatEntry> = mutableListOf()
        /**
         * Held in pixels and applied with COMPLEX_UNIT_PX in onBindViewHolder, so the 8dp starting
         * value is converted once here.
         */
        private var textSize: Float = getDimen(R.dimen.pixel_8dp).toFloat()
        //endregion

        //region Lifecycle
        init
        {
            // The fragment's view is the lifecycle owner, so updates stop when the view is
            // destroyed. Each update replaces the whole list and rebinds all rows.
            viewModel.logs.observe(fragment.viewLifecycleOwner, Observer<List<LogcatEntry>> { entries ->
                logs = entries
                notifyDataSetChanged()
            })
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogViewHolder
        {
            // Each row is a full-width text view built in code rather than inflated from a layout.
            val textView = CustomTextView(parent.context)
            textView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.typeface = Typeface.MONOSPACE
            return LogViewHolder(textView)
        }

        override fun getItemCount(): Int
        {
            return logs.size
        }

        override fun onBindViewHolder(holder: LogViewHolder, position: Int)
        {
            val textView = holder.textView

            textView.text = logs[position].message
            // Every row gets 20dp of bottom padding except the last, which gets 40dp; with 10
            // entries, only position 9 gets 40dp.
            textView.setPadding(0, 0, 0, getDimen(if (position < itemCount - 1) R.dimen.pixel_20dp else R.dimen.pixel_40dp))

            textView.setTextColor(getPriorityColor(logs[position].priority))
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
            // Even positions are white and odd ones grey_6, so neighbouring entries alternate.
            textView.setBackgroundColor(if (position % 2 == 0) getColor(R.color.white) else getColor(
                R.color.grey_6
            ))
        }

        class LogsViewModel(application: Application) : AndroidViewModel(application) {

            /**
             * Fetched once when the ViewModel is created and shared by every adapter built from
             * it.
             */
            var logs : LiveData<List<LogcatEntry>> = DBPresenter.getLiveLogs()
        }

        class LogViewHolder(val textView: CustomTextView) : RecyclerView.ViewHolder(textView)

        fun lowerTextSize()
        {
            /**
             * Steps by 1 px per tap, down to 1 px. For example, 8dp on a density-2.0 screen starts
             * at 16 px, and one tap makes it 15 px.
             */
            textSize = (textSize - 1).coerceAtLeast(1f)
            /**
             * Rebinds every row so the new size is applied to the rows already on screen.
             */
            notifyDataSetChanged()
        }

        fun increaseTextSize()
        {
            // There is no upper bound; each tap adds 1 px, so 16 px becomes 17 px.
            textSize += 1
            notifyDataSetChanged()
        }

        @ColorInt
        private fun getPriorityColor(priority: Int): Int
        {
            // VERBOSE and any unlisted priority, such as Log.ASSERT, share grey_5.
            return when (priority)
            {
                Log.VERBOSE -> getColor(R.color.grey_5)
                Log.DEBUG -> getColor(R.color.grey_3)
                Log.INFO -> getColor(R.color.grey_1)
                Log.WARN -> getColor(R.color.color_16)
                Log.ERROR -> getColor(R.color.color_19)
                else -> getColor(R.color.grey_5)
            }
        }

        //endregion
    }
    //endregion
}
