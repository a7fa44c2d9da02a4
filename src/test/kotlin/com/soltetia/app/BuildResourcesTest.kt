/*
 * Checks that string ids from the app's R class and from the appcompat library's R class resolve
 * to the expected text under Robolectric. A mismatch between the generated ids and the linked
 * resource table then fails as a wrong string, not as a crash at run time.
 */
package com.soltetia.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The build's resource link as Robolectric loads it; a plain Application, since only resources are read here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BuildResourcesTest {
    @Test
    fun appAndLibraryResourcesResolveThroughTheirOwnRClasses() {
        // The Application context is enough here, since only resources are read.
        val context = ApplicationProvider.getApplicationContext<Application>()
        // The hand-written R's id must be the one aapt linked.
        assertEquals("Soltetia", context.getString(R.string.app_name))
        // Library resources come through the library's generated R class.
        assertEquals("Navigate up", context.getString(androidx.appcompat.R.string.abc_action_bar_up_description))
    }
}
