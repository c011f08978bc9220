/*
 * Builds a sort panel on top of a RecyclerView and runs a sorting callback with the chosen
 * settings. attachSortingPanel applies the stored settings, inflates the panel into the list's
 * grandparent layout, and wires the floating button to open or close a card of radio buttons.
 * While the card is open, picks are held in currentOption and ascending. They are written into the
 * shared SortSettings only when the execute button is pressed, after which the callback runs and
 * the adapter is refreshed. attachSortingPanel must run before the panel methods, since it sets
 * every lateinit view.
 */
package sorting

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.sort.SortOption
import app.sort.SortSettings
import com.zennerel.music_player.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zennerel.common.animation.Animations
import java.util.Locale

class SortView(private val context: Context, private val listView: RecyclerView, sortBy: SortSettings, private val sortingLogic: (SortSettings) -> Unit) {

    companion object SortViewCompanion {
        /**
         * The context is cast to Activity, so a non-Activity context throws a ClassCastException
         * that is caught and logged. Views are changed only if they are currently VISIBLE.
         */
        fun hideSortingView(context: Context?) {
            if (context == null) { return }

            try {
                val fab = (context as Activity).findViewById<FloatingActionButton>(R.id.floatingSortButton)
                val cardView = context.findViewById<CardView>(R.id.sortByCardView)

                if (fab != null && View.VISIBLE == fab.visibility)
                    fab.visibility = View.INVISIBLE

                if (cardView != null && View.VISIBLE == cardView.visibility)
                    cardView.visibility = View.INVISIBLE
            }
            catch(exception: Exception) {
                Log.d("SortView", "Failed to hideSortingView!")
            }
        }
        /**
         * Only the floating button is made visible again, so the card stays closed until the
         * button is pressed.
         */
        fun showSortingView(context: Context?) {
            if (context == null) { return }

            try {
                val fab = (context as Activity).findViewById<FloatingActionButton>(R.id.floatingSortButton)

                if (fab != null)
                    fab.visibility = View.VISIBLE
                }
            catch(exception: Exception) {
                Log.d("SortView", "Failed to showSortingView!")
            }
        }
    }

    private lateinit var floatingSortButton: FloatingActionButton
    private lateinit var sortByRadioGroup: RadioGroup
    private lateinit var sortByCardView: CardView
    private lateinit var sortByExecuteButton: Button
    private lateinit var sortByOrderButton: ImageButton

    /**
     * This is the caller's own SortSettings object, so the changes made in executeSort are seen by
     * the caller too.
     */
    private val sortState = sortBy
    private var currentOption: SortOption = sortState.sortOption
    /**
     * The isEnabled flag is used as the ascending direction throughout.
     */
    private var ascending: Boolean = sortState.isEnabled
    private var selectedRadioButton: RadioButton? = null

    /**
     * Rebuilds the radio buttons from scratch on each call. It checks the saved sortState option,
     * not the pending currentOption. If no option matches, selectedRadioButton keeps its earlier
     * value.
     */
    private fun updateSortOptions() {
        sortByRadioGroup.removeAllViews()
        sortState.sortOptions.forEach { option ->
            val radioButton = RadioButton(context)
            radioButton.layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )

            // 6dp converted to pixels
            val padding = (6 * context.resources.displayMetrics.density + 0.5f).toInt()
            radioButton.setPadding(padding, padding, padding, padding)
            radioButton.text = option.getLabel(context)
            sortByRadioGroup.addView(radioButton)

            if (option == sortState.sortOption) {
                radioButton.isChecked = true
                selectedRadioButton = radioButton
            }
        }

        val imageResource = if (ascending) R.drawable.ic_baseline_trending_up_24
                            else R.drawable.ic_baseline_trending_down_24

        sortByOrderButton.setImageResource(imageResource)
    }

    /**
     * Resets the pending choices to the saved settings on every toggle, so picks that were never
     * executed are discarded. Open or closed is decided by whether the radio group is shown.
     * Listeners are set again on each open, replacing the earlier ones.
     */
    private fun toggleSortingPanel(view: View) {
        currentOption = sortState.sortOption
        ascending = sortState.isEnabled
        updateSortOptions()
        if(!sortByRadioGroup.isShown) {
            sortByCardView.visibility = View.VISIBLE
            selectedRadioButton?.requestFocus()

            sortByOrderButton.setOnClickListener {toggleSortOrder(it) }
            sortByRadioGroup.setOnCheckedChangeListener { group, checkedId ->
                onSortOptionChecked(
                    group,
                    checkedId
                )
            }
            sortByExecuteButton.setOnClickListener { executeSort(it) }
        }
        else {
            sortByCardView.visibility = View.INVISIBLE
        }
    }

    private fun toggleSortOrder(view: View) {
        ascending = if(ascending) {
            sortByOrderButton.setImageResource(R.drawable.ic_baseline_trending_down_24)
            false
        }
        else {
            sortByOrderButton.setImageResource(R.drawable.ic_baseline_trending_up_24)
            true
        }
    }

    private fun onSortOptionChecked(group: RadioGroup, checkedId: Int) {
        // The option is found by its lowercased label text, so two labels that differ only in case
        // cannot be told apart.
        val selectedRadioButton = group.findViewById<RadioButton>(checkedId)
        val selectedText = selectedRadioButton.text.toString().lowercase(Locale.ROOT)
        currentOption = sortState.findSortOption(context, selectedText)
    }

    private fun executeSort(view: View) {
        sortState.sortOption = currentOption
        sortState.isEnabled = ascending

        applySortAndRefresh(sortState)
        // Simulating a click runs toggleSortingPanel. The card is shown at this point, so this
        // closes it.
        floatingSortButton.callOnClick()
    }
    private fun applySortAndRefresh(sortSettings: SortSettings) {
        sortingLogic(sortSettings)
        // Posting defers notifyDataSetChanged to the list's message queue, so it runs after the
        // current UI work is done.
        listView.post {
            refreshAdapter()
        }
    }
    private fun refreshAdapter() {
        listView.adapter?.notifyDataSetChanged()
    }
    /**
     * Runs the callback without refreshing the adapter.
     */
    fun applySort() {
        sortingLogic(sortState)
    }

    fun attachSortingPanel() {
        try {
            applySort()

            // The panel is added two levels above the list. If that parent is not a ViewGroup, the
            // cast fails and the exception is logged below.
            val parentLayout = listView.parent.parent

            val inflater = LayoutInflater.from(context)
            val sortingView = inflater.inflate(R.layout.element_sorting_panel, parentLayout as ViewGroup, false) as LinearLayout

            floatingSortButton = sortingView.findViewById(R.id.floatingSortButton)
            sortByCardView = sortingView.findViewById(R.id.sortByCardView)
            sortByRadioGroup = sortingView.findViewById(R.id.sortByRadioButton)
            sortByOrderButton = sortingView.findViewById(R.id.sortByOrder)
            sortByExecuteButton = sortingView.findViewById(R.id.sortByExecuteButton)

            parentLayout.addView(sortingView)

            updateSortOptions()

            Animations().alphaAnimation(0, 1, 700, floatingSortButton)
            floatingSortButton.setOnClickListener { view -> toggleSortingPanel(view) }

        } catch (exception: Exception) {
            Log.d("SortView", "sortByHandler failed!", exception)
        }
    }
}
