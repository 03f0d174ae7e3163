/*
 * Screen with two navigation buttons and three buttons that each append a new risk record to
 * friesgo. Each record holds a fixed valor of 20, 60 or 80, plus the current date and time as
 * strings. MyService listens on the same node and checks each new valor against its 50 and 75
 * thresholds.
 */
package com.example.app_control_riesgo

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.time.LocalDateTime

class actualizar_riegos : AppCompatActivity() {

    var bot_ant: Button? = null
    var bot_gest: Button? = null

    var bot_25: Button? = null
    var bot_50: Button? = null
    var bot_75: Button? = null

    var bot_act: Button? = null

    /**
     * Reassigned on each tap to the friesgo reference and used only inside the click handlers.
     */
    private lateinit var dbref: DatabaseReference

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_actualizar_riegos)

        bot_ant = findViewById(R.id.button_actualizar_a_main)
        bot_ant!!.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
        }

        bot_gest = findViewById(R.id.button_actualizar_a_gestion)
        bot_gest!!.setOnClickListener {
            startActivity(Intent(this, gestion_riesgos::class.java))
        }

        bot_25 = findViewById(R.id.actualizar25)
        bot_50 = findViewById(R.id.actualizar50)
        bot_75 = findViewById(R.id.actualizar75)

        // valor 20 stays below MyService's 50 threshold, so this button only lowers the value that
        // the next record is compared with.
        bot_25!!.setOnClickListener {
            val hact= LocalDateTime.now()

            // Date and time parts are not zero-padded; for example, hour 9, minute 5 and second 7
            // give "9:5:7".
            val friesgo = mapOf(
                "valor" to 20,
                "fecha" to "${hact.dayOfMonth}/${hact.monthValue}/${hact.year}",
                "hora" to "${hact.hour}:${hact.minute}:${hact.second}"
            )

            // This is the same node MyService listens on.
            dbref = FirebaseDatabase.getInstance().getReference("friesgo")
            // generates a push key locally; the key itself is not used
            dbref.push().key!!
            // push() adds a child under a newly generated key, so every tap appends a record and
            // never overwrites one. The Toast reports whether the write succeeded.
            dbref.child("").push().setValue(friesgo).addOnSuccessListener {
                Toast.makeText(this,"El valor a sido actualizado",Toast.LENGTH_SHORT).show()
            }.addOnFailureListener{err->
                Toast.makeText(this,"El valor no a sido actualizado",Toast.LENGTH_SHORT).show()
            }
        }

        // valor 60 raises MyService's 50% alert when the previous value it saw was below 50.
        bot_50!!.setOnClickListener {
            val hact= LocalDateTime.now()

            val friesgo = mapOf(
                "valor" to 60,
                "fecha" to "${hact.dayOfMonth}/${hact.monthValue}/${hact.year}",
                "hora" to "${hact.hour}:${hact.minute}:${hact.second}"
            )

            dbref = FirebaseDatabase.getInstance().getReference("friesgo")
            // generates a push key locally; the key itself is not used
            dbref.push().key!!
            dbref.child("").push().setValue(friesgo).addOnSuccessListener {
                Toast.makeText(this,"El valor a sido actualizado",Toast.LENGTH_SHORT).show()
            }.addOnFailureListener{err->
                Toast.makeText(this,"El valor no a sido actualizado",Toast.LENGTH_SHORT).show()
            }
        }

        // valor 80 raises the 75% alert when the previous value MyService saw was below 75.
        bot_75!!.setOnClickListener {
            val hact= LocalDateTime.now()

            val friesgo = mapOf(
                "valor" to 80,
                "fecha" to "${hact.dayOfMonth}/${hact.monthValue}/${hact.year}",
                "hora" to "${hact.hour}:${hact.minute}:${hact.second}"
            )

            dbref = FirebaseDatabase.getInstance().getReference("friesgo")
            // generates a push key locally; the key itself is not used
            dbref.push().key!!
            dbref.child("").push().setValue(friesgo).addOnSuccessListener {
                Toast.makeText(this,"El valor a sido actualizado",Toast.LENGTH_SHORT).show()
            }.addOnFailureListener{err->
                Toast.makeText(this,"El valor no a sido actualizado",Toast.LENGTH_SHORT).show()
            }
        }
    }
}
