/*
 * Robolectric tests that run the app's screens and MyService against the in-process "friesgo"
 * database node and check what each screen and the service show. Each test starts from an emptied
 * node, builds activities, presses buttons and then advances the main looper so posted work and
 * database callbacks run. The helpers click, opens and runMyService chain these steps and read
 * results from Robolectric shadows: started intents, toasts, notifications and view state. The
 * @After step destroys any service a test started.
 */
package com.example.app_control_riesgo

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val friesgo get() = FirebaseDatabase.getInstance().getReference("friesgo")

    @Before
    fun emptyFriesgo() {
        // Writing null removes the node, so values pushed by an earlier test cannot reach a new
        // screen or listener in this test.
        friesgo.setValue(null)
    }

    /**
     * Advances the main looper's clock by the given seconds and runs every task due by then; with
     * the default 0, only tasks already due run.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    private fun opens(activity: Activity, id: Int): String? {
        click(activity, id)
        // Reading nextStartedActivity takes that intent off the shadow's queue, so each later call
        // sees only starts made after it.
        return shadowOf(activity).nextStartedActivity.component?.className
    }

    private fun <T : Activity> open(screen: Class<T>) = Robolectric.buildActivity(screen).setup().get()

    /**
     * Each push key sorts after the previous one, so the last value stored is the newest child;
     * the fecha and hora fields are fixed because only valor is checked.
     */
    private fun store(valor: Int) = friesgo.push().setValue(mapOf("valor" to valor, "fecha" to "1/1/2026", "hora" to "8:0:0"))

    @Test
    fun launcherOpensMainActivityWhichStartsMyServiceAndLinksTheScreens() {
        // The launcher intent comes from the manifest, so this also checks which activity is
        // declared as the entry point.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Setting up MainActivity is expected to have asked for MyService through the application
        // context.
        assertEquals(MyService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(gestion_riesgos::class.java.name, opens(main, R.id.button_gestion_riegos))
        assertEquals(actualizar_riegos::class.java.name, opens(main, R.id.button_actualizar_riegos))
    }

    @Test
    fun actualizarRiegosRecords20And60And80InOrderWithDateAndTime() {
        val screen = open(actualizar_riegos::class.java)
        for (id in listOf(R.id.actualizar25, R.id.actualizar50, R.id.actualizar75)) {
            click(screen, id)
            assertEquals("El valor a sido actualizado", ShadowToast.getTextOfLatestToast())
        }
        val stored = ArrayList<riesgoclass>()
        // The listener is attached after the clicks yet still fills stored, because onChildAdded
        // is called at once for each existing child in key order, which here is push order.
        friesgo.addChildEventListener(object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                stored += snapshot.getValue(riesgoclass::class.java)!!
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) = Unit
            override fun onChildRemoved(snapshot: DataSnapshot) = Unit
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) = Unit
            override fun onCancelled(error: DatabaseError) = Unit
        })
        // The three buttons are expected to store 20, 60 and 80, not the numbers in their ids.
        assertEquals(listOf(20, 60, 80), stored.map { it.valor })
        val today = LocalDate.now()
        for (r in stored) {
            // The date has no zero padding and is ordered day/month/year, so 5 March 2026 must
            // read "5/3/2026".
            assertEquals("${today.dayOfMonth}/${today.monthValue}/${today.year}", r.fecha)
            // Each part may have one or two digits, as in "8:0:0"; the stored hora is the message
            // shown if the match fails.
            assertTrue(r.hora, r.hora!!.matches(Regex("\\d{1,2}:\\d{1,2}:\\d{1,2}")))
        }
        assertEquals(MainActivity::class.java.name, opens(screen, R.id.button_actualizar_a_main))
        assertEquals(gestion_riesgos::class.java.name, opens(screen, R.id.button_actualizar_a_gestion))
    }

    private fun assertLight(screen: Activity, text: String, colour: String) {
        assertEquals(text, screen.findViewById<TextView>(R.id.factor_riesgo_view).text.toString())
        // PorterDuffColorFilter compares colour and mode in equals, so a new filter can be checked
        // against the one on the ImageView.
        val expected = PorterDuffColorFilter(Color.parseColor(colour), PorterDuff.Mode.SRC_ATOP)
        assertEquals(expected, screen.findViewById<ImageView>(R.id.semaforo).colorFilter)
    }

    @Test
    fun gestionRiesgosShowsTheNewestValueAsATrafficLight() {
        store(80)
        store(50)
        // With 80 and then 50 stored before the screen opens, it must show 50, the newest child,
        // and not the first one.
        val screen = open(gestion_riesgos::class.java)
        assertLight(screen, "El factor de riesgo es:50", "#F4D03F")
        store(75)
        assertLight(screen, "El factor de riesgo es:75", "#C0392B")
        store(49)
        // 49 and 50 give different filters and 75 a third, so these three steps check both
        // boundaries.
        assertLight(screen, "El factor de riesgo es:49", "#58D68D")
    }

    @Test
    fun gestionRiesgosWithNoValueStaysGreenAndLinksTheScreens() {
        val screen = open(gestion_riesgos::class.java)
        // With no stored value the text stays empty and the filter matches the one shown for 49.
        assertLight(screen, "", "#58D68D")
        assertEquals(MainActivity::class.java.name, opens(screen, R.id.button_factor_a_main))
        assertEquals(actualizar_riegos::class.java.name, opens(screen, R.id.button_factor_a_actualizar))
    }

    private lateinit var service: ServiceController<MyService>

    /** friesgo outlives a test, so a service that a test started leaves with it. */
    @After
    fun destroyMyService() {
        if (::service.isInitialized) service.destroy()
    }

    /**
     * Opens MainActivity, which asks for MyService, runs the service with that intent, taps the
     * buttons of actualizar_riegos and lets MyService's first 60 s pass.
     */
    private fun runMyService(granted: Boolean, vararg buttons: Int): Activity {
        // Without this grant, myServicePostsNothingWithoutThePermission expects no notification at
        // all.
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open(MainActivity::class.java)
        val intent = shadowOf(app).nextStartedService
        // Checks that the manifest declares a service for the intent MainActivity started, before
        // the service is built from that intent.
        assertNotNull(app.packageManager.resolveService(intent, 0))
        service = Robolectric.buildService(MyService::class.java, intent).create().startCommand(0, 1)
        val screen = open(actualizar_riegos::class.java)
        buttons.forEach { click(screen, it) }
        idle(60)
        return screen
    }

    private val notificationManager get() = app.getSystemService(NotificationManager::class.java)

    /**
     * Keeps the text of every notification in order, so equality with a one-item list checks both
     * the message and that it was posted only once.
     */
    private fun warnings() = shadowOf(notificationManager).allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }

    @Test
    fun myServiceWarnsWhenTheValueCrosses50() {
        // Pressing these two buttons stores 20 and then 60, which should give exactly the warning
        // about 50.
        val screen = runMyService(true, R.id.actualizar25, R.id.actualizar50)
        assertEquals(listOf("Advertencia El factor de riesgo ha subido del 50%"), warnings())
        val warning = shadowOf(notificationManager).getNotification(1)
        assertEquals("App_control_riesgo", warning.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("chat", warning.channelId)
        assertEquals(R.drawable.inf_icon, warning.smallIcon.resId)
        // A second start, as from a new MainActivity, then destroy: no timer or listener is left.
        notificationManager.cancelAll()
        // Start id 2 repeats a start; after destroy, the same button presses and 60 s must post
        // nothing.
        service.startCommand(0, 2).destroy()
        click(screen, R.id.actualizar25)
        click(screen, R.id.actualizar50)
        idle(60)
        assertEquals(emptyList<String>(), warnings())
    }

    @Test
    fun myServiceWarnsOnceWhenTheValueCrosses75() {
        // Stores 60 and then 80; only the 75 warning is expected, with no separate one for 50.
        val screen = runMyService(true, R.id.actualizar50, R.id.actualizar75)
        assertEquals(listOf("Advertencia El factor de riesgo ha subido del 75%"), warnings())
        notificationManager.cancelAll()
        click(screen, R.id.actualizar75)
        // Later runs of the 60 s timer replay nothing.
        idle(60)
        assertEquals(emptyList<String>(), warnings())
    }

    @Test
    fun myServicePostsNothingWithoutThePermission() {
        runMyService(false, R.id.actualizar50, R.id.actualizar75)
        assertEquals(emptyList<String>(), warnings())
    }

    @Test
    fun messagingEventsResolveToMyFirebaseMessagingService() {
        // setPackage limits the query to services of this app that declare this action.
        val intent = Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName)
        val found = app.packageManager.queryIntentServices(intent, 0).map { it.serviceInfo.name }
        assertEquals(listOf(MyFirebaseMessagingService::class.java.name), found)
        // Also checks that the service can be created without error.
        assertNotNull(Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get())
    }
}
