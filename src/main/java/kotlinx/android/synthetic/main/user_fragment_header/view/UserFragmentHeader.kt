// The views of user_fragment_header.xml, written by hand as the Kotlin Android Extensions
// plugin would generate them: one accessor per view the code reads.
package kotlinx.android.synthetic.main.user_fragment_header.view

import android.view.View
import android.widget.TextView
import com.syrino.android.R
import com.syrino.android.views.ui.AsyncImageView

val View.userProfileButton: View get() = findViewById(R.id.userProfileButton)
val View.userProfileAvatar: AsyncImageView get() = findViewById(R.id.userProfileAvatar)
val View.userNameTextview: TextView get() = findViewById(R.id.userNameTextview)
val View.personalSettingsButton: View get() = findViewById(R.id.personalSettingsButton)
val View.purchasesButton: View get() = findViewById(R.id.purchasesButton)
val View.savedPostsButton: View get() = findViewById(R.id.savedPostsButton)
val View.networkSettingsButton: View get() = findViewById(R.id.networkSettingsButton)
val View.yourActivityTextview: TextView get() = findViewById(R.id.yourActivityTextview)
val View.memberEmptyActivityText: TextView get() = findViewById(R.id.memberEmptyActivityText)
val View.emptyActivityLayout: View get() = findViewById(R.id.emptyActivityLayout)
