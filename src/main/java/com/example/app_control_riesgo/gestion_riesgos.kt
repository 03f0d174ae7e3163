/*
 * Shows a risk factor read from the "friesgo" node of Firebase Realtime Database and colours a
 * traffic-light image by its value. onCreate wires two buttons that open MainActivity and
 * actualizar_riegos, then attaches a child listener that reads each child as riesgoclass. The
 * listener writes valor into the text view and picks a colour from it. The reference and listener
 * are kept as fields so onDestroy can detach the listener.
 */
package com.example.app_control_riesgo

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class gestion_riesgos : AppCompatActivity() {
    var bot_ant : Button? = null
    var friesgo1 : TextView? = null
    var bot_act : Button? = null

    /**
     * Both are assigned in onCreate before onDestroy reads them.
     */
    lateinit var dbreference: DatabaseReference
    lateinit var listener: ChildEventListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gestion_riesgos)
        val semaforo = findViewById<ImageView>(R.id.semaforo)

        // The light starts green until data arrives.
        semaforo.setColorFilter(Color.parseColor("#58D68D"))

        bot_ant = findViewById(R.id.button_factor_a_main)

        bot_ant!!.setOnClickListener {
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
        }

        bot_act = findViewById(R.id.button_factor_a_actualizar)
        bot_act!!.setOnClickListener {
            val intent = Intent(this, actualizar_riegos::class.java)
            startActivity(intent)
        }

        friesgo1 = findViewById(R.id.factor_riesgo_view)
        dbreference = Firebase.database.reference.child("friesgo")

        // addChildEventListener returns the listener it registers, which is kept for removal in
        // onDestroy.
        listener = dbreference.addChildEventListener(object : ChildEventListener {

            // Firebase calls this once for each existing child when the listener attaches, then
            // for each new child. Every call overwrites the text and colour, so the last child
            // delivered sets what is shown.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                if (snapshot.exists()) {

                    // Fields are matched by name; riesgoclass's default values give it the
                    // no-argument constructor this mapping needs.
                    val value: riesgoclass? = snapshot.getValue(riesgoclass::class.java)

                    val valor = value?.valor.toString()
                    val nm2 = Integer.parseInt(valor)

                    friesgo1!!.text = "El factor de riesgo es:" + valor

                    // For example, 60 fails < 50 but passes < 75, giving yellow, while 75 or more
                    // gives red.
                    if (nm2 < 50){ // Semaforo verde si valor menor a 50
                        semaforo.setColorFilter(Color.parseColor("#58D68D"))

                    } else if (nm2 < 75){
                        semaforo.setColorFilter(Color.parseColor("#F4D03F"))

                    } else {
                        semaforo.setColorFilter(Color.parseColor("#C0392B"))

                    }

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
        })

    }

    // The listener holds this screen, so it goes when the screen does.
    override fun onDestroy() {
        dbreference.removeEventListener(listener)
        super.onDestroy()
    }
}
