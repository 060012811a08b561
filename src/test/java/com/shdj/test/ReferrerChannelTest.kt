/*
 * Checks install_referrer_channel against a freshly set up MainActivity. The store's answer comes
 * from InstallReferrerClient.store, and other apps' answers come from provider rows. With a store
 * answer, the reply holds referrer, click_time and install_time. Without one, the plugin reads a
 * provider row and returns its columns under a meta_ prefix, plus the parsed utm fields. Missing
 * or incomplete data gives an empty map rather than an error.
 */
package com.shdj.test

import android.content.pm.ProviderInfo
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.ReferrerDetails
import meta.MetaReferrerProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReferrerChannelTest {

    private val facebook = "com.facebook.katana.provider.InstallReferrerProvider"
    private val instagram = "com.instagram.contentprovider.InstallReferrerProvider"
    private val facebookLite = "com.facebook.lite.provider.InstallReferrerProvider"
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * store and rows are static, so clearing them keeps one test's referrer out of the next.
     */
    @After
    fun resetStandIns() {
        InstallReferrerClient.store = null
        MetaReferrerProvider.rows.clear()
    }

    /**
     * This is the reply's success value. callDart has already idled the looper, so the client's
     * posted answer has arrived.
     */
    private fun getInstallReferrer() = activity.callDart("install_referrer_channel", "getInstallReferrer").value

    /** Installs a Meta app's provider holding row for this app's facebook_app_id. */
    private fun installMetaApp(authority: String, row: Map<String, Any?>) {
        // The package manager now resolves this authority to MetaReferrerProvider, so a query on
        // it is answered from rows.
        shadowOf(activity.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            this.authority = authority
            name = MetaReferrerProvider::class.java.name
            packageName = authority
        })
        // The app id is read from resources, because the key must match the id that the plugin
        // puts in its query path.
        val appId = activity.getString(activity.resources.getIdentifier("facebook_app_id", "string", "com.shdj.test"))
        MetaReferrerProvider.rows["$authority/$appId"] = row
    }

    private fun row(referrer: String) =
        mapOf("install_referrer" to referrer, "is_ct" to 1, "actual_timestamp" to 1700000000L)

    @Test
    fun storeAnswersWithItsReferrerInSeconds() {
        InstallReferrerClient.store = ReferrerDetails("utm_source=google-play", 1700000001L, 1700000002L)
        assertEquals(
            mapOf("referrer" to "utm_source=google-play", "click_time" to 1700000001L, "install_time" to 1700000002L),
            getInstallReferrer()
        )
        // A null referrer comes back as an empty string, while both times pass through as seconds.
        InstallReferrerClient.store = ReferrerDetails(null, 1L, 2L)
        assertEquals(mapOf("referrer" to "", "click_time" to 1L, "install_time" to 2L), getInstallReferrer())
    }

    @Test
    fun noStoreAndNoMetaAppGivesAnEmptyMap() {
        // With no store answer and no provider installed, the reply is an empty map, not an error.
        assertEquals(emptyMap<String, Any?>(), getInstallReferrer())
    }

    @Test
    fun noStoreFallsBackToFacebooksReferrer() {
        val referrer = "utm_source=a&utm_campaign=c&utm_content=%7B%22app%22%3A7%2C%22source%22%3A%7B%22data%22%3A%22ab%22%2C%22nonce%22%3A%22cd%22%7D%7D"
        installMetaApp(facebook, row(referrer))
        // Besides the three raw columns, the reply splits out the referrer's utm parameters, and
        // utm_content's app arrives as a Long.
        assertEquals(
            mapOf(
                "meta_install_referrer" to referrer,
                "meta_actual_timestamp" to 1700000000L,
                "meta_is_ct" to 1,
                "meta_utm_source" to "a",
                "meta_utm_campaign" to "c",
                "meta_utm_content_app" to 7L,
                "meta_utm_content_t" to -1L,
                "meta_utm_content_source_data_hex" to "ab",
                "meta_utm_content_source_nonce_hex" to "cd",
            ),
            getInstallReferrer()
        )
    }

    @Test
    fun instagramAnswersBeforeFacebookLite() {
        // The facebookLite row is installed first, yet the instagram row answers, so the plugin's
        // order of authorities decides, not the order of installation.
        installMetaApp(facebookLite, row("from=lite"))
        installMetaApp(instagram, row("from=instagram"))
        assertEquals("from=instagram", (getInstallReferrer() as Map<*, *>)["meta_install_referrer"])
    }

    @Test
    fun utmContentThatIsNoJsonObjectGivesOnlyTheRawFields() {
        val rawFields = setOf("meta_install_referrer", "meta_actual_timestamp", "meta_is_ct")
        installMetaApp(facebook, row("utm_source=a"))
        assertEquals(rawFields, (getInstallReferrer() as Map<*, *>).keys)
        // Installing again under the same authority replaces the row, because rows is keyed by
        // authority and app id.
        installMetaApp(facebook, row("utm_source=a&utm_content=%5B7%5D"))
        assertEquals(rawFields, (getInstallReferrer() as Map<*, *>).keys)
    }

    @Test
    fun providerRowWithoutAColumnGivesAnEmptyMap() {
        // With no actual_timestamp column, the whole answer is dropped rather than returned in
        // part.
        installMetaApp(facebook, mapOf("install_referrer" to "utm_source=a", "is_ct" to 0))
        assertEquals(emptyMap<String, Any?>(), getInstallReferrer())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertTrue(activity.callDart("install_referrer_channel", "getReferrer").notImplemented)
    }
}
