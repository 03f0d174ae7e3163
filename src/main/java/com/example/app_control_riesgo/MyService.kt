/*
 * Watches the friesgo list in Firebase Realtime Database and posts a high-importance notification
 * when a risk value reaches the 50 or 75 band. Each start command arms a main-thread timer that
 * first fires after one minute and then re-posts itself every minute. Its first run attaches a
 * child listener that keeps working between ticks. The listener checks each record's valor against
 * the previous one held in com, so a value alerts only when the last one seen was below that
 * band's threshold. onDestroy cancels the timer and detaches the listener.
 */
package com.example.app_control_riesgo

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class MyService : Service() {

    /**
     * Holds the last valor the listener handled, starting at 0, so a first record of 60 already
     * counts as a crossing of 50.
     */
    var com =0
    lateinit var dbreference: DatabaseReference
    // The one listener on friesgo; onDestroy removes it.
    var listener: ChildEventListener? = null

    // Binds to the looper of the main thread, where the service is created, so every run is there
    // too; onDestroy drops its pending run.
    val handler = Handler()

    /**
     * Using the same id for each alert lets createNotificationChannel be called again, because
     * recreating an existing channel leaves it unchanged.
     */
    var chanelName: String = "chat"
    var chanelid: String = "chat"

    override fun onCreate() {
        super.onCreate()
    }

    override fun onBind(intent: Intent): IBinder {
        TODO()
    }



    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // One timer at a time: a new start drops the pending run of the previous one.
        handler.removeCallbacksAndMessages(null)
        // The first run comes 60000 ms after the start command, so no records are watched during
        // that first minute.
        handler.postDelayed(object : Runnable {
            override fun run() {

                // Re-posting first keeps the tick going whatever the rest of run does; later ticks
                // only reassign dbreference, since the listener already exists.
                handler.postDelayed(this, 60000)

                dbreference =Firebase.database.reference.child("friesgo")
                // Added once: it hears every later child, where a new one would replay them all.
                if (listener == null) listener = dbreference.addChildEventListener( object : ChildEventListener{
                    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                        if (snapshot.exists()){
                            // Maps the child onto riesgoclass; valor is turned into text and
                            // parsed back, so a stored 60 becomes "60" and then 60.
                            val rs=snapshot.getValue(riesgoclass::class.java)


                            val data=rs?.valor.toString()
                            val resultados=data.toInt()

                            // Trace with com = 0: a 60 passes both checks of the first branch and
                            // posts the 50% alert, then com becomes 60. A later 80 fails 80 < 75
                            // and takes the 75% branch because 60 < 75.
                            if (resultados >= 50){

                                if (resultados < 75 && com < 50){

                                        // Channels exist only from Android O on; on older versions
                                        // a record updates com without showing any notification.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                            val importancia = NotificationManager.IMPORTANCE_HIGH
                                            val notificationChannel = NotificationChannel(chanelid, chanelName, importancia)

                                            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                            notificationManager.createNotificationChannel(notificationChannel)

                                            val notificacion = NotificationCompat.Builder(this@MyService, chanelid)
                                            notificacion.setContentTitle("App_control_riesgo")
                                            notificacion.setContentText("Advertencia El factor de riesgo ha subido del 50%")
                                            notificacion.setSmallIcon(R.drawable.inf_icon)
                                            val notification: Notification = notificacion.build()

                                            val notificationManagers = NotificationManagerCompat.from(applicationContext)
                                            if (ActivityCompat.checkSelfPermission(this@MyService, Manifest.permission.POST_NOTIFICATIONS)
                                                != PackageManager.PERMISSION_GRANTED) {
                                                return
                                            }
                                            // Both alerts use notification id 1, so a 75% alert
                                            // replaces a 50% alert that is still showing.
                                            notificationManagers.notify(1, notification)
                                        }

                                }
                                else if (resultados > 75 && com < 75){
                                    // Same steps as the 50% branch; only the text differs.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        val importancia = NotificationManager.IMPORTANCE_HIGH
                                        val notificationChannel = NotificationChannel(chanelid, chanelName, importancia)

                                        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                                        notificationManager.createNotificationChannel(notificationChannel)

                                        val notificacion = NotificationCompat.Builder(this@MyService, chanelid)
                                        notificacion.setContentTitle("App_control_riesgo")
                                        notificacion.setContentText("Advertencia El factor de riesgo ha subido del 75%")
                                        notificacion.setSmallIcon(R.drawable.inf_icon)
                                        val notification: Notification = notificacion.build()

                                        val notificationManagers = NotificationManagerCompat.from(applicationContext)
                                        if (ActivityCompat.checkSelfPermission(this@MyService, Manifest.permission.POST_NOTIFICATIONS)
                                            != PackageManager.PERMISSION_GRANTED) {
                                            return
                                        }
                                        notificationManagers.notify(1, notification)
                                    }
                                }

                            }

                            // Also runs for records below 50, so the next comparison is made
                            // against the latest value.
                            com= resultados
                        }
                    }

                    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {
                        TODO("Not yet implemented")
                    }

                    override fun onChildRemoved(snapshot: DataSnapshot) {
                        TODO("Not yet implemented")
                    }

                    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {
                        TODO("Not yet implemented")
                    }

                    override fun onCancelled(error: DatabaseError) {
                        TODO("Not yet implemented")
                    }

                } )

            }
        }, 60000)


        // START_STICKY asks the system to recreate the service after killing it, which calls
        // onStartCommand again and rearms the timer.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the pending tick first means no later run can attach a listener after it has
        // been removed.
        handler.removeCallbacksAndMessages(null)
        // listener becomes non-null only after a run has assigned dbreference, so this never reads
        // dbreference before it is set.
        listener?.let { dbreference.removeEventListener(it) }
        super.onDestroy()
    }

}
