/*
 * Unit-tests the generic view components under Robolectric: each test starts a real MainActivity,
 * uses its fragment_container as parent, builds a component from a model, attaches and renders it,
 * then drives its views or its model. A model change reaches the view only through markDirty(),
 * which several tests use to re-render. The @After waits for the harness's outstanding calls.
 */
package com.syrino.android.views.component

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.contexts.MainActivity
import com.syrino.android.databinding.ComponentProductListItemBinding
import com.syrino.android.databinding.ComponentSwitchBinding
import com.syrino.android.models.component.content.ProductListItemModel
import com.syrino.android.models.component.generic.ImageModel
import com.syrino.android.models.constants.ButtonStyle
import com.syrino.android.models.component.generic.CheckBoxModel
import com.syrino.android.models.component.generic.EditModel
import com.syrino.android.models.component.generic.ProgressButtonModel
import com.syrino.android.models.component.generic.TextModel
import com.syrino.android.models.component.generic.SwitchModel
import com.syrino.android.shell.ShellHarness
import com.syrino.android.views.component.content.ProductListItemComponent
import com.syrino.android.views.component.generic.CheckBoxComponent
import com.syrino.android.views.component.generic.ImageComponent
import com.syrino.android.models.component.generic.CheckboxGroup
import com.syrino.android.views.component.generic.ContainerComponent
import com.syrino.android.views.component.generic.EditComponent
import com.syrino.android.views.component.generic.ProgressButtonComponent
import com.syrino.android.views.component.generic.TextComponent
import com.syrino.android.views.component.generic.SwitchComponent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenericComponentsTest
{
    // The activity's fragment_container; components attached here share the activity's window,
    // which the subtitle test relies on.
    private lateinit var container: ViewGroup
    private lateinit var inflater: LayoutInflater

    @Before
    fun startActivity()
    {
        // setup() drives the activity through create, start and resume, so its layout and
        // fragment_container exist before any test.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        container = activity.findViewById<ViewGroup>(R.id.fragment_container)!!
        inflater = LayoutInflater.from(activity)
    }

    @After
    fun awaitCalls() = ShellHarness.awaitCalls()

    @Test
    fun aProgressButtonFillsItsOwnSubtitleWhenAnotherViewInTheWindowHasItsId()
    {
        // Another screen's text with the same id, earlier in the window.
        container.addView(TextView(container.context).apply { id = R.id.subtitle_textview })
        val button = ProgressButtonComponent(ProgressButtonModel().setTitle("Electronics 101").setSubTitle("Lesson 2"))
        container.addView(button.createView(inflater, container))
        button.renderAndPopulate()
        // The lookup starts at the component's own root, so it must find the button's subtitle and
        // not the earlier TextView with the same id.
        assertEquals("Lesson 2", button.rootView.findViewById<TextView>(R.id.subtitle_textview).text.toString())
    }

    @Test
    fun switchFlipsItsModelOnClickAndDropsAQuickSecondClick()
    {
        val toggles = mutableListOf<Boolean>()
        // The handler records the model's isToggled at each toggle, so the list shows both how
        // many toggles ran and the state each saw.
        val model = SwitchModel().setOnToggleHandler { toggles += it.isToggled }
        model.title = "Notify me"
        // attachRootView and renderAndPopulate both return the component, so the chain ends with
        // it.
        val component = SwitchComponent(model).attachRootView(container, inflater).renderAndPopulate()
        val binding = ComponentSwitchBinding.bind(component.rootView)
        assertEquals("Notify me", binding.text.text.toString())

        binding.switchButton.performClick()
        assertTrue(model.isToggled)
        assertTrue(binding.switchButton.isChecked)
        assertEquals(listOf(true), toggles)

        // Within the debounce window: no second toggle.
        binding.switchButton.performClick()
        // The two clicks run back to back with no clock advance, so the second falls inside the
        // window and the list keeps one entry.
        assertEquals(listOf(true), toggles)
    }

    @Test
    fun switchTitleClickIsNotAToggle()
    {
        var titleClicks = 0
        val model = SwitchModel().setOnTitleClickHandler { titleClicks++ }
        val component = SwitchComponent(model).attachRootView(container, inflater).renderAndPopulate()

        // A click on the title text view runs only the title handler and leaves the model
        // unchecked.
        ComponentSwitchBinding.bind(component.rootView).text.performClick()
        assertEquals(1, titleClicks)
        assertFalse(model.isToggled)
    }

    @Test
    fun editFieldValidatesWhatIsTypedAndShowsItsError()
    {
        val changes = mutableListOf<String>()
        val model = EditModel().setPattern("[^@\\s]+@[^@\\s]+\\.[a-z]+")
        val component = EditComponent(model).apply {
            style = EditComponent.Style.FIXED_FIELD
            textChangeHandler = { _, text -> changes += text }
        }
        component.attachRootView(container, inflater).renderAndPopulate()
        // Drops whatever the handler received during the first render, so only typed changes are
        // counted.
        changes.clear()

        component.inputEditText.setText("  not an email ")
        assertFalse(component.isPatternMatch)
        // The model keeps the text trimmed: "  not an email " is stored as "not an email", and the
        // handler receives the trimmed form too.
        assertEquals("not an email", model.inputText)

        component.inputEditText.setText("me@example.com")
        assertTrue(component.isPatternMatch)
        assertFalse(component.isEmpty())
        assertEquals(listOf("not an email", "me@example.com"), changes)

        // The error view only changes after markDirty re-renders from the model.
        model.setErrorText("Enter a valid email").markDirty()
        assertEquals(View.VISIBLE, component.errorText.visibility)
        assertEquals("Enter a valid email", component.errorText.text.toString())
    }

    @Test
    fun editTextSetByTheModelSendsNoChangeEvent()
    {
        val changes = mutableListOf<String>()
        val model = EditModel()
        val component = EditComponent(model).apply { textChangeHandler = { _, text -> changes += text } }
        component.attachRootView(container, inflater).renderAndPopulate()
        changes.clear()

        model.setInputText("typed elsewhere")
        // Text pushed from the model and re-rendered must reach the field without a change event,
        // or model updates would echo back as typing.
        model.markDirty()

        assertEquals("typed elsewhere", component.inputEditText.text.toString())
        assertTrue(changes.isEmpty())
    }

    @Test
    fun checkingOneBoxOfAGroupUnchecksTheOther()
    {
        val first = CheckBoxComponent(CheckBoxModel().setText("Saved address"))
        val second = CheckBoxComponent(CheckBoxModel().setText("New address"))
        // The group ties the two boxes together; clicking a box's root view checks it and unchecks
        // the other.
        val group = CheckboxGroup(listOf(first, second))
        val box = ContainerComponent.createBox().addChild(first).addChild(second)
        box.attachRootView(container, inflater).renderAndPopulate()

        first.rootView.performClick()
        assertTrue(group.isFirstSelected())
        second.rootView.performClick()
        assertFalse(first.model.isChecked)
        assertTrue(second.model.isChecked)
        assertFalse(group.isFirstSelected())
    }

    @Test
    fun compositeAddsAndRemovesChildViewsInOrder()
    {
        val box = ContainerComponent.createBox()
        // The box is attached before it has children, so later adds must insert their views into
        // the live container.
        box.attachRootView(container, inflater)
        val a = TextComponent(TextModel().setText("a"))
        val b = TextComponent(TextModel().setText("b"))
        box.addChild(b)
        // addChild appends b, then addComponent at index 0 puts a before it, giving views a, b.
        box.addComponent(a, 0)
        assertEquals(listOf(a.rootView, b.rootView), (0 until box.container.childCount).map { box.container.getChildAt(it) })
        assertEquals("a", a.textView.text.toString())

        // A gone model hides its view on the next render.
        b.model.gone().markDirty()
        assertEquals(View.GONE, b.rootView.visibility)

        box.removeChild(a)
        assertEquals(1, box.container.childCount)
        assertEquals(1, box.size())
    }

    @Test
    fun theSmallIntermediateButtonTakesTheSmallTextOfTheOtherSmallButtons()
    {
        assertEquals(ButtonStyle.getTextAppearance(ButtonStyle.FILL_NETWORK_SMALL), ButtonStyle.getTextAppearance(ButtonStyle.FILL_INTERMEDIATE_SMALL))
    }

    @Test
    fun aProductWithoutAnAvatarShowsNoAvatarNorPurchasedMark()
    {
        // Marked purchased but with no avatar set: both the avatar and the purchased mark must be
        // hidden, as isShown is false for a view not visible itself or under a hidden parent.
        val component = ProductListItemComponent(ProductListItemModel().apply { isAlreadyPurchased = true; mainTitle = "Pro Builders" })
        component.attachRootView(container, inflater).renderAndPopulate()
        val binding = ComponentProductListItemBinding.bind(component.rootView)
        assertFalse(binding.avatar.isShown)
        assertFalse(binding.purchasedIcon.isShown)
    }

    @Test
    fun cropTopBeforeAnImageIsLoadedLeavesTheImageAsItIs()
    {
        val component = ImageComponent(ImageModel()).attachRootView(container, inflater).renderAndPopulate()
        // Asked for crop-top with no image loaded, the view must keep its scale type rather than
        // switch to MATRIX.
        component.setScaleTypeCropTop(true)
        assertFalse(component.rootView.findViewById<android.widget.ImageView>(R.id.image).scaleType == android.widget.ImageView.ScaleType.MATRIX)
    }
}
